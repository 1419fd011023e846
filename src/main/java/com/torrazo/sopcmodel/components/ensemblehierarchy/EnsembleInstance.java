/*
 * Acts as a module standing for a nested ensemble. init clones its class's prototype ensemble into
 * a private ensemble bordered by this module, and validation, elaboration, module and connection
 * lists, and file sets are delegated to that clone. init must run before validateSelf or
 * elaborate, since the clone field stays null until then and both dereference it. Two listeners
 * keep the clone in step: one copies this module's name onto it, and one on the prototype
 * re-clones it whenever the prototype changes, holding the instance only weakly.
 * getBorderConnectionPointMap translates the clone's border points into this module's own
 * connection points by matching names.
 */
package com.torrazo.sopcmodel.components.ensemblehierarchy;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopc.generator.FileSetUtils;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleUtils;
import com.torrazo.sopcmodel.ensemble.DeviceFamily;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean module standing for a nested ensemble.
 * <p/>&nbsp;<p/>
 * 
 * It does not behave like an ordinary module, because it has an associated
 * Ensemble instance, cloned from the prototype of its EnsembleClass, and it
 * is the Ensemble instance (a composite collection of modules arranged and
 * connected) that really "counts".
 */
public class EnsembleInstance
      extends BeanModule
      implements IModuleSystem2, IModuleGenerateFileSets2
{
   
   ///////////////////////////////////////////////////////////////////////////////////
   //
   // Fields
   //
   ///////////////////////////////////////////////////////////////////////////////////
   
   static final String NAME_PROPERTY_NAME = "name";
   
   // The element class to which we pertain
   private EnsembleClass ensembleClass;
   
   // The inflated Ensemble
   private Ensemble ensemble;

   /** 
    * Merely declare which bean class pertains.
    */
   public EnsembleInstance(EnsembleClass elementClass)
   {
      super(elementClass);
      // Kept as the clone source and as the source of the librarian for getFileSets.
      ensembleClass = elementClass;
   }
   
   public synchronized void init()
   {
      // Cloning comes first so the ensemble field is set before the name listener and the setName
      // call below use it.
      Ensemble prototypeEnsemble = clonePrototypeEnsemble();
      // Adds each parameter that LiveModuleUtils reports as a required system info for the
      // prototype to this module's own parameters.
      addRequiredSystemInfoParameters(prototypeEnsemble);
      
      registerNameChangeListener();
      
      // Set the name now
      ensemble.setName(getName());
      
      // Register listener for prototype ensemble changes, keeping this instance
      // in sync with the component definition.
      PrototypeEnsembleListener listener = new PrototypeEnsembleListener(this, prototypeEnsemble);
      // One listener object is registered for both ensemble-level and element-level changes of the
      // prototype.
      prototypeEnsemble.addChangeListener(listener);
      prototypeEnsemble.addElementChangeListener(listener);
   }
   
   /**
    * When the name of this EnsembleInstance changes, the internal ensemble clone
    * gets the same name.
    */
   private void registerNameChangeListener()
   {
      this.addChangeListener(new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            // Only name changes are mirrored; other property events from this module are ignored.
            if (NAME_PROPERTY_NAME.equals(evt.getPropertyName()))
            {
               // Rename the ensemble
               ensemble.setName(getName());
            }
         }
      });
   }

   
   private void addRequiredSystemInfoParameters(Ensemble prototypeEnsemble)
   {
      List<ParameterDescriptor<?>> systemInfos = LiveModuleUtils.getRequiredSystemInfosForSystem(prototypeEnsemble);
      for (ParameterDescriptor<?> si : systemInfos)
      {
         this.addParameter(si);
      }
   }

   private Ensemble clonePrototypeEnsemble()
   {
      Ensemble prototypeEnsemble = ensembleClass.getEnsemble();
      
      // Reuse the existing clone if there is one; otherwise create one
      // bordered by this module.
      Ensemble cloneEnsemble = this.ensemble;
      // On a re-clone from the prototype listener the existing object is reused, so the clone and
      // its border module setting stay the same across prototype edits.
      if (cloneEnsemble == null)
      {
         cloneEnsemble = Ensemble.create();
         cloneEnsemble.setBorderModule(this);
      }
      // Copies the prototype's contents into the clone, whether it was just created or is being
      // refreshed.
      EnsembleUtils.cloneEnsemble(prototypeEnsemble,  cloneEnsemble);
      this.ensemble = cloneEnsemble;
      // Returns the prototype rather than the clone, so init can attach its listeners to the
      // source of changes.
      return prototypeEnsemble;
   }
   
   //////////////////////////////////////////////////////////////////////////////////
   //
   //   Module Life Cycle and Infrastructure Services
   //
   //////////////////////////////////////////////////////////////////////////////////
   
   protected synchronized boolean validateSelf(IMessageLogger messageLogger)
   {
      // Inform ensemble of technology
      String familyName = ElementUtils.findSystemInfoValueString(this, IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY);
      // A missing or unrecognised family name maps to UNKNOWN instead of failing.
      IDeviceFamily.EDeviceFamily family = familyNameToEnum(familyName);
      
      ensemble.setDeviceFamily(family);
      
      // Inform ensemble of generation ID
      String generationIdStr = ElementUtils.findSystemInfoValueString(this, IParameterRequestSystemInfo.ESystemInfoType.GENERATION_ID);
      // Generation ID is optional. When present it must parse as an int, or Integer.parseInt
      // throws NumberFormatException.
      if (generationIdStr != null)
      {
         int generationId = Integer.parseInt(generationIdStr);
         ensemble.setGenerationId(generationId);
      }
      
      // Validate the ensemble.
      boolean result = ensemble.validate(messageLogger);
      
      // The module is valid exactly when its cloned ensemble validates; messages go to the same
      // logger.
      return result;
   }

   private IDeviceFamily.EDeviceFamily familyNameToEnum(String displayName)
   {
      // For example, a display name that DeviceFamily does not recognise yields null here and
      // therefore UNKNOWN.
      IDeviceFamily f = DeviceFamily.getDeviceFamily(displayName);
      if (f == null)
      {
         return IDeviceFamily.EDeviceFamily.UNKNOWN;
      }
      return f.getDeviceFamily();
   }
   
   //////////////////////////////////////////////////////////////////////////////////
   //
   //   Module Life Cycle Services
   //
   //////////////////////////////////////////////////////////////////////////////////
   
   public synchronized List<? extends IConnectionPoint> elaborate()
   {
      // Delegate to ensemble object.
      
      List<IConnectionPoint> result = ensemble.elaborate();
      
      // Connection points come solely from the cloned ensemble's elaboration.
      return result;
   }

   ///////////////////////////////////////////////////////////////////////////////////
   //
   //   Private Classes
   //
   ///////////////////////////////////////////////////////////////////////////////////
   
   private static class PrototypeEnsembleListener implements PropertyChangeListener
   {
      /**
       * Weak because the prototype holds this listener strongly. A strong reference would keep
       * every instance alive as long as its prototype.
       */
      private WeakReference<EnsembleInstance> toNotify;
      private Ensemble subject;
      
      public PrototypeEnsembleListener(EnsembleInstance toNotify, Ensemble subject)
      {
         this.toNotify = new WeakReference<EnsembleInstance>(toNotify);
         this.subject = subject;
      }
      
      public void propertyChange(PropertyChangeEvent evt)
      {
         EnsembleInstance instance = toNotify.get();
         // The instance has been collected, so the listener detaches itself on the first event
         // after that.
         if (instance == null)
         {
            // Remove listener
            subject.removeElementChangeListener(this);
            subject.removeEnsembleChangeListener(this);
         }
         else
         {
            // Re-clone the prototype into the existing ensemble and
            // announce the change.
            instance.clonePrototypeEnsemble();
            // Announces the refresh as an "ensemble" property change with null old and new values.
            instance.fireChangeEvent("ensemble", null, null);
         }
      }
   }
   
   public synchronized boolean hasExtension(Class klazz)
   {
      // Check for extensions supported in this class.
      // But if this is not sufficient...
      
      boolean result = super.hasExtension(klazz);
      // Falls back to getExtension, so the three interfaces served there count as supported even
      // if the base class does not report them.
      if (!result)
      {
         // ... check object returned from the extension method.
         result = getExtension(klazz) != null;
      }
      return result;
   }
   
   public synchronized <E> E getExtension(Class<E> klazz)
   {
      // This class implements these interfaces itself, so it returns itself; any other type yields
      // null without asking the superclass.
      if (klazz == IModuleSystem2.class)
      {
         return (E) this;
      }
      if (klazz == IModuleSystem.class)
      {
         return (E) this;
      }
      if (klazz == IModuleGenerateFileSets2.class)
      {
         return (E) this;
      }
      
      // else
      return null;
   }

   //////////////////////////////////////////////////////////////////////////////////
   //
   //   IModuleSystem2
   //
   //////////////////////////////////////////////////////////////////////////////////

   public synchronized Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap()
   {
      // Retrieve the ensemble's border map.  Its values are the ensemble's border
      // connection points; replace each with _our_ connection point of the same name.
      IModuleSystem2 m2 = ensemble.getExtension(IModuleSystem2.class);
      Map<IConnectionPoint, IConnectionPoint> ensembleBorderMap = m2.getBorderConnectionPointMap();
      // Indexes this module's own connection points by name so each border point of the clone can
      // be swapped for ours.
      Map<String, IConnectionPoint> myPointsByName = new HashMap<String, IConnectionPoint>();
      for (IConnectionPoint myPoint : getConnectionPoints())
         {
            myPointsByName.put(myPoint.getName(), myPoint);
         }
      Map<IConnectionPoint,IConnectionPoint> result = new HashMap<IConnectionPoint,IConnectionPoint>();
      for (Map.Entry<IConnectionPoint,IConnectionPoint> e : ensembleBorderMap.entrySet())
      {
         IConnectionPoint internal = e.getKey();
         IConnectionPoint ensembleBorderPoint = e.getValue();
         // For example, an internal point mapped to the clone's border point named clk ends up
         // mapped to this module's point named clk. If no own point has that name, the value is
         // null.
         IConnectionPoint ensembleInstanceBorderPoint = myPointsByName.get(ensembleBorderPoint.getName());
         result.put(internal, ensembleInstanceBorderPoint);
      }
      return result;
   }

   public synchronized List<IModule> getModules() 
   {
      // Returns null rather than an empty list before init has created the clone.
      List<IModule> result = null;
      if (ensemble != null)
      {
         result = ensemble.getModules();
      }
      return result;
   }
   
   public synchronized List<IConnection> getConnections()
   {
      List<IConnection> result = null;
      if (ensemble != null)
      {
         result = ensemble.getConnections();
      }
      return result;
   }

   //////////////////////////////////////////////////////////////////////////////////
   //
   //   IModuleGenerateFileSets2
   //
   //////////////////////////////////////////////////////////////////////////////////

   public List<IFileSet2>getFileSets()
   {
      // May be null when the class was built through create(name) without a librarian.
      ILibrarian librarian = ensembleClass.getLibrarian();
      List<IModuleGenerateFileSets2.IFileSet2> r = FileSetUtils.getEnsembleFileSets(
            ensemble,
            librarian
            );
      return r;
   }

}

/*
 * Writes an HDL template for a module by presenting it to EntityHDLWriter as a small system of
 * placeholder modules. generateTemplate wraps the module in a parameter proxy. TemplateSystem then
 * lists a NullModule, which writes only a comment line, and one TieLowModule for each connection
 * point that has output ports, each mapped through the border map to the module's own connection
 * point. The port list reaches the tie module as one string parameter, built by encodePortList
 * with safeRole escaping and decoded in setOutputsToTerminate with unsafeRole. The tie module then
 * reports a zero constant for each output it carries, while GenerateCallbacks names children and
 * discards extra stream output.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.wire.ConduitEndConnectionPoint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TemplateGenerator creates an HDL template for a module.
 */
public class TemplateGenerator
{
   /**
    * Take a module that has external interfaces and
    * generate an HDL template for this module.
    * @param os
    * @param rawModule
    * @param outputName
    * @param language
    * @param logger
    */
   @SuppressWarnings("resource")//no resource opened, but this triggers.
   public static boolean generateTemplate(OutputStream os,
                                          IModule rawModule, 
                                          String outputName, 
                                          IModuleGenerateFileSets.EFilesetPurpose language, 
                                          IMessageLogger logger)
   {
      // When a system generates, it assumes that modules have no parameters
      // left unknown, so we wrap the module in a proxy
      IModule module = ProxyModuleWithParametersOnHdl.create(rawModule);
      
      // Building the system, the options and the writer call share one handler. Any exception
      // there is logged against the proxy module and turned into a false return instead of
      // propagating.
      try
      {
         IModuleSystem2 system = new TemplateSystem(module);
         
         IGenerateCallbacks link = new GenerateCallbacks();
         
         EntityHdlOptions options = new EntityHdlOptions(language);
         options.setHeaderComment(Msgs.TEMPLATE_HEADER_TEXT.toString());
         
         // The caller's stream os is passed as the output, while link supplies child names and a
         // discarding stream for any other stream requested through the callbacks.
         EntityHDLWriter.writeHDL(outputName, 
                                  module, 
                                  system, 
                                  options, 
                                  link, 
                                  logger, 
                                  os);
         return true;
      }
      catch (Exception e)
      {
         e.getStackTrace();
         // An exception without a message is reported by its class name, for example
         // NullPointerException, so the logged error still says something.
         String message = e.getMessage();
         if (message == null)
            message = e.getClass().getSimpleName(); // reasonable default
         
         MessageUtils.errorF(logger, 
                             module, 
                             EMessageID.GenerationRelated, 
                             message);
         return false;
      }
   }
   
   ////////////////////////////////////////////////////////////////////////
   ////// Nested Helper Classes
   
   /**
    * These nested classes turn an IModule into an IModuleSystem, which is
    * what the HDL generator deals with.
    */
   static class TemplateSystem implements IModuleSystem2
   {
      /**
       * Holds the NullModule first, then one tie module for each connection point that qualifies,
       * in the order the constructor adds them.
       */
      private List<IModule> modules = new ArrayList<IModule>();
      /**
       * Keys are tie module connection points and values are the template module's connection
       * points; LinkedHashMap keeps the order in which the constructor visits them.
       */
      private Map<IConnectionPoint,IConnectionPoint> borderMap = 
            new LinkedHashMap<IConnectionPoint,IConnectionPoint>();
      
      TemplateSystem(IModule module)
      {
         // The NullModule is added even when no connection point has outputs, so the system has at
         // least this one child.
         IModule nullModule = 
               BeanElementClass.newInstance(NullModule.class);
         modules.add(nullModule);

         // Add a unique module for each connection point with outputs
         int n = 1;
         // The counter advances only for connection points that get a tie module, so names run
         // tieoff1, tieoff2 and so on without gaps; a point with no output port is skipped.
         for (IConnectionPoint cp : module.getConnectionPoints())
         {
            String encode = encodePortList(cp.getPorts());
            if (encode == null) continue;
            
            // Add a "special" terminated module
            IModule tieLow = BeanElementClass.newInstance(TieLowModule.class);
            tieLow.setName("tieoff" + n++);
            // get(0) below relies on the tie module exposing a connection point once this value is
            // set; setOutputsToTerminate is where TieLowModule builds its single tie point.
            tieLow.setValue(TieLowModule.OUTPUTS_TO_TERMINATE_PARAM, 
                            encode);
            modules.add(tieLow);
            
            // Add a border map entry so that we can tie to this module
            borderMap.put(tieLow.getConnectionPoints().get(0), cp);
         }         
      }
      
      @Override
      public Collection<IModule> getModules()
      {
         return modules;
      }
      
      @Override
      public Collection<IConnection> getConnections()
      {
         // No module-to-module connections exist; each tie module is linked to the template only
         // through the border map.
         return Collections.emptyList();
      }

      @Override
      public Map<IConnectionPoint,IConnectionPoint> getBorderConnectionPointMap()
      {
         return borderMap;
      }
   }
   
   /**
    * This simple class has all the callbacks that are needed by 
    * EntityHDLWriter, in order to generate an entity.
    */
   static class GenerateCallbacks implements IGenerateCallbacks
   {
      /**
       * Static, so one SinkOutputStream is created lazily and shared by every GenerateCallbacks
       * instance.
       */
      private static OutputStream sos;
      
      @Override
      public IInstantiationInfo triggerChildInstantiation(IModule module,
                                                          FileType language)
      {
         // If the module has a fixed HDL name, use it as-is
         String childName = module.getElementClass().getName();
         // The default child name is the element class name; a non-null name from an
         // IGetFixedHdlName extension replaces it, while a null name leaves the default.
         IGetFixedHdlName fixedName = 
               module.getExtension(IGetFixedHdlName.class);
         if (fixedName != null)
         {
            String name = fixedName.getFixedHdlName();
            if (name != null)
               childName = name;
         }

         return new InstInfo(childName);
      }

      @Override
      public OutputStream getOutputStream(String leafName, 
                                          FileType type,
                                          FileCategory category)
      throws IOException
      {
         // We don't give out a real stream, we give back this dummy
         // stream that throws the data overboard.
         if (sos == null) sos = new SinkOutputStream();
         // Every request gets the same sink whatever its leaf name, type or category, so nothing
         // written through it is kept.
         return sos;
      }

      public static class InstInfo implements IInstantiationInfo
      {
         private String name;
         
         public InstInfo(String childName)
         {
            name = childName;
         }
         
         @Override
         public String getChildModuleName()
         {
            return name;
         }

         @Override
         public Map<String, String> getChildHdlParameters()
         {
            // Children are instantiated with no HDL parameter overrides.
            return Collections.emptyMap();
         }
         
      };

      @Override
      public void registerFiles(Collection<File> files)
      {
         // We don't really care
      }

      @Override
      public void registerName(String verilogRawName, 
                               String vhdlName, 
                               File entity, 
                               int suffixNumber)
      {
         // we don't really care
      }
      
      /**
       * Throw data overboard. This is kind of Java's version of 
       * /dev/null.
       */
      private final static class SinkOutputStream extends OutputStream
      {
         /**
          * Overriding the array form as well as write(int) avoids the OutputStream default, which
          * loops over write(int) one byte at a time.
          */
         @Override
         public void write(byte[] b, int off, int len)
         {
            // thrown into the abyss
         }
         @Override
         public void write(int b)
         {
            // thrown overboard
         }         
      }
   };
   
   /**
    * This module's entire purpose is to serve in generating an inline
    * HDL declaration of a null module. The module produces no signals;
    * it only writes a comment into the generated HDL.
    */
   @BeanElementAnnotation.Name("altera_internal_null_module")
   public static class NullModule extends BeanModule 
                                  implements IModuleGenerateInline
   {
      public NullModule(BeanElementClass<NullModule> bec)
      {
         super(bec);
      }
      
      @Override
      public void init()
      {
         // No children, no elaborate.
      }
      
      @Override
      public List<? extends IConnectionPoint> elaborate()
      {
         return null;
      }
      
      @Override 
      protected boolean validateSelf(IMessageLogger logger)
      {
         return true;
      }
      
      /**
       * Get an extension for the null module.
       * @param clazz the Interface being examined
       * @return this object if the IModuleGenerateInline, else null.
       */
      @SuppressWarnings("unchecked")
      @Override
      public <T> T getExtension(Class<T> clazz)
      {
         // Only IModuleGenerateInline is answered, with this module itself; every other extension
         // request returns null without consulting the superclass.
         if (IModuleGenerateInline.class.equals(clazz))
            return (T)this;
         return null;
      }

      @Override
      public boolean writeInlineHDL(PrintWriter pw, 
                                    FileType language, 
                                    WriterHelper helper)
      {
         // VHDL gets a -- comment and Verilog a // comment, each indented by a tab and carrying
         // the AUTO_GENERATED_TEMPLATE text; any other language writes nothing and returns false.
         switch(language)
         {
         case VHDL:
            pw.println("\t-- " + Msgs.AUTO_GENERATED_TEMPLATE.toString());
            return true;
         case VERILOG:
            pw.println("\t// " + Msgs.AUTO_GENERATED_TEMPLATE.toString());
            return true;
         default:
            return false;
         }
      }
   };
   
   /**
    * Encode a list of IPort into strings
    *
    * <P>See {@link TieLowModule} for details on the encoding scheme.
    * These routines use that scheme.
    * 
    * @param ports
    * @return null or a list of output ports
    */
   static String encodePortList(Collection<IPort> ports)
   {
      // A null or empty list gives null, as does a list without any Output port, and the
      // TemplateSystem constructor skips such connection points.
      if (ports == null || ports.isEmpty()) return null;
      StringBuffer encode = new StringBuffer();
      boolean hasOutputs = false;
      for (IPort port : ports)
      {
         if (port.getDirection() == IPort.Direction.Output)
            hasOutputs = true;
         
         // Each port adds name,role,direction,width followed by ';', with name and role escaped by
         // safeRole. A clock input Clk and an 8-bit data output Result give
         // Clk,clock,Input,1;Result,data,Output,8 once the last ';' is removed.
         encode.append(safeRole(port.getName())).append(',');
         encode.append(safeRole(port.getRole())).append(',');
         // The direction is written in its string form and read back with Direction.valueOf, so
         // that form must match the constant name.
         encode.append(port.getDirection()).append(',');
         // A one-bit port typed STD_LOGIC_VECTOR is written as 1v so the decoder can restore the
         // vector type; other widths carry no suffix.
         encode.append(port.getWidth());
         // VHDL's unique STD_LOGIC_VECTOR representation of one bit
         if (   port.getWidth() == 1 
             && port.getVhdlType() == IPort.VhdlType.STD_LOGIC_VECTOR)
            encode.append('v');
         encode.append(';');
      }
      
      // No point in printing connection points with no outputs
      if (!hasOutputs) return null;
      
      // Drops the trailing ';' left by the last port; the list is non-empty here, so there is one
      // to remove.
      encode.setLength(encode.length() - 1);
      return encode.toString();
   }
   
   static String safeRole(String role)
   {
      // '@' is escaped first so the '@' introduced by @B and @C is not escaped again; a,b becomes
      // a@Bb and x@B becomes x@AB.
      return role.replaceAll("\\@", "@A")
                 .replaceAll("\\,", "@B")
                 .replaceAll("\\;", "@C");
   }

   static String unsafeRole(String role)
   {
      // Reverses safeRole in the opposite order, handling @A last so a restored '@' cannot pair
      // with the letter after it; x@AB decodes back to x@B.
      return role.replaceAll("\\@C", ";")
                 .replaceAll("\\@B", ",")
                 .replaceAll("\\@A", "@");
   }
   
   /**
    * TieLowModule is used internally, and it is not for end-user
    * instantiation. It has no children, and
    * its connection point represents the reverse of another module's
    * connection point. To use it simply instantiate it with the
    * "outputsToTerminate" property set to a specially encoded list of
    * ports. The encoding scheme is 
    * <pre>
    * portName,role,direction,width[;portName2,role2,direction2,width2[;...]]
    * </pre>
    * 
    * <p>
    * The ';' character is the delimiter for listed ports
    * The ',' character is the delimiter of fields in a port's definition
    * 
    * <p>
    * So
    * <pre>
    *    "Clk,clock,Input,1;ResetN,reset_n,Input,1;Result,data,Output,8"
    * </pre>
    * 
    * stands for three ports:
    * <pre>
    * Clk 1 bit input (clock role)
    * ResetN 1 bit input (reset_n role)
    * Result 8 bit output (data role)
    * </pre>
    * 
    * Inside of port names and roles, "@" signs are encoded as
    * "@A", ',' signs are encoded as "@B", and ';' signs
    * are encoded as "@C".
    * 
    * A suffix may be appended to the bit width. If the port is a 
    * one-bit vector, then appending the character "v", as in "1v", will
    * identify that value as a VHDL vector rather than a single bit.
    */
   @BeanElementAnnotation.Name("altera_internal_tie_low_module")
   public static class TieLowModule extends BeanModule 
                                    implements IModuleGetDirectConstants
   {
      //////////////////////////////////////////////////////////////////////
      //////  Various Static, Final, and Instance Data
      
      /**
       * A single string value which contains the encoded output ports
       * to be terminated with a 0.
       */
      private static final String OUTPUTS_TO_TERMINATE_PARAM = 
            "outputsToTerminate";
      
      /**
       * Name given to the single connection point this module creates.
       */
      private static final String TIE_CONNECTION_POINT = "tie"; 
   
      /**
       * Until setOutputsToTerminate receives a new non-null value, the module keeps an empty
       * string, no connection points and no constants.
       */
      private String ott = "";
      private List<IConnectionPoint> cps = Collections.emptyList();
      private Map<String,BigInteger> constantMap = Collections.emptyMap();
      
      //////////////////////////////////////////////////////////////////////
      //////  Constructor and Initialization Methods
      
      public TieLowModule(BeanElementClass<TieLowModule> bec)
      {
         super(bec);
      }
      
      @Override
      public void init()
      {
         // Not needed
      }
      
      //////////////////////////////////////////////////////////////////////
      //////  Accessor (get/set) Methods
      
      public String getOutputsToTerminate()
      {
         return ott;
      }
      
      public void setOutputsToTerminate(String ott)
      {
         // A null or unchanged value returns early, so setting the same list twice causes no
         // rebuild and no change event.
         if (ott == null || ott.equals(this.ott)) return;

         this.ott = ott;
         
         ConduitEndConnectionPoint newCp = 
               ConduitEndConnectionPoint.create();
         newCp.setName(TIE_CONNECTION_POINT);
         
         Map<String,BigInteger> newMap = new HashMap<String,BigInteger>();
         
         // Splitting on ';' and ',' is unambiguous because safeRole escaped those characters
         // inside names and roles; each entry is read as four fields.
         for (String portInfo : ott.split(";"))
         {
            String[] parts = portInfo.split(",");
            String portName = unsafeRole(parts[0]);
            String role = unsafeRole(parts[1]);
            IPort.Direction dir = IPort.Direction.valueOf(parts[2]);
            // The width field is either a plain decimal number or exactly 1v, which gives width 1
            // typed as STD_LOGIC_VECTOR.
            boolean thinVector = parts[3].equals("1v");
            int width = thinVector ? 1 : Integer.parseInt(parts[3]);
            Port port = Port.create(portName, role, dir, width);
            if (thinVector)
               port.setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
            newCp.addPort(port);
            // Only Output ports get a constant, each zero and keyed by the decoded port name;
            // other ports join the connection point without one.
            if (dir == IPort.Direction.Output)
               newMap.put(portName, BigInteger.ZERO);
         }
         
         // The connection point list and the constant map are replaced together after parsing, and
         // the map is wrapped unmodifiable so callers of getDirectConstants cannot change it.
         cps = Collections.<IConnectionPoint>singletonList(newCp);
         constantMap = Collections.unmodifiableMap(newMap);
         
         // The event fires once the new state is in place, with null passed as the old value.
         fireChangeEvent(OUTPUTS_TO_TERMINATE_PARAM, null, this.ott);
      }
      
      //////////////////////////////////////////////////////////////////////
      //////  Other (not test, get or set) Public Methods

      @Override
      public List<? extends IConnectionPoint> elaborate()
      {
         return cps;
      }

      @Override
      protected boolean validateSelf(IMessageLogger logger)
      {
         // Already did everything necessary on set
         return true;
      }
      
      //////////////////////////////////////////////////////////////////////
      //////  Utility Methods

      /**
       * Get an extension for the tie low module.
       * @param clazz the Interface being examined
       * @return this object if the IModuleGetDirectConstants, else null.
       */
      @SuppressWarnings("unchecked")
      @Override
      public <T> T getExtension(Class<T> clazz)
      {
         if (IModuleGetDirectConstants.class.equals(clazz))
            return (T)this;
         return null;
      }

      @Override
      public Map<String,BigInteger> getDirectConstants()
      {
         // Maps each output port name to zero, and is empty until an encoded list is set.
         return constantMap;
      }
   };
}

/*
 * Wraps one instance of a scripted component class, a LiveModuleClass, as a system module whose
 * connection points, ports, parameters and files come from that class. Results are computed
 * lazily. A property-change listener and several setters set the needElaborate and needValidate
 * flags. elaborate() and validateSelf() then re-run the class callbacks only while those flags are
 * set, and otherwise replay the cached messages. Elaboration rebuilds the instance points from the
 * class in one of two ways: it builds a nested Ensemble (COMPOSED mode), or it runs the
 * elaboration callback, evaluates port-width expressions and derives direct paths, constants or
 * auto-exported conduits. getExtension hands out this object, or lazily built generators, for the
 * many extension interfaces. getFileSets wraps each class fileset in a generator that brackets the
 * class callback with generationSetup and generationTeardown, and that callback writes through
 * addFileSetFile and addFileSetTempFile.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.moduleext.IModuleSetSimulationDir;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.moduleext.ISetDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPorts;
import com.torrazo.entityinterfaces.moduleext.ITerminatedPortsPtfPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.hdlcomponent.FilteringMessageLogger;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlwriter.internal.ReservedWords;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.minieval2.IMiniEval2;
import com.torrazo.minieval2.IMiniEval2SymbolTable;
import com.torrazo.minieval2.MiniEval2Factory;
import com.torrazo.minieval2.MiniEvalExpression;
import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.visitors.ContainsOps;
import com.torrazo.sopc.generator.FileSetUtils;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.clock.Clock;
import com.torrazo.sopcmodel.ensemble.DeviceFamily;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.extensions.IElementExtAssignments;
import com.torrazo.sopcmodel.extensions.IExternalModuleEditor;
import com.torrazo.sopcmodel.extensions.IGetPortRoleDescriptors;
import com.torrazo.sopcmodel.extensions.IModuleProvideQipFiles;
import com.torrazo.sopcmodel.extensions.IOpaqueAddressMap;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;
import com.torrazo.sopcmodel.extensions.IPortRoleDescriptor;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.ptf.IModuleImportPTF;
import com.torrazo.sopcmodel.transforms.reset.ResetValidator;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;
import com.torrazo.sopcmodel.util.ISetQuartusProjectInfo;
import com.torrazo.sopcmodel.util.ImageCreator;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.ParameterGroups;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.sopcmodel.wire.ConduitEndConnectionPoint;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Most extension interfaces listed here are reached through getExtension rather than instanceof
 * checks, and some are returned only in a matching mode or package version. Most public
 * state-changing paths run synchronized on the instance, and so do the generator and editor
 * callbacks created here.
 */
public class LiveModule extends BeanModule implements IValidateWithFlags, ISetDeviceFamily, ISetQuartusProjectInfo, IGetFixedHdlName, IModuleProvideQipFiles, IModuleImportPTF, LiveModuleUtils.IFileInfoListThingie, ITerminatedPorts, ITerminatedPortsPtfPresence, IModuleSystem2, IModuleGetDirectPaths, IModuleGetDirectConstants, IModuleGenerateFileSets2, IOpaqueAddressMap {
   /**
    * Per-thread set of classes whose composition is under way on that thread. innerDoComposition
    * adds its class before composing and removes it in a finally block, so a class reached again
    * while its own composition is still running is reported as a hierarchy loop instead of
    * recursing forever.
    */
   private static ThreadLocal<Set<LiveModuleClass>> loopDetect = new ThreadLocal<Set<LiveModuleClass>>() {
      protected Set<LiveModuleClass> initialValue() {
         return new HashSet<>();
      }
   };
   private final LiveModuleClass liveModuleClass;
   /**
    * Instance-level points, ports and their extras. Whenever needElaborate is set, elaborate
    * re-clones them from the class's copy through cloneLiveModuleClassConnectionPoints.
    */
   private LiveModulePointsAndPorts pap;
   /**
    * Non-composed result of elaborate. It holds the enabled points that still have visible ports
    * or never had any. It is replaced only when its members differ by identity, so callers keep
    * getting the same unmodifiable list while nothing changed.
    */
   private List<IMutableConnectionPoint> filteredConnPoints;
   private boolean autoExportPointsEnabled;
   /**
    * Conduit points made by addExportConnectionPointsOrReportError. They are kept so the next
    * auto-export removes them before building new ones, and the field is reset to null whenever
    * points are re-cloned from the class.
    */
   private Set<IConnectionPoint> autoExportConnectionPoints;
   /**
    * Copies of the class file list, taken in refreshFromLiveModuleClass. getFiles merges them with
    * instanceFiles, and for a shared path the instance entry wins.
    */
   private List<LiveModuleClass.FileInfo> classFiles;
   /**
    * Each inner collection lists port names joined without logic. For user paths the first name is
    * the driving input and the rest are the outputs it drives; for auto-export each entry is a
    * pair of an original port and its exported copy. It is null when neither was built.
    */
   private Collection<Collection<String>> directpaths;
   /**
    * Output port name mapped to the constant that drives it, filled only by createUserDirectPaths
    * when every mapping checked out.
    */
   private Map<String, BigInteger> directConstants;
   private List<LiveModuleClass.FileInfo> instanceFiles;
   private IDeviceFamily.EDeviceFamily deviceFamily;
   private String quartusProjectName;
   private String quartusProjectDirectory;
   private String quartusRootDir;
   private Ensemble composedEnsemble;
   private ParameterGroups paramGroups;
   private ModuleDescription parameterizedModuleDescription;
   /**
    * Dirty flags for the validation and elaboration callbacks. While a flag is clear, the matching
    * cached message list is replayed instead of running the callback again.
    */
   private boolean needValidate;
   /**
    * Messages from the last validation callback run, replayed by callValidateCallback while
    * needValidate is false.
    */
   List<IMessage> validateMessages;
   private boolean needElaborate;
   private Map<LiveModuleScriptable.EGenerationProperty, String> generationProps;
   private LiveModuleGenerateHdl hdlGenerator;
   private LiveModuleGeneratePtf ptfGenerator;
   private LiveModuleGenerateFileSets filesetGenerator;
   private int debugAnalyzeCount;
   /**
    * Accumulated run times per callback. Only runs that actually executed are recorded, and they
    * are summarised in the debug message at the end of validateSelf.
    */
   private Map<LiveModuleClass.ECallback, TimingReport> debugTiming;

   /**
    * The instance starts fully dirty, with an UNKNOWN device family and auto-export enabled, so
    * the first elaborate or validate runs every callback.
    */
   public LiveModule(LiveModuleClass elementClass) {
      super(elementClass);
      this.deviceFamily = IDeviceFamily.EDeviceFamily.UNKNOWN;
      this.debugTiming = new EnumMap<>(LiveModuleClass.ECallback.class);
      if (elementClass == null) {
         throw new NullPointerException();
      } else {
         this.liveModuleClass = elementClass;
         this.pap = new LiveModulePointsAndPorts(this, null);
         this.autoExportPointsEnabled = true;
         this.filteredConnPoints = Collections.emptyList();
         this.parameterizedModuleDescription = null;
         this.needValidate = true;
         this.needElaborate = true;
         this.debugAnalyzeCount = 0;
         // The instance name is the class name plus "_inst", with a second suffix if that would
         // equal the top-level HDL module name. For example, class "foo" with top module
         // "foo_inst" gives "foo_inst_inst", which keeps the instance from colliding with the
         // module it wraps.
         this.setName(elementClass.getName() + "_inst");
         String instanceName = this.getName();
         String topLevelHdlModuleName = this.liveModuleClass.getTopLevelHdlModule();
         if (instanceName.equals(topLevelHdlModuleName)) {
            this.setName(instanceName + "_inst");
         }

         // Parameter writes decide which cached results go stale. Properties that are not
         // parameters are ignored here.
         this.addChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
               String propertyName = evt.getPropertyName();
               ParameterDescriptor<?> pd = LiveModule.this.getParameterDescriptor(propertyName);
               if (pd != null) {
                  // Derived parameters are outputs of the callbacks themselves, so writing them
                  // must not force another validation pass.
                  if (!pd.isDerived()) {
                     LiveModule.this.needValidate = true;
                  }

                  boolean affectsElaboration = false;
                  LiveModuleUtils.ParameterExtras pe = pd.getExtension(LiveModuleUtils.ParameterExtras.class);
                  // A parameter with no ParameterExtras counts as affecting elaboration. Only an
                  // explicit false from isAffectsElaboration lets a change skip re-elaboration.
                  if (pe == null || pe.isAffectsElaboration()) {
                     affectsElaboration = true;
                  }

                  if (affectsElaboration) {
                     LiveModule.this.needElaborate = true;
                  }
               }

            }
         });
      }
   }

   /**
    * Gives both file lists empty starting values. getFiles iterates both, and setFiles or a class
    * refresh replaces them later.
    */
   public synchronized void init() {
      this.classFiles = new ArrayList<>();
      this.instanceFiles = new ArrayList<>();
   }

   public synchronized List<? extends IConnectionPoint> elaborate() {
      return this.elaborate((IMessageLogger)null);
   }

   LiveModulePointsAndPorts getPointsAndPorts() {
      return this.pap;
   }

   /**
    * Forces both callbacks to run again on the next elaborate, for callers whose changes bypass
    * the parameter listener.
    */
   void setTestHasChangedModule() {
      this.needValidate = true;
      this.needElaborate = true;
   }

   /**
    * Messages captured during the last real elaboration, replayed to later loggers while
    * needElaborate stays false.
    */
   private List<IMessage> elaborationMessages = null;

   /**
    * Returns the visible connection points, re-running work only as far as the dirty flags
    * require. The steps are: reset points if stale, then the early validation callback, then
    * composition and elaboration, then filtering of points, then HDL width checks, then copying
    * assignments onto the points. Each logger gets either fresh or replayed messages.
    */
   public synchronized List<? extends IConnectionPoint> elaborate(IMessageLogger logger) {
      LiveModuleClass.EMode mode = this.liveModuleClass.getMode();
      // Captured before needElaborate is cleared below. Test mode forces re-filtering even when
      // nothing was re-elaborated.
      boolean mayHaveChanged = this.needElaborate || this.liveModuleClass.inTestMode();
      // Stale points are re-cloned from the class, and validation is marked stale because the
      // validation callback may read the points it just lost.
      if (this.needElaborate) {
         this.clearInstanceConnectionPoints();
         this.needValidate = true;
      }

      // From the ACDS_9_1 package version on, the validation callback runs before elaboration.
      // Older classes run it at the end of validateSelf instead.
      if (this.isValidateFirst()) {
         this.callValidateCallback(logger);
      }

      if (this.needElaborate) {
         // The flag is cleared before the callbacks run. A callback that writes an
         // elaboration-affecting parameter sets it again through the listener, which triggers
         // another pass on the next call.
         this.needElaborate = false;
         // Collects this pass's messages for replay, while setTeeLogger links it to the caller's
         // logger (which may be null).
         MessageLogger localLogger = MessageLogger.create();
         localLogger.setTeeLogger(logger);
         this.innerDoComposition(localLogger);
         this.innerDoElaboration(localLogger);
         // Previous visible points indexed by name, so that freshly elaborated points can be
         // swapped back for their older, equal instances.
         Map<String, IMutableConnectionPoint> prevPointsByName = new HashMap<>();
         Iterator it = this.filteredConnPoints.iterator();

         IMutableConnectionPoint cp;
         while(it.hasNext()) {
            cp = (IMutableConnectionPoint)it.next();
            prevPointsByName.put(cp.getName(), cp);
         }

         List<IMutableConnectionPoint> allConnPoints = this.pap.getConnectionPoints();

         for(int i = 0; i < allConnPoints.size(); ++i) {
            cp = allConnPoints.get(i);
            cp.setModule(this);
            IMutableConnectionPoint prevCp = prevPointsByName.get(cp.getName());
            // Keeping the old object when it matches preserves identity for callers and lets the
            // identity comparison below leave filteredConnPoints unchanged.
            if (prevCp != null && ElementUtils.connectionPointsMatch(cp, prevCp)) {
               allConnPoints.set(i, prevCp);
            }
         }

         // Runs after the swap so parameters are resolved on the objects that are actually kept.
         LiveModuleClass.resolveConnectionPointParameters(allConnPoints);
         this.elaborationMessages = localLogger.getMessages();
      } else {
         // Nothing was re-elaborated, so the caller still receives the messages from the last real
         // run. A null level passes all of them.
         sendToLogger(logger, this.elaborationMessages, (EMessageLevel)null);
      }

      // COMPOSED mode exposes the ensemble's border points instead, so the filtered list is only
      // maintained for other modes.
      if (mayHaveChanged && mode != LiveModuleClass.EMode.COMPOSED) {
         List<IMutableConnectionPoint> allConnPoints = this.pap.getConnectionPoints();
         List<IMutableConnectionPoint> filtered = new ArrayList<>(allConnPoints.size());
         Iterator it = allConnPoints.iterator();

         while(it.hasNext()) {
            IMutableConnectionPoint point = (IMutableConnectionPoint)it.next();
            // Points whose ports were all terminated are hidden. Points that never had ports stay
            // visible if enabled.
            if (!this.pointHasHadAllItsPortsTerminatedAway(point)) {
               LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(point.getName());
               if (extras.isEnabled()) {
                  filtered.add(point);
               }
            }
         }

         // Identity comparison: because matching points were reused above, an unchanged
         // elaboration yields the same objects and the old list survives.
         boolean allSame = this.filteredConnPoints.size() == filtered.size();

         for(int i = 0; allSame && i < filtered.size(); ++i) {
            allSame = allSame & this.filteredConnPoints.get(i) == filtered.get(i);
         }

         if (!allSame) {
            this.filteredConnPoints = Collections.unmodifiableList(filtered);
         }
      }

      List<? extends IConnectionPoint> points;
      // In COMPOSED mode, the points the ensemble exports are checked against the class-declared
      // border in type and direction.
      if (mode == LiveModuleClass.EMode.COMPOSED) {
         points = this.composedEnsemble.getConnectionPoints();
         this.checkComposedBorder(points, logger);
      } else {
         points = this.filteredConnPoints;
      }

      // Logs an error for each port whose width is still zero or negative. The boolean result is
      // not used here.
      this.isFullyDefinedHdl(points, logger);
      // An empty result is only a warning, not an error.
      if (points.isEmpty()) {
         MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.NO_PORTS_AFTER_ELABORATION, new Object[0]);
      }

      Iterator it = points.iterator();

      while(it.hasNext()) {
         IConnectionPoint point = (IConnectionPoint)it.next();
         LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(point.getName());
         // Assignments from the script are copied onto each bean point on every call, including
         // calls that only replayed cached results.
         if (extras != null && point instanceof BeanConnectionPoint) {
            Map<String, String> tclAssignments = extras.getAssignments();
            BeanElementClass.AssignmentsExtension assignments = ((BeanConnectionPoint)point).getAssignmentsExtension();
            Iterator entryIt = tclAssignments.entrySet().iterator();

            while(entryIt.hasNext()) {
               Map.Entry<String, String> e = (Map.Entry)entryIt.next();
               String key = e.getKey();
               String value = e.getValue();
               assignments.setAssignment(key, value);
            }
         }
      }

      return points;
   }

   /**
    * Non-composed elaboration. It runs the elaboration callback, settles port widths (by
    * expression or by HDL analysis), then builds direct paths or auto-exported conduits, and
    * finally guesses missing std_logic_vector parameter widths.
    */
   private void innerDoElaboration(MessageLogger localLogger) {
      if (this.liveModuleClass.getMode() != LiveModuleClass.EMode.COMPOSED) {
         boolean didElab = this.runTimedCallback(LiveModuleClass.ECallback.ELABORATION, localLogger);
         if (didElab) {
            // After a callback ran, only ports still lacking a width are evaluated, and bad
            // expressions are reported.
            this.setPortWidthsFromExpressions(true, localLogger);
         }

         if (!didElab) {
            // With no callback, every port with an expression is evaluated silently. Analysing the
            // HDL is a fallback only when some width stayed unresolved and the class allows that
            // analysis.
            boolean wasTrivialPortWidths = this.setPortWidthsFromExpressions(false, (IMessageLogger)null);
            if (!wasTrivialPortWidths && this.liveModuleClass.runQuartusMap(true)) {
               ModuleDescription md = this.getParameterizedModuleDescription(localLogger);
               LiveModuleClass.updatePortsFromModuleDescription(this.pap, (MessageLogger)null, md);
            }
         }

         // A false result means either that no output names a driver or that a mapping failed. In
         // EXPORT mode both cases lead to auto-exporting the points.
         if (!this.createUserDirectPaths(localLogger) && this.liveModuleClass.getMode() == LiveModuleClass.EMode.EXPORT) {
            this.addExportConnectionPointsOrReportError(localLogger);
         }

         // Runs last, so parameter ranges set by the callback are already in place.
         this.guessStdLogicParameterWidths();
      }
   }

   /**
    * COMPOSED-mode elaboration. It builds a fresh Ensemble, seeds it from the class's shared
    * ensemble, wires border points, runs the compose callback and validates the result. The whole
    * thing is guarded by loopDetect against a class that contains itself.
    */
   private void innerDoComposition(MessageLogger localLogger) {
      if (this.liveModuleClass.getMode() == LiveModuleClass.EMode.COMPOSED) {
         // A new ensemble is made on every composition, so nothing from an earlier pass survives.
         // It is created even when a loop is detected.
         this.composedEnsemble = Ensemble.create();
         Set<LiveModuleClass> threadLoopDetect = loopDetect.get();
         boolean inLoop = threadLoopDetect.contains(this.liveModuleClass);
         if (inLoop) {
            MessageUtils.errorF(localLogger, this, EMessageID.ValidationRelated, Msgs.HIERARCHY_LOOP, new Object[]{this.liveModuleClass.getName()});
         } else {
            try {
               threadLoopDetect.add(this.liveModuleClass);
               // The class's shared ensemble is cloned instead of used directly, so each instance
               // composes its own copy.
               Ensemble globalEnsemble = this.liveModuleClass.getComposedEnsemble(false);
               if (globalEnsemble != null) {
                  EnsembleUtils.cloneEnsemble(globalEnsemble, this.composedEnsemble);
               }

               this.composedEnsemble.setName(this.getName());
               this.composedEnsemble.setEuropaMode(false);
               this.composedEnsemble.setBorderModule(this);
               this.composedEnsemble.setDeviceFamily(this.getDeviceFamily());
               this.composedEnsemble.setQuartusRootDir(LiveModuleTclInterpreter.getQuartusHome());
               // Variation mode keeps the border port names as declared and mirrors the single
               // child's interfaces after the callback.
               boolean variationMode = this.liveModuleClass.isVariationMode();
               this.composedEnsemble.setKeepBorderPortNames(variationMode);
               // Border wiring and system info are pushed before the compose callback so the
               // callback sees current values. The second call after it picks up points added or
               // rewired by the callback or by the variation export.
               this.updateBorderAndPropagateSystemInfo();
               this.runTimedCallback(LiveModuleClass.ECallback.COMPOSE, localLogger);
               if (variationMode) {
                  this.exportVariationModeBorder((IMessageLogger)localLogger);
               }

               // A global reset bus is enabled only when the composed system has no connection of
               // type "reset".
               boolean noResetConnections = hasNoResetConnections(this.composedEnsemble);
               this.composedEnsemble.setGlobalResetBus(noResetConnections);
               this.updateBorderAndPropagateSystemInfo();
               // Same border scan as inside updateBorderAndPropagateSystemInfo, but with the real
               // logger, so its warnings reach the user once.
               this.getComposedBorder((IMessageLogger)localLogger);
               this.composedEnsemble.validate(localLogger, EnumSet.of(IValidateWithFlags.Flag.MERLIN));
               boolean runResetValidation = false;
               if (runResetValidation) {
                  ILibrarian librarian = this.liveModuleClass.getLibrarian();
                  ResetValidator.doQsysResetValidation(this.composedEnsemble, librarian, localLogger);
               }

               // Runs after validation so assignments land on the final exported points.
               this.updateComposedBorderAssignments();
            } finally {
               threadLoopDetect.remove(this.liveModuleClass);
            }

         }
      }
   }

   /**
    * Returns true unless at least one connection has type "reset". A system with no connections
    * returns true.
    */
   static boolean hasNoResetConnections(IModuleSystem2 sys) {
      boolean noResetConnections = true;
      Iterator it = sys.getConnections().iterator();

      while(it.hasNext()) {
         IConnection c = (IConnection)it.next();
         if ("reset".equals(c.getType())) {
            noResetConnections = false;
            break;
         }
      }

      return noResetConnections;
   }

   /**
    * Reports whether the class actually ran the callback: a non-null result from runMyCallback
    * counts as run. Only those runs add their elapsed wall-clock milliseconds to debugTiming.
    */
   private boolean runTimedCallback(LiveModuleClass.ECallback callback, IMessageLogger logger, String... args) {
      long start = System.currentTimeMillis();
      boolean didIt = this.liveModuleClass.runMyCallback(this, callback, logger, args) != null;
      long elapsed = System.currentTimeMillis() - start;
      if (didIt) {
         TimingReport timing = this.debugTiming.get(callback);
         if (timing == null) {
            this.debugTiming.put(callback, timing = new TimingReport());
         }

         timing.addRun(elapsed);
      }

      return didIt;
   }

   /**
    * With exactly one child module, the instance's border is replaced by copies of the child's
    * interfaces under the same names, each pointed at the child's point. Any other module count
    * leaves the border as it was.
    */
   private void exportVariationModeBorder(IMessageLogger logger) {
      List<IModule> modules = this.composedEnsemble.getModules();
      if (modules.size() == 1) {
         IModule child = modules.get(0);
         List<IConnectionPoint> cps = Utilities.nonNull(child.getConnectionPoints());
         // Every current name starts out marked for removal. Names found on the child are
         // unmarked, so only interfaces the child lacks are removed at the end.
         Set<String> removeNames = new LinkedHashSet();
         Iterator pointIterator = this.pap.getConnectionPoints().iterator();

         while(pointIterator.hasNext()) {
            IConnectionPoint point = (IConnectionPoint)pointIterator.next();
            removeNames.add(point.getName());
         }

         pointIterator = cps.iterator();

         while(pointIterator.hasNext()) {
            IConnectionPoint point = (IConnectionPoint)pointIterator.next();
            String name = point.getName();
            removeNames.remove(name);
            IElementClass ec = point.getElementClass();
            // A new instance of the child point's own element class gives the border point a
            // matching type. Only the name is copied, not ports or parameter values.
            IMutableConnectionPoint copy = (IMutableConnectionPoint)ec.newInstance();
            copy.setName(name);
            this.pap.addConnectionPoint(copy);
            LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(name);
            if (extras != null) {
               // The full internal name of the child's point is recorded, which getComposedBorder
               // later turns into wiring.
               extras.setInternalPointName(ElementUtils.getConnectionPointFullName(point));
            }
         }

         pointIterator = removeNames.iterator();

         while(pointIterator.hasNext()) {
            String name = (String)pointIterator.next();
            this.pap.removeConnectionPoint(name);
         }

      }
   }

   /**
    * Brings the ensemble's border wiring in line with the instance's enabled points. Border names
    * whose internal target changed or vanished are unset, every current mapping is set, and port
    * renames are applied. It then validates until change notifications stop.
    */
   synchronized void updateBorderAndPropagateSystemInfo() {
      List<Ensemble.BorderPointDescription> oldBorder = this.composedEnsemble.getBorderPointDescriptions();
      // A null logger keeps the border warnings quiet here. They are emitted once by the later
      // getComposedBorder call in innerDoComposition.
      Map<String, String> newBorder = this.getComposedBorder((IMessageLogger)null);
      List<String> remove = new ArrayList(oldBorder.size());
      Iterator it = oldBorder.iterator();

      while(it.hasNext()) {
         Ensemble.BorderPointDescription bpd = (Ensemble.BorderPointDescription)it.next();
         String oldBorderName = bpd.getBorderName();
         String newInternalName = newBorder.get(oldBorderName);
         // Old wiring is compared as "module.point". For example, border "clk" bound to module
         // "pll", point "c0" becomes "pll.c0", and it is unset unless the new map still gives
         // "pll.c0".
         String oldInternalName = String.format("%s.%s", bpd.getInternalModuleName(), bpd.getInternalPointName());
         if (!oldInternalName.equals(newInternalName)) {
            remove.add(oldBorderName);
         }
      }

      it = remove.iterator();

      while(it.hasNext()) {
         String oldBorderName = (String)it.next();
         // Null module and point names clear the border binding before the new ones are set.
         this.composedEnsemble.setBorderConnectionPoint(oldBorderName, (String)null, (String)null);
      }

      // internal point names have the form "module.point"
      Pattern pointPattern = Pattern.compile("([^\\.]+)\\.([^\\.]+)");
      it = newBorder.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<String, String> entry = (Map.Entry)it.next();
         String borderName = entry.getKey();
         String internalName = entry.getValue();
         Matcher matcher = pointPattern.matcher(internalName);
         // Names without exactly one dot fail the match and get no binding. For example, "cpu.clk"
         // yields module "cpu" and point "clk", while "clk" alone is skipped.
         if (matcher.matches()) {
            String moduleName = matcher.group(1);
            String pointName = matcher.group(2);
            this.composedEnsemble.setBorderConnectionPoint(borderName, moduleName, pointName);
            // Border port renames from the script apply only to ports that really belong to the
            // internal point, so a rename naming some other port is dropped without a message.
            Map<String, String> borderPortNames = this.getBorderPortNameMap(borderName);
            if (borderPortNames != null) {
               Iterator portIt = borderPortNames.keySet().iterator();

               while(portIt.hasNext()) {
                  String borderPortName = (String)portIt.next();
                  String internalPortName = borderPortNames.get(borderPortName);
                  IConnectionPoint internal = EnsembleUtils.findConnectionPoint(this.composedEnsemble, internalName);
                  boolean portBelongsToPoint = ElementUtils.getPort(internal, internalPortName) != null;
                  if (portBelongsToPoint) {
                     this.composedEnsemble.setBorderPortName(borderPortName, moduleName, internalPortName);
                  }
               }
            }
         }
      }

      EnsembleUtils.validateUntilNoChangeNotifications(this.composedEnsemble);
   }

   /**
    * Maps each enabled border point name to its internal "module.point" name. Disabled points are
    * skipped, and a blank internal name gives a warning and no entry. Ports or non-default
    * parameters on a composed border are legal but draw warnings.
    */
   private Map<String, String> getComposedBorder(IMessageLogger logger) {
      Map<String, String> newBorder = new LinkedHashMap();
      List<IMutableConnectionPoint> cps = this.pap.getConnectionPoints();
      Iterator it = cps.iterator();

      while(it.hasNext()) {
         IMutableConnectionPoint border = (IMutableConnectionPoint)it.next();
         String borderName = border.getName();
         LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(borderName);
         if (!extras.isEnabled()) {
            continue;
         }

         // A composed border point gets its ports from the internal point it exports, so any ports
         // declared on it directly draw a warning.
         if (!Utilities.nonNull(border.getPorts()).isEmpty()) {
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_HAS_PORTS, new Object[]{borderName});
         }

         // Lists parameters whose value differs from the default, for the warning below.
         String paramsSet = this.parametersNotDefault(border);
         if (paramsSet != null) {
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_PROPERTIES_SET, new Object[]{paramsSet, borderName});
         }

         String internalName = extras.getInternalPointName();
         if (AltString.isBlank(internalName)) {
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_NOT_CONNECTED, new Object[]{borderName});
         } else {
            newBorder.put(borderName, internalName);
         }
      }

      return newBorder;
   }

   /**
    * Script-supplied map from border port name to internal port name, which may be null.
    */
   private Map<String, String> getBorderPortNameMap(String borderName) {
      LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(borderName);
      return extras.getPortNameMap();
   }

   /**
    * Copies script assignments from each instance point onto the ensemble's exported point of the
    * same name. Exported points that are not bean points, or that have no assignments, are left
    * alone.
    */
   private void updateComposedBorderAssignments() {
      List<IConnectionPoint> extPoints = this.composedEnsemble.getConnectionPoints();
      Iterator it = extPoints.iterator();

      while(it.hasNext()) {
         IConnectionPoint extPoint = (IConnectionPoint)it.next();
         if (extPoint instanceof BeanConnectionPoint) {
            BeanConnectionPoint beanPoint = (BeanConnectionPoint)extPoint;
            IConnectionPoint tclPoint = this.pap.getConnectionPoint(extPoint.getName());
            if (tclPoint != null) {
               IElementExtAssignments ext = tclPoint.getExtension(IElementExtAssignments.class);
               if (ext != null) {
                  Map<String, String> tclAssign = ext.getExtAssignments();
                  if (tclAssign != null && !tclAssign.isEmpty()) {
                     BeanElementClass.AssignmentsExtension assignments = beanPoint.getAssignmentsExtension();
                     Iterator entryIt = tclAssign.entrySet().iterator();

                     while(entryIt.hasNext()) {
                        Map.Entry<String, String> entry = (Map.Entry)entryIt.next();
                        assignments.setAssignment(entry.getKey(), entry.getValue());
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Compares each enabled, wired border point with the point the ensemble actually exports under
    * that name. Type and start/end direction must match, and a missing export is an error.
    */
   private void checkComposedBorder(List<? extends IConnectionPoint> points, IMessageLogger logger) {
      Map<String, IConnectionPoint> realCps = new HashMap();
      Iterator it = points.iterator();

      while(it.hasNext()) {
         IConnectionPoint cp = (IConnectionPoint)it.next();
         realCps.put(cp.getName(), cp);
      }

      List<IMutableConnectionPoint> baseCps = this.pap.getConnectionPoints();
      it = baseCps.iterator();

      while(it.hasNext()) {
         IMutableConnectionPoint border = (IMutableConnectionPoint)it.next();
         String borderName = border.getName();
         LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(borderName);
         if (extras.isEnabled()) {
            String internalName = extras.getInternalPointName();
            if (!AltString.isBlank(internalName)) {
               IConnectionPoint real = realCps.get(borderName);
               // An exported point that is absent, or has the missing-connection type, counts as
               // having no inner point at all.
               if (real != null && !MissingConnection.MISSING_CONNECTION_TYPE.equals(real.getType())) {
                  if (!border.getType().equals(real.getType())) {
                     MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_BAD_INNER_TYPE, new Object[]{borderName, internalName, real.getType()});
                  }

                  if (border.isStart() != real.isStart()) {
                     MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_BAD_INNER_DIR, new Object[]{borderName, internalName, real.isStart() ? "start" : "end"});
                  }
               } else {
                  MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.COMPOSED_INTERFACE_NO_INNER, new Object[]{borderName, internalName});
               }
            }
         }
      }

   }

   /**
    * Returns the comma-joined names of parameters whose string value differs from the default, or
    * null if none do. Null strings count as empty, so a null value and a null default match. For
    * example, two changed values "a" and "b" give "a,b".
    */
   private String parametersNotDefault(IConnectionPoint border) {
      List<String> changed = new ArrayList();
      Collection<IParameterDescriptor> params = border.getParameterDescriptors();
      Iterator it = params.iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> param = (IParameterDescriptor)it.next();
         String paramName = param.getName();
         String paramValue = this.nonNull(border.getValueString(paramName));
         String paramDefault = this.nonNull(param.getDefaultValueString());
         if (!paramValue.equals(paramDefault)) {
            changed.add(paramName);
         }
      }

      if (!changed.isEmpty()) {
         return AltString.join(changed, ",");
      } else {
         return null;
      }
   }

   private String nonNull(String string) {
      return string != null ? string : "";
   }

   /**
    * True only for a point that shows no ports while its full interface list, which includes
    * terminated ports, is non-empty. Such a point is hidden from the filtered result.
    */
   private boolean pointHasHadAllItsPortsTerminatedAway(IConnectionPoint point) {
      if (!point.getPorts().isEmpty()) {
         return false;
      } else {
         String cpName = point.getName();
         List<IPort> portsIncludingTerminateds = this.pap.getInterfacePorts(cpName);
         int portsIncludingTerminatedsSize = portsIncludingTerminateds.size();
         return portsIncludingTerminatedsSize > 0;
      }
   }

   /**
    * Operators a width expression may use, set in the static block. An expression containing any
    * other operator is treated as unevaluable.
    */
   static final Set<OPERATOR> allowedOps;
   /**
    * Last-known parameter values by name, kept across class refreshes so values survive descriptor
    * replacement. Entries are never removed, so a parameter that leaves the class and later
    * returns gets its old value back.
    */
   private Map<String, String> currentValues;
   /**
    * Per-generation state. generationSetup creates these fields, addFileSetFile and
    * addFileSetTempFile fill them while the class callback runs, and generationTeardown nulls
    * them.
    */
   protected IModuleGenerateFileSets2.IGenerateCallbacks2 currentFileSetCallBacks;
   protected Map<String, OutputStream> currentFileSetStreams;
   protected String currentFileSetTempDir;
   protected Map<String, String> currentFileSetTempFiles;
   protected Map<String, IModuleGenerateFileSets2.EFileKind> currentFileSetTempKinds;
   protected Map<String, List<IModuleGenerateFileSets2.EFileAttribute>> currentFileSetTempAttrs;

   /**
    * Returns true if every considered port ended with a usable width, or was skipped because its
    * expression is an integer literal.
    */
   private boolean setPortWidthsFromExpressions(boolean undefOnly, IMessageLogger logger) {
      List<IPort> ports = this.getPorts();
      return this.evaluatePortWidths(ports, undefOnly, logger);
   }

   /**
    * Re-evaluates one port's expression with no logging and ignores whether it worked.
    */
   void evaluateWidthExpressionIfNecessary(Port port) {
      List<IPort> ports = Collections.singletonList(port);
      this.evaluatePortWidths(ports, false, (IMessageLogger)null);
   }

   /**
    * Evaluates each selected port's width expression against the instance's parameters and writes
    * the width back, also making the port a std_logic_vector. Returns false if any considered
    * expression could not be evaluated.
    */
   private boolean evaluatePortWidths(List<IPort> iPorts, boolean undefOnly, IMessageLogger logger) {
      boolean foundThemAll = true;
      IMiniEval2 minieval = MiniEval2Factory.createMiniEval();
      // One symbol table serves all ports in the call, so parameter lookups are cached across
      // them.
      IMiniEval2SymbolTable symbols = this.new LiveModuleSymbolTable();
      Iterator it = iPorts.iterator();

      while(it.hasNext()) {
         IPort iPort = (IPort)it.next();
         String portName = iPort.getName();
         String widthExpression = iPort.getVhdlWidthExpression();
         boolean noWidthExpr = AltString.isBlank(widthExpression);
         // A port is considered when its width is zero or negative, or, when undefOnly is false,
         // whenever it has an expression. With undefOnly true, a port of width 8 is skipped even
         // if it has an expression.
         if (iPort.getWidth() <= 0 || !undefOnly && !noWidthExpr) {
            // A plain integer expression is skipped, and the port's current width is left
            // unchanged.
            if (!AltString.stringIsInt(widthExpression)) {
               MiniEvalExpression expr = MiniEvalExpression.create(widthExpression);
               boolean failed = true;

               try {
                  Collection<OPERATOR> ops = ContainsOps.getOperators(expr);
                  // Disallowed operators skip evaluation, and any exception from parsing or
                  // evaluation is swallowed. Both cases leave failed set to true.
                  if (allowedOps.containsAll(ops)) {
                     MiniEvalValue w = minieval.evaluate(expr, symbols);
                     int width = w.getIntValue().intValue();
                     Port port = this.getPort(portName);
                     port.setWidth(width);
                     port.setVhdlType(IPort.VhdlType.STD_LOGIC_VECTOR);
                     failed = false;
                  }
               } catch (Exception e) {
               }

               if (failed) {
                  foundThemAll = false;
                  // Failures are reported only with a logger and only when an expression was
                  // actually given, so ports that are merely undefined stay silent here.
                  if (logger != null && !noWidthExpr) {
                     MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.INVALID_WIDTH_EXPRESSION, new Object[]{portName, widthExpression});
                  }
               }
            }
         }
      }

      return foundThemAll;
   }

   /**
    * For each std_logic_vector parameter the class lists without a width, derives the bit width
    * from the largest high end of its legal ranges. It writes "-1" when no numeric bound exists,
    * which validateStdLogicVectorParameterWidths then warns about.
    */
   private void guessStdLogicParameterWidths() {
      Collection<String> paramNames = this.liveModuleClass.getSlvParametersWithoutWidth();
      Iterator it = paramNames.iterator();

      while(true) {
         while(it.hasNext()) {
            String name = (String)it.next();
            ParameterDescriptor<?> pd = this.getParameterDescriptor(name);
            int width = -1;
            Iterator rangeIterator = Utilities.nonNull(pd.getLegalRanges()).iterator();

            while(rangeIterator.hasNext()) {
               ParameterDescriptor.Range<?> range = (ParameterDescriptor.Range)rangeIterator.next();
               Object high = range.getHigh();
               // A BigInteger high of 255 gives bitLength 8.
               if (high instanceof BigInteger) {
                  BigInteger b = (BigInteger)high;
                  width = Math.max(width, b.bitLength());
               }

               // BigInteger is also a Number, so both branches see it and max keeps the larger.
               // For a long high of 255, 64 minus 56 leading zeros gives 8.
               if (high instanceof Number) {
                  long h = ((Number)high).longValue();
                  width = Math.max(width, Long.SIZE - Long.numberOfLeadingZeros(h));
               }
            }

            pd.setParameterHDLWidth(Integer.toString(width));
         }

         return;
      }
   }

   /**
    * Re-analyses the top-level HDL with the current parameter values, but only in STATIC mode and
    * only when the file exists; otherwise the cached description is reset to null. Each call
    * counts toward the debug analysis counter.
    */
   ModuleDescription getParameterizedModuleDescription(IMessageLogger logger) {
      String topLevelHdlFile = this.liveModuleClass.getTopLevelHdlFile();
      String entityName = this.liveModuleClass.getTopLevelHdlModule();
      this.parameterizedModuleDescription = null;
      if (AltFile.isExistingFile(topLevelHdlFile) && this.liveModuleClass.getMode() == LiveModuleClass.EMode.STATIC) {
         this.parameterizedModuleDescription = this.analyseInstanceWithParameters(this, topLevelHdlFile, entityName, logger);
      }

      ++this.debugAnalyzeCount;
      return this.parameterizedModuleDescription;
   }

   /**
    * Runs the class's HDL analyzer on one instance. It returns null when the class disables
    * analysis, or logs an error and returns null when the analyzer is unavailable. Otherwise it
    * feeds the analyzer the entity, file, synthesis files and HDL parameter values.
    */
   ModuleDescription analyseInstanceWithParameters(LiveModuleUtils.IFileInfoListThingie files, String topLevelHdlFile, String entityName, IMessageLogger logger) {
      HdlAnalyzer analyzer = this.liveModuleClass.getHdlAnalyser();
      if (this.liveModuleClass.getUseQuartusMap() == TrueFalseAuto.FALSE) {
         return null;
      } else if (!analyzer.isQuartusMapAvailable()) {
         MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.QUARTUS_MAP_NOT_FOUND, new Object[0]);
         return null;
      } else {
         analyzer.setEntityName(entityName);
         analyzer.setFileToAnalyze(topLevelHdlFile);
         // Other synthesis files from the list are added so the top file can resolve what it
         // instantiates.
         LiveModuleUtils.addSynthesisFilesToQuartusMapAnalyzer(analyzer, files, topLevelHdlFile);
         List<IParameterDescriptor> hdlParameters = getHdlParameters(this);
         Map<IParameterDescriptor<?>, String> params = new LinkedHashMap(hdlParameters.size());
         Iterator it = hdlParameters.iterator();

         while(it.hasNext()) {
            IParameterDescriptor<?> pd = (IParameterDescriptor)it.next();
            String pdName = pd.getName();
            String parameterValue = this.getValueString(pdName);
            // Parameters with a null value are left out, so the analyzer uses the HDL's own
            // default for them.
            if (parameterValue != null) {
               params.put(pd, parameterValue);
            }
         }

         analyzer.setParameters(params);
         // When a logger is given, the analyzer's messages go through a FilteringMessageLogger set
         // at Info. With a null logger no wrapper is made.
         IMessageLogger flogger = logger;
         if (logger != null) {
            flogger = new FilteringMessageLogger(EMessageLevel.Info, flogger);
         }

         return analyzer.analyzeInstance(flogger);
      }
   }

   /**
    * Selects the parameters whose HDL-presence extension reports them as present on the child HDL,
    * keeping descriptor order.
    */
   private static List<IParameterDescriptor> getHdlParameters(LiveModule module) {
      List<IParameterDescriptor> hdlParameters = new ArrayList();
      Collection<IParameterDescriptor> moduleParameters = module.getParameterDescriptors();
      Iterator it = moduleParameters.iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> pd = (IParameterDescriptor)it.next();
         boolean isHdlParam = pd.getExtension(IParameterHDLPresence.class).isExistsOnChildHdl();
         if (isHdlParam) {
            hdlParameters.add(pd);
         }
      }

      return hdlParameters;
   }

   public List<IParameterDescriptor> getHdlParameters() {
      return getHdlParameters(this);
   }

   /**
    * Turning auto-export on or off changes which points elaboration creates, so both flags are set
    * and a change event is fired.
    */
   @BeanElementAnnotation.NotAParameter
   public void setAutoExportPointsEnabled(boolean enable) {
      this.autoExportPointsEnabled = enable;
      this.needValidate = true;
      this.needElaborate = true;
      this.fireChangeEvent("autoExportPointsEnabled", (Object)null, Boolean.valueOf(enable));
   }

   public boolean isAutoExportPointsEnabled() {
      return this.autoExportPointsEnabled;
   }

   /**
    * Replaces the previous auto-exported conduits with new ones. Each enabled point gets a conduit
    * whose ports mirror its own with reversed directions, and directpaths records each
    * original/exported port pair.
    */
   void addExportConnectionPointsOrReportError(IMessageLogger logger) {
      // From the ACDS_9_1 package version on, a class marked for system-module instantiation only
      // gets the warning and nothing is exported. Older classes warn and then carry on.
      if (this.liveModuleClass.isInstantiateInSystemModule()) {
         if (this.liveModuleClass.getSopcPackageVersion().compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1) >= 0) {
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.MODE_NOT_DEFINED, new Object[0]);
            return;
         }

         MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.MODE_NOT_DEFINED, new Object[0]);
      }

      Set<IConnectionPoint> acps = Utilities.nonNull(this.autoExportConnectionPoints);
      Iterator it = acps.iterator();

      while(it.hasNext()) {
         IConnectionPoint prevPoint = (IConnectionPoint)it.next();
         this.pap.removeConnectionPoint(prevPoint.getName());
      }

      this.autoExportConnectionPoints = new HashSet();
      List<Collection<String>> paths = new ArrayList();
      // Conduits from the last run are left out of the copy, so they are neither re-exported nor
      // counted as taken names.
      List<IConnectionPoint> cps = new ArrayList(this.pap.getConnectionPoints());
      cps.removeAll(acps);
      // Both decorators start with every existing point and port name, so the new names cannot
      // clash with them.
      Decorator cpDec = new Decorator();
      Decorator portDec = new Decorator();
      it = cps.iterator();

      while(it.hasNext()) {
         IConnectionPoint cp = (IConnectionPoint)it.next();
         cpDec.add(cp.getName());
         Iterator portIt = cp.getPorts().iterator();

         while(portIt.hasNext()) {
            IPort port = (IPort)portIt.next();
            portDec.add(port.getName());
         }
      }

      it = cps.iterator();

      while(it.hasNext()) {
         IConnectionPoint cp = (IConnectionPoint)it.next();
         LiveModuleUtils.ConnectionPointExtras extras = this.getConnPointExtras(cp.getName());
         // Disabled points are not exported, and with auto-export off none are. In both cases
         // directpaths still ends up as a list, possibly empty.
         if (extras.isEnabled() && this.autoExportPointsEnabled) {
            ConduitEndConnectionPoint point = ConduitEndConnectionPoint.create();
            // A clock sink's own clock port is left unexported.
            boolean isClockSink = cp.getType().equals("clock") && !cp.isStart();
            String cpName = cp.getName();
            point.setVisibleInPtf(false);
            boolean hasPorts = false;
            Iterator portIt = cp.getPorts().iterator();

            while(portIt.hasNext()) {
               IPort port = (IPort)portIt.next();
               if (isClockSink && Clock.CLOCK.equals(port.getRole())) {
                  continue;
               }

               Port oport = Port.create(port);
               // Exported ports are named point plus role, made unique. For example, point "s1"
               // with a port of role "data" gives "s1_data", or "s1_data1" if that name is taken.
               oport.setName(portDec.decorate(cpName + "_" + port.getRole()));
               IPort.Direction dir = port.getDirection();
               // Ports without a direction are skipped. Inout and other directions keep their
               // direction on the copy.
               if (dir == null) {
                  continue;
               }

               // the exported port faces the other way
               if (dir == IPort.Direction.Input) {
                  oport.setDirection(IPort.Direction.Output);
               } else if (dir == IPort.Direction.Output) {
                  oport.setDirection(IPort.Direction.Input);
               }

               hasPorts = true;
               point.addPort(oport);
               // Records the internal port and its exported copy as a two-name direct path.
               List<String> path = Arrays.asList(port.getName(), oport.getName());
               paths.add(path);
            }

            // Conduits that ended up with no ports are never added.
            if (hasPorts) {
               point.setName(cpDec.decorate(cpName));
               this.pap.addConnectionPoint(point);
               this.autoExportConnectionPoints.add(point);
            }
         }
      }

      this.directpaths = Collections.unmodifiableList(paths);
   }

   /**
    * Hands out names unique within one set. Every name returned is added to the set, so later
    * calls avoid it too.
    */
   private static class Decorator {
      private Set<String> names;

      private Decorator() {
         this.names = new HashSet();
      }

      public void add(String name) {
         this.names.add(name);
      }

      /**
       * A taken name gets the first free numeric suffix from 1. With "clk" and "clk1" taken,
       * decorate("clk") returns "clk2".
       */
      public String decorate(String name) {
         if (this.names.contains(name)) {
            int i = 1;

            while(true) {
               String decName = name + Integer.toString(i);
               if (!this.names.contains(decName)) {
                  name = decName;
                  break;
               }

               ++i;
            }
         }

         this.names.add(name);
         return name;
      }
   }

   /**
    * Reads each output port's script-declared driver and builds direct paths from input to
    * outputs, or constant drivers. Returns false when no output names a driver. Otherwise returns
    * true only if every mapping is valid and every output has a driver, and only in that case are
    * the fields filled.
    */
   private boolean createUserDirectPaths(MessageLogger logger) {
      // Both results are cleared first, so on any failure or on an early return they stay null.
      this.directpaths = null;
      this.directConstants = null;
      Map<String, IPort> portMap = new HashMap();
      Map<String, String> connMap = new HashMap();
      List<String> unDriven = new ArrayList();
      List<IPort> allPorts = this.getPorts();
      Iterator it = allPorts.iterator();

      while(it.hasNext()) {
         IPort port = (IPort)it.next();
         String portName = port.getName();
         // Ports are indexed by lower-cased name, so driver names match regardless of case.
         portMap.put(portName.toLowerCase(), port);
         if (port.getDirection() == IPort.Direction.Output) {
            String drivenBy = this.pap.getPortDrivenBy(portName);
            if (drivenBy != null) {
               connMap.put(portName, drivenBy);
            } else {
               unDriven.add(portName);
            }
         }
      }

      // No driven outputs means the module does not use direct paths, and the caller may
      // auto-export instead.
      if (connMap.isEmpty()) {
         return false;
      }

      Map<String, Collection<String>> paths = new LinkedHashMap();
      Map<String, BigInteger> constants = new LinkedHashMap();
      boolean ok = true;
      it = connMap.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<String, String> entry = (Map.Entry)it.next();
         String portName = entry.getKey();
         String drivenBy = entry.getValue();
         // A numeric driver makes the output a constant. For example, "q" driven by "5" maps q to
         // 5.
         if (AltString.stringIsInt(drivenBy)) {
            BigInteger big = AltString.stringToBig(drivenBy);
            constants.put(portName, big);
         } else {
            IPort driver = portMap.get(drivenBy.toLowerCase());
            // The driver must exist, be an input, and match the output's width. Each failed check
            // logs an error and clears ok, but the scan goes on to report the rest.
            if (driver == null) {
               MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.DIRECT_PATH_NOT_FOUND, new Object[]{portName, drivenBy});
               ok = false;
            } else if (driver.getDirection() != IPort.Direction.Input) {
               MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.DIRECT_PATH_NOT_DRIVER, new Object[]{portName, drivenBy});
               ok = false;
            } else {
               IPort port = portMap.get(portName.toLowerCase());
               int portWidth = port.getWidth();
               int driverWidth = driver.getWidth();
               if (portWidth != driverWidth) {
                  MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.DIRECT_PATH_WIDTH_WRONG, new Object[]{portName, portWidth, drivenBy, driverWidth});
                  ok = false;
               } else {
                  // Outputs sharing a driver form one group whose first entry is the driver. For
                  // example, q1 and q2 both driven by d give [d, q1, q2]. Groups are keyed by the
                  // driver name as written, so different spellings form separate groups.
                  Collection<String> group = paths.get(drivenBy);
                  if (group == null) {
                     group = new ArrayList();
                     group.add(drivenBy);
                     paths.put(drivenBy, group);
                  }

                  group.add(portName);
               }
            }
         }
      }

      // Partial mappings are rejected: every output needs a driver once any output has one.
      if (!unDriven.isEmpty()) {
         String outputNamesStr = AltString.join(unDriven, ", ");
         MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.DIRECT_PATH_OUTPUTS_MISSING, new Object[]{outputNamesStr});
         ok = false;
      }

      // Empty results stay null, so callers can treat null as nothing to optimise.
      if (ok && !paths.isEmpty()) {
         List<Collection<String>> newDirectPaths = new ArrayList(paths.values());
         this.directpaths = Collections.unmodifiableList(newDirectPaths);
      }

      if (ok && !constants.isEmpty()) {
         this.directConstants = Collections.unmodifiableMap(constants);
      }

      return ok;
   }

   /**
    * Resets every derived parameter to its default value. Before the ACDS_9_1 package version it
    * does nothing.
    */
   public void clearDerivedParameters() {
      if (this.liveModuleClass.getSopcPackageVersion().compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1) < 0) {
         return;
      }

      Iterator it = this.getParameterDescriptors().iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> param = (IParameterDescriptor)it.next();
         if (param.isDerived()) {
            Object defValue = param.getDefaultValue();
            this.setValue(param.getName(), defValue);
         }
      }

   }

   public void addConnectionPoint(IMutableConnectionPoint point) {
      this.pap.addConnectionPoint(point);
   }

   /**
    * Discards instance points by re-cloning the class's points, which also forgets the previous
    * auto-export set.
    */
   public void clearInstanceConnectionPoints() {
      this.cloneLiveModuleClassConnectionPoints();
   }

   IMutableConnectionPoint findConnectionPoint(String name) {
      return this.pap.getConnectionPoint(name);
   }

   /**
    * Logs an error for each port with a width of zero or less. Returns false if there was any such
    * port. A null list, or null port lists, count as empty.
    */
   boolean isFullyDefinedHdl(List<? extends IConnectionPoint> result, IMessageLogger logger) {
      boolean defined = true;
      Iterator it = Utilities.nonNull(result).iterator();

      while(it.hasNext()) {
         IConnectionPoint cp = (IConnectionPoint)it.next();
         Iterator portIt = Utilities.nonNull(cp.getPorts()).iterator();

         while(portIt.hasNext()) {
            IPort port = (IPort)portIt.next();
            if (port.getWidth() <= 0) {
               MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.PORT_UNDEFINED_AFTER_ELABORATION, new Object[]{port.getName()});
               defined = false;
            }
         }
      }

      return defined;
   }

   public List<IPort> getPorts() {
      return this.pap.getPorts();
   }

   public Port getPort(String portName) {
      return this.pap.getPort(portName);
   }

   public LiveModuleUtils.ConnectionPointExtras getConnPointExtras(String name) {
      return this.pap.getConnPointExtras(name);
   }

   /**
    * Brings elaboration up to date, then returns a copy of every instance point, including
    * disabled ones and ones with all ports terminated.
    */
   public List<IMutableConnectionPoint> getAllConnPoints() {
      this.elaborate();
      Collection<IMutableConnectionPoint> acps = this.pap.getConnectionPoints();
      return new ArrayList(acps);
   }

   /**
    * Runs elaboration and every instance check, plus the late validation callback for older
    * classes and the extra name checks under the EUROPA flag. The result is true when the counting
    * logger saw no errors.
    */
   protected synchronized boolean validateSelf(IMessageLogger messageLogger, Set<IValidateWithFlags.Flag> flags) {
      boolean result = true;
      MessageLogger countingLogger = MessageLogger.create();
      countingLogger.setTeeLogger(messageLogger);
      boolean authoring = flags.contains(IValidateWithFlags.Flag.AUTHORING);
      // Outside authoring, the downgrading logger receives everything for this instance and class
      // name, and the counting logger below it decides the result.
      IMessageLogger localLogger = new LiveModuleUtils.DowngradingMessageLogger(countingLogger, !authoring, this.getName(), this.getLiveModuleClass().getName());
      List<? extends IConnectionPoint> points = this.elaborate(localLogger);
      List<IMessage> permanentMessages = this.liveModuleClass.getElementClassMessages();
      // Class-level messages are passed on at Warning or higher only.
      sendToLogger(localLogger, permanentMessages, EMessageLevel.Warning);
      // When authoring with analysis set to AUTO, the declared widths and directions are compared
      // against the analysed HDL and mismatches are reported as errors.
      if (authoring && this.liveModuleClass.getUseQuartusMap() == TrueFalseAuto.AUTO) {
         ModuleDescription md = this.getParameterizedModuleDescription(localLogger);
         if (md != null) {
            LiveModuleGenerateUtils generateUtils = new LiveModuleGenerateUtils(this, localLogger);
            generateUtils.checkWidthsAndDirectionsMatchHdl(md, EMessageLevel.Error, true);
         }
      }

      this.validateTwoIrqsForPtf(localLogger, points);
      this.validateParameterNames(localLogger);
      this.validatePortNamesNotReserved(points, localLogger);
      this.validateAgainstMultiBitStdLogic(localLogger);
      this.validateStdLogicVectorParameterWidths(localLogger);
      validatePortFragmentWidths(this, localLogger);
      // Older classes validate after elaboration and the built-in checks, so that the callback
      // sees the elaborated points.
      if (!this.isValidateFirst()) {
         this.callValidateCallback(localLogger);
      }

      if (flags.contains(IValidateWithFlags.Flag.EUROPA)) {
         String hdlModuleName = this.liveModuleClass.getTopLevelHdlModule();
         String moduleName = this.getName();
         // Compared ignoring case: an instance named "Foo" over HDL module "foo" collides.
         if (hdlModuleName != null && hdlModuleName.equalsIgnoreCase(moduleName)) {
            MessageUtils.errorF(messageLogger, this, EMessageID.ValidationRelated, Msgs.WRAPPER_NAME_COLLISION, new Object[0]);
         }

         Set<LiveModuleClass.LeafFile> leafFiles = this.liveModuleClass.getLeafFiles();
         Set<String> leafNames = new TreeSet();
         Iterator it = Utilities.nonNull(leafFiles).iterator();

         while(it.hasNext()) {
            LiveModuleClass.LeafFile leafFile = (LiveModuleClass.LeafFile)it.next();
            // Leaf file base names are lower-cased and sorted. The error lists all of them when
            // one equals the instance name.
            leafNames.add(AltFile.getBaseName(leafFile.getLeafName()).toLowerCase());
         }

         if (leafNames.contains(moduleName.toLowerCase())) {
            String sortedLeaves = AltString.join(leafNames, ",");
            MessageUtils.errorF(messageLogger, this, EMessageID.ValidationRelated, Msgs.STATIC_FILENAME_COLLISION, new Object[]{sortedLeaves});
         }
      }

      // Each report is the callback's first three letters followed by its timing summary, joined
      // with spaces into one debug line.
      List<String> reports = new ArrayList();
      Iterator it = this.debugTiming.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<LiveModuleClass.ECallback, TimingReport> entry = (Map.Entry)it.next();
         LiveModuleClass.ECallback callback = entry.getKey();
         TimingReport timing = entry.getValue();
         reports.add(String.format("%s:%s", callback.toString().substring(0, 3), timing.toString()));
      }

      // The analyzer's own debug reports are added only in STATIC mode.
      if (this.liveModuleClass.getMode() == LiveModuleClass.EMode.STATIC) {
         HdlAnalyzer a = this.liveModuleClass.getHdlAnalyser();
         reports.addAll(a.getDebugReports());
      }

      if (!reports.isEmpty()) {
         MessageUtils.debugF(messageLogger, this, EMessageID.ValidationRelated, "Timing: %s", new Object[]{AltString.join(reports, " ")});
      }

      result = countingLogger.getErrorCount() == 0;
      return result;
   }

   /**
    * True for classes at or after the ACDS_9_1 package version, which run the validation callback
    * before elaboration.
    */
   private boolean isValidateFirst() {
      LiveModuleClass.EPackageVersion version = this.liveModuleClass.getSopcPackageVersion();
      int comparison = version.compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1);
      return comparison >= 0;
   }

   /**
    * Runs the validation callback once per dirty period and keeps its messages. Later calls replay
    * them, so every logger still sees the same validation output.
    */
   private void callValidateCallback(IMessageLogger logger) {
      if (this.needValidate) {
         MessageLogger valLogger = MessageLogger.create();
         valLogger.setTeeLogger(logger);
         // Cleared before the callback, so a parameter the callback changes marks validation dirty
         // again.
         this.needValidate = false;
         this.runTimedCallback(LiveModuleClass.ECallback.VALIDATION, valLogger);
         this.validateMessages = valLogger.getMessages();
      } else {
         sendToLogger(logger, this.validateMessages, (EMessageLevel)null);
      }

   }

   /**
    * Groups points by their associatedAddressablePoint value and logs an error for each
    * addressable point claimed by more than one. For example, two interrupt points both tied to
    * "s1" give one error naming both.
    */
   private void validateTwoIrqsForPtf(IMessageLogger logger, List<? extends IConnectionPoint> points) {
      Map<String, List<String>> slavesIrqs = new HashMap();
      Iterator it = points.iterator();

      while(it.hasNext()) {
         IConnectionPoint p = (IConnectionPoint)it.next();
         IConnectionPoint associated = ElementUtils.getValueOrNull(p, "associatedAddressablePoint", IConnectionPoint.class);
         if (associated != null) {
            String slaveName = associated.getName();
            String irqName = p.getName();
            List<String> irqs = slavesIrqs.get(slaveName);
            if (irqs == null) {
               irqs = new ArrayList();
               slavesIrqs.put(slaveName, irqs);
            }

            irqs.add(irqName);
         }
      }

      it = slavesIrqs.entrySet().iterator();

      while(true) {
         while(true) {
            Map.Entry e;
            List irqs;
            do {
               if (!it.hasNext()) {
                  return;
               }

               e = (Map.Entry)it.next();
               irqs = (List)e.getValue();
            } while(irqs.size() <= 1);

            // Only groups with two or more members reach this point. Single associations pass.
            String slaveName = (String)e.getKey();
            int k = irqs.size();
            String irqNames = AltString.join(irqs, ", ");
            MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.WONT_HANDLE_MULT_IRQS, new Object[]{slaveName, k, irqNames});
         }
      }
   }

   /**
    * Warns once per lower-cased name for HDL parameters that are HDL reserved words. The TreeSet
    * sorts and de-duplicates the names, so "BEGIN" and "begin" give one warning.
    */
   private void validateParameterNames(IMessageLogger logger) {
      Collection<IParameterDescriptor> params = this.getParameterDescriptors();
      Set<String> reserved = new TreeSet();
      Iterator it = params.iterator();

      while(true) {
         while(it.hasNext()) {
            IParameterDescriptor<?> param = (IParameterDescriptor)it.next();
            boolean existsOnHdl = false;
            IParameterHDLPresence pres = param.getExtension(IParameterHDLPresence.class);
            if (pres != null) {
               existsOnHdl = pres.isExistsOnChildHdl();
            }

            if (existsOnHdl) {
               String paramName = param.getName().toLowerCase();
               if (ReservedWords.allReservedWords.contains(paramName)) {
                  reserved.add(paramName);
               }
            }
         }

         it = reserved.iterator();

         while(it.hasNext()) {
            String paramName = (String)it.next();
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.PARAMETER_NAME_RESERVED, new Object[]{paramName});
         }

         return;
      }
   }

   /**
    * Same check as for parameters, applied to every port on the visible points. A null list is
    * skipped.
    */
   private void validatePortNamesNotReserved(List<? extends IConnectionPoint> points, IMessageLogger logger) {
      if (points != null) {
         Set<String> reserved = new TreeSet();
         Iterator it = points.iterator();

         while(it.hasNext()) {
            IConnectionPoint cp = (IConnectionPoint)it.next();
            Iterator portIt = Utilities.nonNull(cp.getPorts()).iterator();

            while(portIt.hasNext()) {
               IPort port = (IPort)portIt.next();
               String portName = port.getName().toLowerCase();
               if (ReservedWords.allReservedWords.contains(portName)) {
                  reserved.add(portName);
               }
            }
         }

         it = reserved.iterator();

         while(it.hasNext()) {
            String portName = (String)it.next();
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.PORT_NAME_RESERVED, new Object[]{portName});
         }

      }
   }

   /**
    * Warns for ports declared std_logic whose width is more than one bit.
    */
   private void validateAgainstMultiBitStdLogic(IMessageLogger logger) {
      Collection<LiveModuleUtils.PortExtras> extras = this.pap.getPortExtras();
      Iterator it = extras.iterator();

      while(it.hasNext()) {
         LiveModuleUtils.PortExtras extra = (LiveModuleUtils.PortExtras)it.next();
         LiveModuleUtils.EPortVhdlType vhdlType = extra.getVhdlType();
         Port port = extra.getPort();
         if (vhdlType == LiveModuleUtils.EPortVhdlType.STD_LOGIC && port.getWidth() > 1) {
            MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.PORT_TYPE_MULTI_BIT_STD_LOGIC, new Object[]{port.getName()});
         }
      }

   }

   /**
    * Warns for std_logic_vector parameters whose width is blank or "-1", the value
    * guessStdLogicParameterWidths leaves when no range bound exists.
    */
   private void validateStdLogicVectorParameterWidths(IMessageLogger localLogger) {
      String undefinedValue = "-1";
      Iterator it = this.getParameterDescriptors().iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> ipd = (IParameterDescriptor)it.next();
         String name = ipd.getName();
         ParameterDescriptor<?> pd = this.getParameterDescriptor(name);
         if (pd.getVhdlType() == IParameterHDLType.VHDLGenericType.STD_LOGIC_VECTOR) {
            String vhdlWidth = pd.getParameterHDLWidthExpr();
            if (!AltString.isBlank(vhdlWidth) && !"-1".equals(vhdlWidth)) {
               continue;
            }

            MessageUtils.warningF(localLogger, this, EMessageID.ValidationRelated, Msgs.UNDEFINED_STD_LOGIC_VECTOR_PARAMETER_WIDTH, new Object[]{name});
         }
      }
   }

   /**
    * Checks port fragment lists. Each port's fragments must add up to its width, each fragment
    * name's bits must cover 0 upward with no holes, and terminated ports with fragments draw a
    * warning.
    */
   private static void validatePortFragmentWidths(IModule module, IMessageLogger logger) {
      Map<String, List<Integer>> indexes = new HashMap();
      Iterator it = module.getConnectionPoints().iterator();

      while(it.hasNext()) {
         IConnectionPoint cp = (IConnectionPoint)it.next();
         Iterator portIt = Utilities.nonNull(cp.getPorts()).iterator();

         while(portIt.hasNext()) {
            IPort port = (IPort)portIt.next();
            IPortFragmentList ipfl = port.getExtension(IPortFragmentList.class);
            if (ipfl != null) {
               int total = PortFragmentList.getTotalWidth(ipfl);
               if (total != port.getWidth()) {
                  MessageUtils.warningF(logger, module, EMessageID.ValidationRelated, Msgs.PORT_FRAGMENT_WIDTH_MISMATCH, new Object[]{port.getName(), port.getWidth(), total});
               }

               Iterator fragIt = ipfl.getFragmentList().iterator();

               while(fragIt.hasNext()) {
                  IPortFragmentList.IFragment frag = (IPortFragmentList.IFragment)fragIt.next();
                  if (!indexes.containsKey(frag.getName())) {
                     indexes.put(frag.getName(), new ArrayList());
                  }

                  // Records each bit index a fragment covers. LSB 4 and width 3 add 4, 5 and 6 to
                  // that name's list, without duplicates.
                  for(int i = frag.getLsb(); i <= frag.getLsb() + frag.getWidth() - 1; ++i) {
                     if (!indexes.get(frag.getName()).contains(i)) {
                        indexes.get(frag.getName()).add(Integer.valueOf(i));
                     }
                  }
               }
            }
         }
      }

      it = indexes.keySet().iterator();

      while(it.hasNext()) {
         String name = (String)it.next();
         List<Integer> ints = indexes.get(name);
         Collections.sort(ints);

         for(int i = 0; i < ints.size(); ++i) {
            // After sorting, the value at position i must be i. For bits [0, 1, 3] the check at
            // i=2 finds 3 and warns about bit 2, and at i=3 there is no element, so only one
            // warning is logged.
            if (ints.get(i).intValue() != i) {
               MessageUtils.warningF(logger, module, EMessageID.ValidationRelated, Msgs.PORT_FRAGMENT_GAP, new Object[]{name, i});
            }
         }
      }

      // Terminations come from the module's own extension, so for this class they come from
      // getTerminatedValues, which elaborates first.
      ITerminatedPorts termPortsExt = module.getExtension(ITerminatedPorts.class);
      Map<IPort, BigInteger> termPorts = termPortsExt != null ? termPortsExt.getTerminatedValues() : null;
      if (termPorts != null) {
         Iterator entryIt = termPorts.entrySet().iterator();

         while(entryIt.hasNext()) {
            Map.Entry<IPort, BigInteger> entry = (Map.Entry)entryIt.next();
            IPort port = entry.getKey();
            if (port.hasExtension(IPortFragmentList.class)) {
               MessageUtils.warningF(logger, module, EMessageID.ValidationRelated, Msgs.PORT_FRAGMENT_TERM, new Object[]{port.getName()});
            }
         }
      }
   }

   public ParameterDescriptor<?> getParameterDescriptor(String name) {
      return super.getParameterDescriptor(name);
   }

   /**
    * Called when the class definition changes. Parameters and files are rebuilt from the class,
    * then an elementClass change event tells listeners to re-read.
    */
   protected synchronized void liveModuleClassChanged() {
      this.refreshFromLiveModuleClass();
      this.fireChangeEvent("elementClass", (Object)null, (Object)null);
   }

   /**
    * Replaces every parameter descriptor with fresh clones from the class and restores saved
    * values by name, then marks both callbacks stale and re-copies the class files. It also adds a
    * hidden "sharedPorts" parameter when the class has an end-side avalon_tristate point.
    */
   private synchronized void refreshFromLiveModuleClass() {
      if (this.currentValues == null) {
         this.currentValues = new HashMap();
      }

      Collection<IParameterDescriptor> myParamDescs = this.getParameterDescriptors();
      Iterator it = myParamDescs.iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> pd = (IParameterDescriptor)it.next();
         String name = pd.getName();
         String value = this.getValueString(name);
         this.currentValues.put(name, value);
         // Values are captured before the descriptor is removed, so getValueString still finds it.
         this.removeParameter(name);
      }

      this.paramGroups = null;
      List<ParameterDescriptor> classParams = this.liveModuleClass.getParameterDescriptors();
      Iterator classParamIterator = classParams.iterator();

      while(classParamIterator.hasNext()) {
         ParameterDescriptor<?> pd = (ParameterDescriptor)classParamIterator.next();
         // Clones keep the class's descriptors shared and untouched when this instance changes its
         // own.
         ParameterDescriptor<?> clonedPd = LiveModuleUtils.clone(pd);
         this.addParameter(clonedPd);
         String name = clonedPd.getName();
         String value = this.currentValues.get(name);
         if (value != null) {
            this.setValueString(name, value);
         }
      }

      this.needValidate = true;
      this.needElaborate = true;
      List<LiveModuleClass.FileInfo> files = this.liveModuleClass.getFilesIncludingTopLevelFile();
      List<LiveModuleClass.FileInfo> classFilesCloned = new ArrayList();
      if (files != null) {
         Iterator fileIt = files.iterator();

         while(fileIt.hasNext()) {
            LiveModuleClass.FileInfo file = (LiveModuleClass.FileInfo)fileIt.next();
            // Copies of the class files, so editing an instance's files never alters the class.
            classFilesCloned.add(new LiveModuleClass.FileInfo(file));
         }
      }

      this.classFiles = classFilesCloned;
      boolean gotSomeTritip = false;
      Iterator cpIterator = this.liveModuleClass.getConnectionPoints().iterator();

      while(cpIterator.hasNext()) {
         IMutableConnectionPoint point = (IMutableConnectionPoint)cpIterator.next();
         if ("avalon_tristate".equals(point.getType()) && !point.isStart()) {
            gotSomeTritip = true;
         }
      }

      if (gotSomeTritip) {
         // The hidden string-array parameter defaults to empty and is created only when an
         // end-side tristate point exists.
         ParameterDescriptor<?> sharedPortsPd = ParameterDescriptor.create();
         sharedPortsPd.setName("sharedPorts");
         sharedPortsPd.setType(String[].class);
         sharedPortsPd.setDefaultValue(new String[0]);
         sharedPortsPd.setVisible(false);
         this.addParameter(sharedPortsPd);
      }

   }

   /**
    * The class's points and ports are copied into this instance's store, and the auto-export
    * record is dropped because those conduits went with the old store.
    */
   private void cloneLiveModuleClassConnectionPoints() {
      this.pap.cloneFrom(this.liveModuleClass.getPointsAndPorts());
      this.autoExportConnectionPoints = null;
   }

   /**
    * Dispatches extension requests. The editor exists only when the class has an EDITOR callback,
    * and generators are created lazily and then reused. Several interfaces return this object,
    * some only in a matching mode or version. Anything else goes to the class helper, and then to
    * the base class.
    */
   public <T> T getExtension(Class<T> klazz) {
      if (klazz.equals(IExternalModuleEditor.class)) {
         boolean hasEditorCallback = this.liveModuleClass.hasCallback(LiveModuleClass.ECallback.EDITOR);
         if (!hasEditorCallback) {
            return null;
         } else {
            // A new editor object is made on each request. It locks the module while the class
            // runs its editor.
            IExternalModuleEditor editor = new IExternalModuleEditor() {
               public IExternalModuleEditor.Status launchEditor(IExternalModuleEditor.EditorType type, File projectDir, String quartusProject, IMessageLogger logger) {
                  LiveModule lm = LiveModule.this;
                  IExternalModuleEditor.Status result;
                  synchronized(lm) {
                     result = lm.liveModuleClass.editMe(lm, logger);
                  }

                  return result;
               }
            };
            return (T)editor;
         }
      } else if (!IModuleGenerateHDL.class.equals(klazz) && !IModuleGenerateFromIPTB.class.equals(klazz) && !IModuleSetSimulationDir.class.equals(klazz)) {
         // The PTF generator shares the single HDL generator instance.
         if (klazz.equals(IElementGeneratePTF.class)) {
            if (this.ptfGenerator == null) {
               this.ptfGenerator = new LiveModuleGeneratePtf(this, this.getHdlGenerator());
            }

            return (T)this.ptfGenerator;
         } else if (klazz.equals(IModuleGenerateFileSets.class)) {
            if (this.filesetGenerator == null) {
               this.filesetGenerator = new LiveModuleGenerateFileSets(this, this.liveModuleClass);
            }

            return (T)this.filesetGenerator;
         } else if (IModuleProvideQipFiles.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (ISetDeviceFamily.class.equals(klazz) && this.liveModuleClass.isVariationMode()) {
            return klazz.cast(this);
         } else if (IGetFixedHdlName.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (ISetQuartusProjectInfo.class.equals(klazz) && this.liveModuleClass.getSopcPackageVersion().compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1) < 0) {
            return klazz.cast(this);
         } else if (IModuleImportPTF.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (ITerminatedPorts.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (ITerminatedPortsPtfPresence.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (IModuleSystem2.class.equals(klazz) && this.liveModuleClass.getMode() == LiveModuleClass.EMode.COMPOSED) {
            return klazz.cast(this);
         } else if (IModuleGetDirectPaths.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (IModuleGetDirectConstants.class.equals(klazz)) {
            return klazz.cast(this);
         } else if (IParameterGroups2.class.equals(klazz)) {
            if (this.paramGroups == null) {
               this.makeParameterGroups();
            }

            return (T)this.paramGroups;
         } else if (klazz == IModuleGenerateFileSets2.class) {
            return klazz.cast(this);
         } else if (klazz == IOpaqueAddressMap.class) {
            return klazz.cast(this);
         } else {
            // The helper may supply an extension. A null from the helper falls through to the base
            // class.
            LiveModuleHelper helper = this.liveModuleClass.getHelper();
            if (helper != null) {
               T ext = helper.getModuleExtension(this, klazz);
               if (ext != null) {
                  return ext;
               }
            }

            return super.getExtension(klazz);
         }
      } else {
         // HDL generation, generation from IPTB, and simulation directory requests all share one
         // lazily made generator.
         return (T)this.getHdlGenerator();
      }
   }

   /**
    * Built on getExtension, so a request for the editor extension creates an editor object just to
    * test for it.
    */
   public boolean hasExtension(Class klazz) {
      return this.getExtension(klazz) != null;
   }

   public LiveModuleClass getLiveModuleClass() {
      return this.liveModuleClass;
   }

   /**
    * Returns the number of HDL analyses since the last call and resets it to zero.
    */
   public int getDebugAnalyzeCount() {
      int k = this.debugAnalyzeCount;
      this.debugAnalyzeCount = 0;
      return k;
   }

   public boolean instantiateInSystemModule() {
      return this.liveModuleClass.isInstantiateInSystemModule();
   }

   /**
    * Created on first use and then reused, so the HDL and PTF generation paths share one
    * generator.
    */
   public LiveModuleGenerateHdl getHdlGenerator() {
      if (this.hdlGenerator == null) {
         this.hdlGenerator = new LiveModuleGenerateHdl(this, this.liveModuleClass);
      }

      return this.hdlGenerator;
   }

   /**
    * Builds the property map given to generation scripts. The output directory is absolute with a
    * trailing slash, and an empty legacy simulation directory stays empty.
    */
   void setGenerationProperties(String outputName, File hdlDir, FileType language, String legacySimDir) {
      Map<LiveModuleScriptable.EGenerationProperty, String> gps = new EnumMap(LiveModuleScriptable.EGenerationProperty.class);
      String outputDir = null;
      outputDir = AltFile.getAbsolutePath(hdlDir);
      outputDir = AltFile.ensureTrailingSlash(outputDir);
      legacySimDir = Utilities.nonNull(legacySimDir);
      if (legacySimDir.length() > 0) {
         legacySimDir = AltFile.getAbsolutePath(legacySimDir);
         legacySimDir = AltFile.ensureDirectorySlash(legacySimDir);
      }

      gps.put(LiveModuleScriptable.EGenerationProperty.OUTPUT_NAME, outputName);
      gps.put(LiveModuleScriptable.EGenerationProperty.OUTPUT_DIRECTORY, outputDir);
      gps.put(LiveModuleScriptable.EGenerationProperty.HDL_LANGUAGE, language.toString().toLowerCase());
      gps.put(LiveModuleScriptable.EGenerationProperty._SIMULATION_DIRECTORY, legacySimDir);
      this.generationProps = gps;
   }

   /**
    * When a language override is set and the class is in DDR 9.1 exception mode, a copy of the map
    * is returned with the HDL language replaced. The stored map is left unchanged.
    */
   public Map<LiveModuleScriptable.EGenerationProperty, String> getGenerationProperties() {
      Map<LiveModuleScriptable.EGenerationProperty, String> result = this.generationProps;
      if (this.ddr91ExceptionModeGenerationLanguage != null && this.liveModuleClass.isDdr91ExceptionMode()) {
         result = new HashMap(result);
         result.put(LiveModuleScriptable.EGenerationProperty.HDL_LANGUAGE, this.ddr91ExceptionModeGenerationLanguage.toString().toLowerCase());
      }

      return result;
   }

   /**
    * A null family becomes UNKNOWN. Family-dependent callbacks must re-run, so both flags are set.
    */
   public void setDeviceFamily(IDeviceFamily df) {
      this.deviceFamily = df != null ? df.getDeviceFamily() : IDeviceFamily.EDeviceFamily.UNKNOWN;
      this.needValidate = true;
      this.needElaborate = true;
      this.fireChangeEvent("deviceFamily", (Object)null, df);
   }

   /**
    * Returns null when the family is unknown or not found, not an empty collection.
    */
   public Collection<IDeviceFamily.EDeviceFeature> getDeviceFamilyFeatures() {
      IDeviceFamily df = DeviceFamily.getDeviceFamily(this.getDeviceFamily());
      Collection<IDeviceFamily.EDeviceFeature> result = null;
      if (df != null && df.getDeviceFamily() != IDeviceFamily.EDeviceFamily.UNKNOWN) {
         result = df.getFeatures();
      }

      return result;
   }

   /**
    * A known family from system info takes precedence over the value last set on this instance.
    */
   public IDeviceFamily.EDeviceFamily getDeviceFamily() {
      String familyName = ElementUtils.findSystemInfoValueString(this, IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY);
      IDeviceFamily family = DeviceFamily.getDeviceFamily(familyName);
      if (family != null && family.getDeviceFamily() != IDeviceFamily.EDeviceFamily.UNKNOWN) {
         return family.getDeviceFamily();
      } else {
         return this.deviceFamily;
      }
   }

   public void setProjectName(String name) {
      this.quartusProjectName = name;
   }

   public void setProjectDirectory(File directory) {
      this.quartusProjectDirectory = AltFile.getAbsolutePath(directory);
   }

   public void setQuartusRootDir(File directory) {
      this.quartusRootDir = AltFile.getAbsolutePath(directory);
   }

   public String getQuartusProjectDirectory() {
      return this.quartusProjectDirectory;
   }

   public String getQuartusProjectName() {
      return this.quartusProjectName;
   }

   public String getQuartusRootDir() {
      return this.quartusRootDir;
   }

   /**
    * Builds display groups from the class's display items in order. Groups are created the first
    * time a name is used, and a GROUP item becomes a subgroup inside its named parent. Items with
    * a blank group name go into the unnamed top-level group.
    */
   private void makeParameterGroups() {
      this.paramGroups = new ParameterGroups();
      List<LiveModuleClass.DisplayItemInfo> displayItems = this.liveModuleClass.getDisplayItems();
      Map<String, ParameterGroups.ParameterGroup> map = new HashMap();
      Iterator it = displayItems.iterator();

      while(true) {
         while(it.hasNext()) {
            LiveModuleClass.DisplayItemInfo dii = (LiveModuleClass.DisplayItemInfo)it.next();
            String groupName = dii.getGroupName();
            // A null group name is treated as blank.
            if (groupName == null) {
               groupName = "";
            }

            Object rawItem = dii.getDisplayItem();
            ParameterGroups.ParameterGroup group = null;
            if (!"".equals(groupName)) {
               group = map.get(groupName);
            }

            // A GROUP item nests under its named parent, or at top level when it has none. It is
            // registered under its own name so later items naming it as their group land inside
            // it.
            if (dii.getKind() == LiveModuleScriptable.EDisplayItemKind.GROUP) {
               ParameterGroups.ParameterGroup parentGroup = group;
               if (group == null && !"".equals(groupName)) {
                  parentGroup = this.paramGroups.addOrGetGroup(groupName);
                  map.put(groupName, parentGroup);
               }

               ParameterGroups.ParameterGroup subGroup = new ParameterGroups.ParameterGroup(dii.getName(), dii.getDisplayName());
               if (dii.getHints() != null) {
                  subGroup.addHints(Arrays.asList(dii.getHints()));
               }

               if (parentGroup != null) {
                  parentGroup.addItem(subGroup);
               } else {
                  this.paramGroups.addGroup(subGroup);
               }

               map.put(subGroup.getName(), subGroup);
               group = parentGroup;
            } else {
               // The group's display name comes from the first item that creates it.
               if (group == null) {
                  group = this.paramGroups.addOrGetGroup(groupName);
                  group.setDisplayName(dii.getDisplayName());
                  map.put(groupName, group);
               }

               DisplayAction da;
               if (rawItem instanceof LiveModuleClass.DisplayActionItem) {
                  LiveModuleClass.DisplayActionItem dai = (LiveModuleClass.DisplayActionItem)rawItem;
                  da = new DisplayAction(dii.getName(), dii.getDisplayName(), dai.getCallback(), dai.getDescription(), dii.getHints());
                  group.addItem(da);
               } else if (rawItem instanceof IParameterGroups2.IDisplayItem) {
                  IParameterGroups2.IDisplayItem item = (IParameterGroups2.IDisplayItem)rawItem;
                  group.addItem(item);
                  if (rawItem instanceof ImageCreator) {
                     ImageCreator ic = (ImageCreator)rawItem;
                     ic.setDisplayHints(Arrays.asList(dii.getHints()));
                  }
               } else if (rawItem instanceof ParameterDescriptor) {
                  ParameterDescriptor<?> classPd = (ParameterDescriptor)rawItem;
                  String paramName = classPd.getName();
                  // The instance's cloned descriptor is shown instead of the class's, so edits go
                  // to this instance.
                  ParameterDescriptor<?> pd = this.getParameterDescriptor(paramName);
                  group.addParameter(pd);
               } else if (dii.getKind() == LiveModuleScriptable.EDisplayItemKind.TEXT) {
                  String string = (String)rawItem;
                  group.addText(dii.getName(), dii.getDisplayName(), string, Arrays.asList(dii.getHints()));
               }
            }
         }

         return;
      }
   }

   /**
    * Lists files for a QIP relative to its path: the script file, the top HDL file, and the SDC
    * and synthesis files. Entries are de-duplicated in order. In DDR 9.1 exception mode only
    * ".qip" entries remain. For composed modules, HDL files get a library tag.
    */
   public List<String> getFilenamesForQip(String qipFilePath) {
      boolean isComposed = this.liveModuleClass.getMode() == LiveModuleClass.EMode.COMPOSED;
      String libraryAppendage = "@lib_" + this.getName();
      List<String> result = new ArrayList();
      LiveModuleClass lmc = this.getLiveModuleClass();
      if (lmc != null) {
         String tclFile = lmc.getTclFilePath();
         if (AltFile.isExistingFile(tclFile)) {
            result.add(tclFile);
         }

         String topFile = lmc.getTopLevelHdlFile();
         if (AltFile.isExistingFile(topFile)) {
            result.add(topFile);
         }
      }

      List<LiveModuleClass.FileInfo> fis = this.getFiles();
      fis = LiveModuleUtils.findFiles(fis, LiveModuleClass.FileInfo.EFileUsage.SDC, LiveModuleClass.FileInfo.EFileUsage.SYNTHESIS);
      Iterator it = fis.iterator();

      while(it.hasNext()) {
         LiveModuleClass.FileInfo fi = (LiveModuleClass.FileInfo)it.next();
         String p = fi.getPath();
         result.add(p);
      }

      if (this.liveModuleClass.isDdr91ExceptionMode()) {
         List<String> filtered = new ArrayList();
         Iterator nameIt = result.iterator();

         while(nameIt.hasNext()) {
            String name = (String)nameIt.next();
            if (name.toLowerCase().endsWith(".qip")) {
               filtered.add(name);
            }
         }

         result = filtered;
      }

      Set<String> t = new LinkedHashSet();
      it = result.iterator();

      while(it.hasNext()) {
         String p = (String)it.next();
         p = AltFile.getRelativePath(qipFilePath, p);
         // For instance "sub0", "rtl/a.v" becomes "rtl/a.v@lib_sub0".
         if (isComposed && (p.endsWith(".v") || p.endsWith(".sv") || p.endsWith(".vhd"))) {
            p = p + libraryAppendage;
         }

         t.add(p);
      }

      result = new ArrayList();
      result.addAll(t);
      return result;
   }

   /**
    * Applies PTF HDL parameter values by case-insensitive name. Unknown names are reported as
    * errors and the rest are still applied. A missing section is ignored.
    */
   public void importPTF(AltNode moduleSection, IMessageLogger logger) {
      AltNode wsa = moduleSection.getChild("WIZARD_SCRIPT_ARGUMENTS");
      if (wsa != null) {
         AltNode params = wsa.getChild("hdl_parameters");
         if (params != null) {
            Iterator it = params.getChildren().iterator();

            while(it.hasNext()) {
               AltNode param = (AltNode)it.next();
               String name = param.getKey();
               String value = param.getValue();
               ParameterDescriptor<?> pd = this.getParameterDescriptorIgnoreCase(name);
               if (pd != null) {
                  this.setValueString(pd.getName(), value);
               } else {
                  MessageUtils.errorF(logger, this, EMessageID.Other, Msgs.NO_PARAMETER, new Object[]{"ptf upgrade", name});
               }
            }

         }
      }
   }

   /**
    * Returns the first descriptor whose name matches ignoring case, or null.
    */
   private ParameterDescriptor<?> getParameterDescriptorIgnoreCase(String name) {
      Iterator it = this.getParameterDescriptors().iterator();

      while(it.hasNext()) {
         IParameterDescriptor<?> pd = (IParameterDescriptor)it.next();
         if (pd.getName().equalsIgnoreCase(name)) {
            return this.getParameterDescriptor(pd.getName());
         }
      }

      return null;
   }

   /**
    * Returns class files in class order, each replaced by the instance file with the same path if
    * there is one, followed by instance-only files.
    */
   @BeanElementAnnotation.NotAParameter
   public List<LiveModuleClass.FileInfo> getFiles() {
      List<LiveModuleClass.FileInfo> result = new ArrayList();
      Iterator it = this.classFiles.iterator();

      LiveModuleClass.FileInfo ifi;
      while(it.hasNext()) {
         LiveModuleClass.FileInfo fi = (LiveModuleClass.FileInfo)it.next();
         ifi = LiveModuleUtils.findFile(this.instanceFiles, fi.getPath());
         if (ifi != null) {
            result.add(ifi);
         } else {
            result.add(fi);
         }
      }

      it = this.instanceFiles.iterator();

      while(it.hasNext()) {
         ifi = (LiveModuleClass.FileInfo)it.next();
         LiveModuleClass.FileInfo already = LiveModuleUtils.findFile(result, ifi.getPath());
         if (already == null) {
            result.add(ifi);
         }
      }

      return result;
   }

   /**
    * Replaces the instance overrides with a copy of the list and fires a files change. The class
    * files stay as they are.
    */
   @BeanElementAnnotation.NotAParameter
   public void setFiles(List<LiveModuleClass.FileInfo> files) {
      this.instanceFiles = new ArrayList(files);
      this.fireChangeEvent(LiveModuleClass.Change.files);
   }

   /**
    * A fixed HDL name exists only for STATIC and GENERATED modules. Other modes get null.
    */
   public String getFixedHdlName() {
      if (this.liveModuleClass.getMode() != LiveModuleClass.EMode.STATIC && this.liveModuleClass.getMode() != LiveModuleClass.EMode.GENERATED) {
         return null;
      } else {
         return this.liveModuleClass.getTopLevelHdlModule();
      }
   }

   /**
    * Maps each terminated port to its tie-off value. Explicit terminations come first. Then every
    * port of a disabled interface not already listed gets zero, or all ones for roles its point
    * type marks as inverted.
    */
   public Map<IPort, BigInteger> getTerminatedValues() {
      this.elaborate();
      LiveModulePointsAndPorts po = this.pap;
      Map<IPort, BigInteger> result = new LinkedHashMap();
      Iterator it = po.getPorts().iterator();

      while(it.hasNext()) {
         IPort port = (IPort)it.next();
         String name = port.getName();
         boolean isTerminated = po.getPortTermination(name);
         if (isTerminated) {
            BigInteger value = po.getPortTerminationValue(name);
            result.put(port, value);
         }
      }

      it = this.pap.getConnectionPoints().iterator();

      while(it.hasNext()) {
         IMutableConnectionPoint cp = (IMutableConnectionPoint)it.next();
         String cpName = cp.getName();
         LiveModuleUtils.ConnectionPointExtras extras = this.pap.getConnPointExtras(cpName);
         if (!extras.isEnabled()) {
            // ports of a disabled interface are tied to their inactive value
            Set<String> negatedRoles = this.getNegatedRoles(cp);
            List<IPort> ports = this.pap.getInterfacePorts(cpName);
            Iterator portIt = ports.iterator();

            while(portIt.hasNext()) {
               IPort port = (IPort)portIt.next();
               if (!result.containsKey(port)) {
                  BigInteger value = BigInteger.ZERO;
                  if (negatedRoles.contains(port.getRole().toLowerCase())) {
                     // All ones for the port's width: width 4 gives (1 << 4) - 1 = 15.
                     value = BigInteger.ONE.shiftLeft(port.getWidth()).subtract(BigInteger.ONE);
                  }

                  result.put(port, value);
               }
            }
         }
      }

      return result;
   }

   /**
    * Collects lower-cased inverted role names from the point type's role descriptors. The set is
    * empty when there is no extension or no descriptors.
    */
   private Set<String> getNegatedRoles(IConnectionPoint cp) {
      IElementClass<?> ec = cp.getElementClass();
      IGetPortRoleDescriptors portRoleExt = ec.getExtension(IGetPortRoleDescriptors.class);
      if (portRoleExt == null) {
         return Collections.emptySet();
      } else {
         List<IPortRoleDescriptor> descs = portRoleExt.getPortRoleDescriptors();
         if (descs != null && !descs.isEmpty()) {
            Set<String> negatedRoles = new HashSet();
            Iterator it = descs.iterator();

            while(it.hasNext()) {
               IPortRoleDescriptor descriptor = (IPortRoleDescriptor)it.next();
               String roleInverted = descriptor.getRoleInverted();
               if (roleInverted != null) {
                  negatedRoles.add(roleInverted.toLowerCase());
               }
            }

            return negatedRoles;
         } else {
            return Collections.emptySet();
         }
      }
   }

   /**
    * Terminated ports appear in the PTF for every mode except STATIC.
    */
   public boolean areTerminatedPortsPresentInPtf() {
      return this.liveModuleClass.getMode() != LiveModuleClass.EMode.STATIC;
   }

   /**
    * Returns null unless composed. The result of getConnectionPoints is discarded and only its
    * side effects matter before the ensemble is read.
    */
   public Collection<IModule> getModules() {
      if (this.liveModuleClass.getMode() != LiveModuleClass.EMode.COMPOSED) {
         return null;
      } else {
         this.getConnectionPoints();
         return this.getComposedEnsemble(false).getModules();
      }
   }

   public Collection<IConnection> getConnections() {
      if (this.liveModuleClass.getMode() != LiveModuleClass.EMode.COMPOSED) {
         return null;
      } else {
         this.getConnectionPoints();
         return this.getComposedEnsemble(false).getConnections();
      }
   }

   /**
    * Maps each internal point to this module's public point with the border's name. A border with
    * no public point of that name maps to null.
    */
   public Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap() {
      if (this.liveModuleClass.getMode() != LiveModuleClass.EMode.COMPOSED) {
         return null;
      } else {
         this.getConnectionPoints();
         Map<IConnectionPoint, IConnectionPoint> ensembleBorderConnectionPointMap = this.getComposedEnsemble(false).getBorderConnectionPointMap();
         Map<String, IConnectionPoint> publicPoints = new LinkedHashMap();
         Iterator it = this.getConnectionPoints().iterator();

         while(it.hasNext()) {
            IConnectionPoint publicPoint = (IConnectionPoint)it.next();
            publicPoints.put(publicPoint.getName(), publicPoint);
         }

         Map<IConnectionPoint, IConnectionPoint> result = new LinkedHashMap();
         Set<Map.Entry<IConnectionPoint, IConnectionPoint>> entrySet = ensembleBorderConnectionPointMap.entrySet();
         it = entrySet.iterator();

         while(it.hasNext()) {
            Map.Entry<IConnectionPoint, IConnectionPoint> entry = (Map.Entry)it.next();
            IConnectionPoint borderPoint = entry.getValue();
            IConnectionPoint internalPoint = entry.getKey();
            String borderPointName = borderPoint.getName();
            IConnectionPoint publicBorderPoint = publicPoints.get(borderPointName);
            result.put(internalPoint, publicBorderPoint);
         }

         return result;
      }
   }

   /**
    * Returns the current ensemble, creating an empty one only when asked and none exists.
    */
   public Ensemble getComposedEnsemble(boolean create) {
      if (this.composedEnsemble == null && create) {
         this.composedEnsemble = Ensemble.create();
      }

      return this.composedEnsemble;
   }

   /**
    * The result of getConnectionPoints is discarded before the field is read. Null means no direct
    * paths.
    */
   public Collection<Collection<String>> getDirectPaths() {
      this.getConnectionPoints();
      return this.directpaths;
   }

   public Map<String, BigInteger> getDirectConstants() {
      this.getConnectionPoints();
      return this.directConstants;
   }

   /**
    * True when elaboration produced either direct paths or constant drivers.
    */
   boolean isOptimisableToDirectPathsOrConstants() {
      this.getConnectionPoints();
      return this.directpaths != null || this.directConstants != null;
   }

   /**
    * In variation mode with exactly one child module, returns the child's filesets so its output
    * can be used directly. Returns null if the child has a fixed HDL name, has any HDL parameter,
    * or offers no filesets.
    */
   List<IModuleGenerateFileSets.IFileSet> tryToOptimiseToChildFilesets() {
      if (!this.liveModuleClass.isVariationMode()) {
         return null;
      } else {
         this.getConnectionPoints();
         if (this.composedEnsemble == null) {
            return null;
         } else {
            List<IModule> children = this.composedEnsemble.getElements(IModule.class);
            if (children != null && children.size() == 1) {
               IModule instance = children.get(0);
               IGetFixedHdlName fixedNameExt = instance.getExtension(IGetFixedHdlName.class);
               String fixedName = fixedNameExt != null ? fixedNameExt.getFixedHdlName() : null;
               if (AltString.isNotBlank(fixedName)) {
                  return null;
               } else {
                  Collection<IParameterDescriptor> params = instance.getParameterDescriptors();
                  Iterator it = Utilities.nonNull(params).iterator();

                  while(it.hasNext()) {
                     IParameterDescriptor<?> param = (IParameterDescriptor)it.next();
                     IParameterHDLPresence ext = param.getExtension(IParameterHDLPresence.class);
                     boolean hdlParam = ext != null && ext.isExistsOnChildHdl();
                     if (hdlParam) {
                        return null;
                     }
                  }

                  IModuleGenerateFileSets filesetsExt = instance.getExtension(IModuleGenerateFileSets.class);
                  if (filesetsExt == null) {
                     return null;
                  } else {
                     return filesetsExt.getAvailableFilesets();
                  }
               }
            } else {
               return null;
            }
         }
      }
   }

   /**
    * Sends the cached messages to the logger, keeping those at or above minLevel's severity. A
    * null level sends all of them, and a null logger or list does nothing.
    */
   private static void sendToLogger(IMessageLogger logger, List<IMessage> messages, EMessageLevel minLevel) {
      if (logger != null && messages != null) {
         Iterator it = messages.iterator();

         while(it.hasNext()) {
            IMessage message = (IMessage)it.next();
            if (minLevel == null || message.getLevel().getSeverity() >= minLevel.getSeverity()) {
               logger.receiveMessage(message);
            }
         }

      }
   }

   public String toString() {
      StringBuilder result = new StringBuilder();
      result.append(String.format("LiveModule %s %s\n", this.liveModuleClass.getName(), Version.toString(this.liveModuleClass.getVersion())));
      result.append(String.format("  file = \"%s\"\n", this.liveModuleClass.getTclFile()));
      return result.toString();
   }

   /**
    * A parameter-editor button that runs the class ACTION callback, naming its script procedure. A
    * blank display name falls back to the item name.
    */
   private class DisplayAction implements IParameterGroups2.IDisplayAction {
      private String displayName;
      private String callback;
      private String description;
      private List<String> hints;
      private String name;

      public DisplayAction(String name, String displayName, String callback, String description, String[] hints) {
         this.name = name;
         this.displayName = AltString.aintBlank(displayName) ? displayName : name;
         this.callback = callback;
         this.description = description;
         this.hints = Arrays.asList(hints);
      }

      /**
       * A new Swing action is built on each call. It runs the callback with no logger, so the
       * callback's messages are not sent anywhere.
       */
      public Action getAction() {
         AbstractAction action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
               IMessageLogger logger = null;
               LiveModule.this.runTimedCallback(LiveModuleClass.ECallback.ACTION, logger, DisplayAction.this.callback);
            }
         };
         action.putValue("Name", this.displayName);
         return action;
      }

      public String getName() {
         return this.name;
      }

      public String getDisplayName() {
         return this.displayName;
      }

      public List<String> getDisplayHints() {
         return this.hints;
      }

      public String getDescription() {
         return this.description;
      }
   }

   /**
    * Wraps each class fileset in a generator. The generator prepares per-generation state, calls
    * the fileset's script callback with the output name, closes the streams the callback opened,
    * copies in the temp files it registered, and tears everything down.
    */
   public List<IModuleGenerateFileSets2.IFileSet2> getFileSets() {
      List<IModuleGenerateFileSets2.IFileSet2> result = new ArrayList();
      List<LiveModuleClass.LmcFileSet> lmcSets = this.liveModuleClass.getFileSets();
      if (lmcSets != null) {
         Iterator it = lmcSets.iterator();

         while(it.hasNext()) {
            LiveModuleClass.LmcFileSet set = (LiveModuleClass.LmcFileSet)it.next();
            FileSetUtils.FileSet2 fs2 = FileSetUtils.FileSet2.create();
            fs2.setName(set.name);
            fs2.setKind(set.kind);
            fs2.setDisplayName(set.displayName);
            fs2.setFixedName(set.fixedName);
            fs2.setUsesHdlParams(true);
            final String callback = set.callback;
            fs2.setGenerator2(new FileSetUtils.IGenerator2() {
               public void generate(String outputName, IMessageLogger logger, IModuleGenerateFileSets2.IGenerateCallbacks2 callbacks) {
                  // Locks the module for the whole run, because the currentFileSet fields are
                  // shared instance state.
                  synchronized(LiveModule.this) {
                     LiveModule.this.generationSetup(callbacks);
                     // The callback receives the output name as its argument. For procedure "gen"
                     // and output "top", the code run is "gen top".
                     String callbackCode = callback + " " + outputName;
                     LiveModule.this.liveModuleClass.runCallback(LiveModule.this, callbackCode, LiveModuleScriptable.EContext.GENERATE2, logger);
                     // Streams opened by addFileSetFile are closed before temp files are copied,
                     // and close failures are only printed.
                     Iterator streamIt = LiveModule.this.currentFileSetStreams.values().iterator();

                     OutputStream os;
                     while(streamIt.hasNext()) {
                        os = (OutputStream)streamIt.next();

                        try {
                           os.close();
                        } catch (IOException ex) {
                           ex.printStackTrace();
                        }
                     }

                     // copy the temp files written by the callback into the fileset
                     Iterator tempIt = LiveModule.this.currentFileSetTempFiles.entrySet().iterator();

                     while(tempIt.hasNext()) {
                        Map.Entry<String, String> e = (Map.Entry)tempIt.next();
                        String resultFile = e.getKey();
                        String tempFile = e.getValue();
                        IModuleGenerateFileSets2.EFileKind kind = LiveModule.this.currentFileSetTempKinds.get(resultFile);
                        List<IModuleGenerateFileSets2.EFileAttribute> attrs = LiveModule.this.currentFileSetTempAttrs.get(resultFile);
                        byte[] contents = AltFile.readFileBytes(tempFile);
                        // Temp files that are empty or unreadable are skipped, so they never
                        // become fileset outputs.
                        if (contents != null && contents.length != 0) {
                           os = callbacks.getOutputStream(resultFile, kind, attrs);

                           try {
                              os.write(contents);
                           } catch (IOException ex) {
                              MessageUtils.errorF(logger, LiveModule.this, EMessageID.GenerationRelated, Msgs.EXCEPTION_DURING_GENERATION, new Object[]{ex.getMessage()});
                           }

                           try {
                              os.close();
                           } catch (IOException ignored) {
                           }
                        }
                     }

                     LiveModule.this.generationTeardown();
                  }
               }
            });
            result.add(fs2);
         }
      }

      return result;
   }

   /**
    * Drops all generation state. The temp directory is deleted unless the keep-temp-files
    * environment flag is true.
    */
   protected void generationTeardown() {
      this.currentFileSetStreams = null;
      this.currentFileSetTempFiles = null;
      this.currentFileSetTempKinds = null;
      this.currentFileSetTempAttrs = null;
      this.currentFileSetCallBacks = null;
      if (this.currentFileSetTempDir != null) {
         boolean keep = AltString.stringToBoolean(AltSystem.getenv("ALTERA_HW_TCL_KEEP_TEMP_FILES"));
         if (!keep) {
            AltFile.deleteDirectory(this.currentFileSetTempDir);
         }

         this.currentFileSetTempDir = null;
      }

   }

   /**
    * Must run before any addFileSetFile or addFileSetTempFile call. It opens a fresh temp
    * directory named after the instance.
    */
   protected void generationSetup(IModuleGenerateFileSets2.IGenerateCallbacks2 callbacks) {
      this.currentFileSetCallBacks = callbacks;
      this.currentFileSetStreams = new HashMap();
      this.currentFileSetTempFiles = new HashMap();
      this.currentFileSetTempKinds = new HashMap();
      this.currentFileSetTempAttrs = new HashMap();
      this.currentFileSetTempDir = AltFile.createTempDir(this.getName() + "_gen");
   }

   /**
    * Writes contents to the fileset output for a path. Calls outside a generation, or with a blank
    * path, are ignored. One stream per normalised path is reused, so repeated calls append. Write
    * errors are ignored.
    */
   public void addFileSetFile(String filePath, IModuleGenerateFileSets2.EFileKind kind, byte[] sourceFileContents, List<IModuleGenerateFileSets2.EFileAttribute> attrs) {
      IModuleGenerateFileSets2.IGenerateCallbacks2 cb2 = this.currentFileSetCallBacks;
      if (cb2 != null && !AltString.isBlank(filePath)) {
         // Runs of dots followed by slashes become one "/", and a leading "/" is then dropped. For
         // example, "..\sub/a.v" becomes "sub/a.v".
         filePath = filePath.replaceAll("\\.*[/\\\\]+", "/");
         if (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
         }

         OutputStream os = this.currentFileSetStreams.get(filePath);
         if (os == null) {
            os = cb2.getOutputStream(filePath, kind, attrs);
            this.currentFileSetStreams.put(filePath, os);
         }

         if (sourceFileContents != null) {
            try {
               os.write(sourceFileContents);
            } catch (IOException e) {
            }
         }

      }
   }

   /**
    * Returns a path inside the temp directory, made by plain concatenation, so the partial path
    * needs its own leading separator. A non-blank filePath is registered so the file is copied
    * into the fileset after the callback.
    */
   public String addFileSetTempFile(String filePath, String tempFilePartialPath) {
      String tempFileFullPath = this.currentFileSetTempDir + tempFilePartialPath;
      if (AltString.aintBlank(filePath)) {
         this.currentFileSetTempFiles.put(filePath, tempFileFullPath);
      }

      return tempFileFullPath;
   }

   /**
    * HDL language override returned by getGenerationProperties while the class is in DDR 9.1
    * exception mode. Null means no override.
    */
   private IModuleGenerateHDL.HDLLanguage ddr91ExceptionModeGenerationLanguage = null;

   public void ___setDdr91ExceptionModeGenerationLanguage___(IModuleGenerateHDL.HDLLanguage ddr91ExceptionModeGenerationLanguage) {
      this.ddr91ExceptionModeGenerationLanguage = ddr91ExceptionModeGenerationLanguage;
   }

   public boolean isOpaque() {
      return this.liveModuleClass.isOpaqueAddressMap();
   }

   static {
      // Only addition, subtraction, multiplication, division and LOOKUP may appear in width
      // expressions.
      allowedOps = Collections.unmodifiableSet(EnumSet.of(OPERATOR.ADD, OPERATOR.MINUS, OPERATOR.MULTIPLY, OPERATOR.DIVIDE, OPERATOR.LOOKUP));
   }

   /**
    * Resolves width-expression symbols to parameter values, ignoring case, and caches integer
    * values per table. A parameter that is missing or not an integer resolves to null, so contains
    * reports it as absent.
    */
   private class LiveModuleSymbolTable implements IMiniEval2SymbolTable {
      final Map<String, MiniEvalValue> values;

      private LiveModuleSymbolTable() {
         this.values = new HashMap();
      }

      public boolean contains(String name) {
         return this.get(name) != null;
      }

      public MiniEvalValue get(String name) {
         // Names are lower-cased before the cache lookup, so "WIDTH" and "width" share one entry.
         name = name.toLowerCase();
         MiniEvalValue value = this.values.get(name);
         if (value == null) {
            ParameterDescriptor<?> pd = LiveModule.this.getParameterDescriptorIgnoreCase(name);
            if (pd == null) {
               return null;
            }

            String stringValue = LiveModule.this.getValueString(pd.getName());
            // Only values that parse as integers are cached and returned. Other values give null.
            if (AltString.stringIsInt(stringValue)) {
               value = MiniEvalValue.createValue(stringValue);
               this.values.put(name, value);
            }
         }

         return value;
      }
   }
}

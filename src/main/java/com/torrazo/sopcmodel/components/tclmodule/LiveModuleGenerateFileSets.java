/*
 * Works out which HDL filesets a live module can offer and writes each one's files through the
 * generation link. getAvailableFilesets picks an effective mode and returns either AutoFileSet
 * objects (export or composed) or HdlFileSet objects (static or generated, optionally via simgen).
 * Their generate methods call back into generateAutoSet or generateHdlSet on this instance, and
 * those methods share the lm and lmc fields. The HDL path runs a generation callback into a temp
 * directory, finds or wraps the top-level file, can run simgen, then streams the chosen files
 * through sendAppropriateFiles. The composed path transforms a cloned system and writes the HDL
 * with EntityHDLWriter.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks.FileCategory;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.hdlcomponent.FilteringMessageLogger;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlcomponent.QuartusMapSimulationModelGenerator;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.hdlwriter.WrapperGenerator;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.ECallback;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EMode;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPackageVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.LmcFileSet;
import com.torrazo.sopcmodel.ensemble.DeviceFamily;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.transforms.avalon.AvalonTransform;
import com.torrazo.sopcmodel.transforms.reset.ResetUpgradeTransform;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltTempDir;
import com.torrazo.utilities.Utilities;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Built per module by the package-private constructor. Every fileset it hands out reads and
 * updates the same module and module-class pair.
 */
public class LiveModuleGenerateFileSets implements IModuleGenerateFileSets {

  /**
   * The module being generated. setFiles and setGenerationProperties change it during generation,
   * so one fileset's generation leaves state that the next one sees.
   */
  private LiveModule lm;
  /**
   * Class-level description of the module: its mode, callbacks, declared files, analyser settings
   * and file sets.
   */
  private LiveModuleClass lmc;

  LiveModuleGenerateFileSets(LiveModule liveModule, LiveModuleClass liveModuleClass) {
    lm = liveModule;
    lmc = liveModuleClass;
  }

  /**
   * Both simulation purposes. getAvailableFilesets walks them to add a simgen fileset for any
   * simulation language that has no real fileset.
   */
  private static EFilesetPurpose[] allSimPurposes = new EFilesetPurpose[] { EFilesetPurpose.SIM_VERILOG,
      EFilesetPurpose.SIM_VHDL };

  /**
   * Languages found among the module's static HDL files.
   * <UL>
   * <LI>NONE: no VHDL or Verilog files, or (for simulation) any of the files is encrypted</LI>
   * <LI>VHDL: only VHDL files</LI>
   * <LI>VERILOG: only Verilog or SystemVerilog files</LI>
   * <LI>MIXED: both VHDL and Verilog files</LI>
   * </UL>
   */
  private enum StaticMode {
    NONE, VHDL, VERILOG, MIXED
  }

  /**
   * Returns the appropriate fileset(s) based on the LMC file types, mode, and model declarations
   * 
   * @return a list of filesets.
   */
  public List<IFileSet> getAvailableFilesets() {
    // Starts from the declared mode, which may be narrowed to EXPORT below.
    EMode mode = lmc.getMode();
    List<LmcFileSet> lmcFileSets = lmc.getFileSets();
    // True only for a non-null, non-empty list. In EXPORT mode this stops any AutoFileSet being
    // added, so the returned list is empty.
    boolean anyFileSet2s = (lmcFileSets != null && lmcFileSets.size() > 0);
    // Only STATIC and GENERATED modules can be narrowed. A COMPOSED module keeps its mode.
    if ((mode == EMode.STATIC) || (mode == EMode.GENERATED)) {
      // we might be able refine our idea of mode, i.e. if everything is trivial rewires.
      if (lm.isOptimisableToDirectPathsOrConstants())
        mode = EMode.EXPORT;
    }
    List<IFileSet> filesets = new ArrayList<IFileSet>();
    if (mode == EMode.COMPOSED) {
      // A null result means the child filesets can't be used, so the auto filesets below are built
      // instead.
      List<IFileSet> childFilesets = lm.tryToOptimiseToChildFilesets();
      if (childFilesets != null) {
        filesets.addAll(childFilesets);
      } else {
        // Fall-back to existing method
        filesets.add(new AutoFileSet(mode, EFilesetPurpose.SYNTH_VERILOG, EFilesetPurpose.SIM_VERILOG));
        filesets.add(new AutoFileSet(mode, EFilesetPurpose.SYNTH_VHDL, EFilesetPurpose.SIM_VHDL));
      }
    } else if (mode == EMode.EXPORT) {
      // If we have a fileset2 then that is our Auto one. There
      // is no need to manufacture a new one.
      if (!anyFileSet2s) {
        filesets.add(new AutoFileSet(mode, EFilesetPurpose.SYNTH_VERILOG, EFilesetPurpose.SIM_VERILOG));
        filesets.add(new AutoFileSet(mode, EFilesetPurpose.SYNTH_VHDL, EFilesetPurpose.SIM_VHDL));
      }
    } else {
      // Static chips. We have to present some of this as "simgen"
      // The other, if present, is real.
      Set<EFilesetPurpose> exist = EnumSet.noneOf(EFilesetPurpose.class);
      // add synthesis fileset
      List<EFilesetPurpose> synthPurposes = getSynthPurposes();
      for (EFilesetPurpose purpose : synthPurposes) {
        // Synthesis sets never use simgen. Their files come from the generation callback or from
        // the declared files.
        filesets.add(new HdlFileSet(purpose, false));
      }
      // add some but maybe not all simulation filesets
      List<EFilesetPurpose> simPurposes = getSimPurposes();
      for (EFilesetPurpose purpose : simPurposes) {
        filesets.add(new HdlFileSet(purpose, false));
        exist.add(purpose);
      }
      // now add simgens for missing simulation filesets
      for (EFilesetPurpose purpose : allSimPurposes) {
        // For example, a static module with only Verilog simulation files gets SIM_VERILOG above.
        // SIM_VHDL is then added here as a simgen set only if lmc reports a VHDL simulation model.
        if (!exist.contains(purpose) && isSimulationModelIn(purpose))
          filesets.add(new HdlFileSet(purpose, true));
      }
    }
    // Callers get a read-only view, so the fileset choice can't be edited after it is made.
    return Collections.unmodifiableList(filesets);
  }

  /**
   * Maps a simulation purpose to the matching lmc flag. Any other purpose gives false.
   */
  private boolean isSimulationModelIn(EFilesetPurpose purpose) {
    switch (purpose) {
    case SIM_VHDL:
      return lmc.isSimulationModelInVhdl();
    case SIM_VERILOG:
      return lmc.isSimulationModelInVerilog();
    default:
      return false;
    }
  }

  /**
   * Get the synthesis filesets that are valid for static or generated modules
   */
  private List<EFilesetPurpose> getSynthPurposes() {
    StaticMode sm = null;
    // A GENERATION callback can emit either language, so both synthesis filesets are offered
    // whatever files are declared.
    if (lmc.hasCallback(ECallback.GENERATION))
      sm = StaticMode.MIXED; // meaning VHDL and Verilog
    if (sm == null)
      sm = getStaticMode(false);
    switch (sm) {
    case VHDL:
      return Collections.singletonList(EFilesetPurpose.SYNTH_VHDL);
    case VERILOG:
      return Collections.singletonList(EFilesetPurpose.SYNTH_VERILOG);
    case MIXED:
      return Arrays.asList(EFilesetPurpose.SYNTH_VERILOG, EFilesetPurpose.SYNTH_VHDL);
    default:
      return Collections.emptyList();
    }
  }

  /**
   * Get the generated or user-supplied simulation filesets that are valid for static or generated modules
   */
  private List<EFilesetPurpose> getSimPurposes() {
    // Once any generation callback exists, only the language-specific simulation callbacks count.
    // A module with only GENERATION gets no purposes here and relies on the simgen loop in
    // getAvailableFilesets.
    boolean anyGen = lmc.hasGenerationCallbacks();
    boolean vhdlGen = lmc.hasCallback(ECallback.GENERATE_VHDL_SIMULATION);
    boolean verilogGen = lmc.hasCallback(ECallback.GENERATE_VERILOG_SIMULATION);
    if (anyGen) {
      List<EFilesetPurpose> purposes = new ArrayList<EFilesetPurpose>(2);
      if (vhdlGen)
        purposes.add(EFilesetPurpose.SIM_VHDL);
      if (verilogGen)
        purposes.add(EFilesetPurpose.SIM_VERILOG);
      return purposes;
    }
    // Unlike synthesis, MIXED falls to the default branch, so mixed-language or encrypted
    // simulation files give no real simulation fileset.
    StaticMode sm = getStaticMode(true);
    switch (sm) {
    case VHDL:
      return Collections.singletonList(EFilesetPurpose.SIM_VHDL);
    case VERILOG:
      return Collections.singletonList(EFilesetPurpose.SIM_VERILOG);
    default:
      return Collections.emptyList();
    }
  }

  private StaticMode getStaticMode(boolean forSim) {
    List<FileInfo> allFiles = lmc.getFilesIncludingTopLevelFile();
    FileInfo.EFileUsage usage = forSim ? FileInfo.EFileUsage.SIMULATION : FileInfo.EFileUsage.SYNTHESIS;
    // Keeps only the files tagged for the requested usage, including the top-level file.
    List<FileInfo> files = LiveModuleUtils.findFiles(allFiles, usage);
    boolean hasVhdl = false, hasVerilog = false;
    for (FileInfo info : files) {
      // Other types from getFileType, such as MIF or OTHER, match no case and don't change either
      // flag.
      switch (getFileType(info.getPath())) {
      case VHDL:
      case VHDL_ENCRYPT:
        hasVhdl = true;
        break;
      case VERILOG:
      case VERILOG_ENCRYPT:
      case SYSTEM_VERILOG:
      case SYSTEM_VERILOG_ENCRYPT:
        hasVerilog = true;
        break;
      }
    }
    if (!hasVhdl && !hasVerilog)
      return StaticMode.NONE;
    // Here for VHDL or Verilog.
    if (forSim) {
      // for simulation, an encrypted file means we cannot simulate.
      for (FileInfo info : files)
        if (fileIsEncrypted(info.getPath()))
          return StaticMode.NONE;
    }
    // For example, hasVhdl true and hasVerilog false gives VHDL, and both true gives MIXED.
    return !hasVhdl ? StaticMode.VERILOG : !hasVerilog ? StaticMode.VHDL : StaticMode.MIXED;
  }

  /**
   * Fileset of HDL files for one purpose, optionally producing the simulation model with simgen.
   */
  class HdlFileSet implements IFileSet {
    /**
     * The purpose this set serves. It decides simulation versus synthesis and VHDL versus Verilog
     * in generateHdlSet.
     */
    private final EFilesetPurpose purpose;
    /**
     * When true, the simulation model is built by simgen from the synthesis output.
     */
    private final boolean useSimgen;

    public HdlFileSet(EFilesetPurpose purpose, boolean useSimgen) {
      this.purpose = purpose;
      this.useSimgen = useSimgen;
    }

    public String getDisplayName() {
      // A null display name is returned here.
      return null;
    }

    public Collection<EFilesetPurpose> getPurpose() {
      return Collections.singletonList(purpose);
    }

    public void generate(String outputName, IMessageLogger logger, IGenerateCallbacks link) {
      // A fresh "sopcgen" temp directory is made per call and deleted once generateHdlSet returns
      // normally. Everything sent must already have been copied through the link by then.
      AltTempDir tmpDir = new AltTempDir("sopcgen");
      generateHdlSet(outputName, tmpDir, logger, link, purpose, useSimgen);
      tmpDir.delete();
    }

    @Override
    public String toString() {
      // For example, "fileset SIM_VHDL(simgen)" for a simgen set, or "fileset SYNTH_VERILOG"
      // otherwise.
      return String.format("fileset %s%s", purpose.toString(), useSimgen ? "(simgen)" : "");
    }
  }

  /**
   * This class keeps track of the mode so that different processing can occur at generate time.
   */
  class AutoFileSet implements IFileSet {

    /**
     * Chooses between generateExportSet and generateComposedSet at generate time.
     */
    private final EMode mode;
    /**
     * Usually a synthesis purpose followed by its simulation partner. Only index 0 is used for
     * generation and naming.
     */
    private final EFilesetPurpose[] purposes;

    public AutoFileSet(EMode mode, EFilesetPurpose... purposes) {
      this.mode = mode;
      this.purposes = purposes;
    }

    /**
     * Gives the module only for COMPOSED sets. Export sets return null.
     */
    LiveModule getGeneratedModule() {
      if (mode != EMode.COMPOSED)
        return null;
      return lm;
    }

    public String getDisplayName() {
      return null;
    }

    public Collection<EFilesetPurpose> getPurpose() {
      // Reports every purpose, for example SYNTH_VERILOG and SIM_VERILOG, although only the first
      // is generated.
      return Arrays.asList(purposes);
    }

    public void generate(String outputName, IMessageLogger logger, IGenerateCallbacks link) {
      // The simulation purpose shares this one output, so only purposes[0] is passed on.
      generateAutoSet(outputName, logger, link, mode, purposes[0]);
    }

    @Override
    public String toString() {
      // EXPORT, the only other mode this class builds, is labelled "direct".
      String why = mode == EMode.COMPOSED ? "composed" : "direct";
      return String.format("fileset %s (%s)", purposes[0].toString(), why);
    }
  }

  /**
   * Generates a synthesis or simulation fileset in Verilog or VHDL. The matching generation callback is run when
   * present; when useSimgen is set, the simulation model is produced by simgen from the synthesis model.
   * 
   * @param outputName
   * @param tmpDir
   * @param link
   */
  void generateHdlSet(String outputName, AltTempDir tmpDir, IMessageLogger logger, IGenerateCallbacks link,
      EFilesetPurpose purpose, boolean useSimgen) {
    // For example, SIM_VHDL makes both flags true, and SYNTH_VERILOG makes both false.
    boolean forSim = (purpose == EFilesetPurpose.SIM_VERILOG) || (purpose == EFilesetPurpose.SIM_VHDL);
    boolean inVhdl = (purpose == EFilesetPurpose.SYNTH_VHDL) || (purpose == EFilesetPurpose.SIM_VHDL);

    File hdlDir = null;
    // false once a generation callback has supplied the top-level file itself
    boolean needWrapper = true;
    // Start with the non-obvious case of a regular generation callback, but
    // for simulation, where it is supposed to generate different synthesis and simulation
    // models. Here it isn't, and we must use the synthesis model and our own
    // simgen functionality.
    ECallback which;
    // Synthesis and simgen requests use GENERATION. A plain simulation request uses the language
    // callback, so SIM_VERILOG without simgen uses GENERATE_VERILOG_SIMULATION.
    if (!forSim || useSimgen)
      which = ECallback.GENERATION;
    else
      which = inVhdl ? ECallback.GENERATE_VHDL_SIMULATION : ECallback.GENERATE_VERILOG_SIMULATION;
    String generationOutputName = outputName;
    // In the case of a simulation model request whose callback is the main
    // generation callback, and we are asked to useSimgen, then we must request
    // the generated HDL under a temporary name (of <output_name>_inst.*) and
    // then run simgen on that, and then post-process the generated HDL.
    boolean genNeedsWrapperForSimgen = needsSimgenWrapperFixup(which, forSim, useSimgen);
    // For example, outputName "foo" makes the callback produce "foo_inst", and a wrapper named
    // "foo" is written around it further down.
    if (genNeedsWrapperForSimgen)
      generationOutputName = outputName + "_inst";
    // The labelled block lets a successful generation leave at once through break generated, with
    // needWrapper set to false.
    generated: {
      if (lmc.hasCallback(which)) {
        // The class-object lock serialises this block across all instances, so only one generation
        // callback runs at a time.
        synchronized (LiveModuleGenerateFileSets.class) {
          // Generate directly into temp dir
          hdlDir = tmpDir.getCleanDir();
          if (null != hdlDir) {
            // Set properties
            lm.setFiles(Collections.emptyList());
            FileType language = inVhdl ? FileType.VHDL : FileType.VERILOG;
            // Only simulation requests get the legacy directory, which is set to the same temp
            // directory.
            String legacySimDir = forSim ? hdlDir.getPath() : null;
            lm.setGenerationProperties(generationOutputName, hdlDir, language, legacySimDir);
            // Do generation based on module
            boolean didGeneration = lmc.generateMe(lm, which, logger);
            if (didGeneration) {
              // the generated output provides the top-level file
              needWrapper = false;
              break generated;
            }
          } else {
            MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.CANT_CREATE_TMP_DIR);
            return;
          }
        }
      }
    }
    // Possibilities
    // - simgen currently "on" but requires a top-level wrapper
    // - simgen "off" but requires a top-level wrapper
    // - simgen "on", has the required wrapper
    // - simgen "off", has the required wrapper
    //
    // So we can simplify this as "simgen" and/or "wrapper"
    //
    // get user's usage request
    FileInfo.EFileUsage usage = forSim ? FileInfo.EFileUsage.SIMULATION : FileInfo.EFileUsage.SYNTHESIS;
    // Possibility - the user doesn't provide the auto.v file file and expects auto generation
    // OR - the user provides "outputName_inst.v" and wants simgen
    // The files may have come from the tcl in the first place, or from the generate callback.
    String topLevelPath = null;
    // Reached when there is no callback for this request or the callback reported no generation.
    if (needWrapper) {
      // Use the declared top-level file
      topLevelPath = lmc.getTopLevelHdlFile();
      // A blank path is reported here and also makes valid false below, which skips analysis and
      // simgen.
      if (AltString.isBlank(topLevelPath)) {
        MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.MISSING_TOP_LEVEL_HDL_FILE);
      }
    } else {
      // Looks for a file named after generationOutputName among the files the callback left in
      // hdlDir.
      topLevelPath = findTopLevelFile(lm, hdlDir, generationOutputName, inVhdl, usage, logger);
    }
    boolean valid = AltString.isNotBlank(topLevelPath);
    // check the module has a declaration
    ModuleDescription md = null;
    // Only possible when the quartus map analyser is available
    if (valid && lmc.getHdlAnalyser().isQuartusMapAvailable() && lmc.getUseQuartusMap() != TrueFalseAuto.FALSE) {
      // With declared files the declared module name is used. With callback output it is the
      // generated name, for example "foo_inst".
      String hdlName = needWrapper ? lmc.getTopLevelHdlModule() : generationOutputName;
      md = lm.analyseInstanceWithParameters(lm, topLevelPath, hdlName, logger);
      if (null == md) {
        MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.NO_MODULE_IN_TOPLEVEL_FILE, topLevelPath,
            hdlName);
        valid = false;
      } else {
        LiveModuleGenerateUtils lmgu = new LiveModuleGenerateUtils(lm, logger);
        // Borrow hdlwriter service to check port widths and directions match returned HDL
        valid &= lmgu.checkWidthsAndDirectionsMatchHdl(md, EMessageLevel.Error, true);
      }
    }
    // After a callback, this list holds the files registered since the list was emptied.
    List<FileInfo> allFiles = lm.getFiles();
    // Exception mode keeps each file's subdirectory below outputDir in its sent name.
    boolean useSubdir = lmc.isDdr91ExceptionMode();
    if (useSimgen && valid) {
      // The inputs to simgen are user-supplied, auto.v, auto/simgen data structs and
      // maybe needed user-supplied files.
      if (hdlDir == null) {
        // When no callback ran there is no directory yet, so one is made here just for simgen.
        hdlDir = tmpDir.getCleanDir();
        if (hdlDir == null) {
          MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.CANT_CREATE_TMP_DIR);
          return;
        }
      }
      // A wrapper is needed when declared files were used, or when the callback wrote under the
      // "_inst" name.
      if (needWrapper || genNeedsWrapperForSimgen) {
        // write a wrapper <hdlDir>/<outputName> + '.v/.vhd'.
        // language: the top-level file's type is preferred if known
        EFilesetPurpose wrapperPurpose = getHdlSynthPurpose(inVhdl);
        if (md != null && md.getFileType() != null) {
          switch (md.getFileType()) {
          case VHDL:
          case VHDL_ENCRYPT:
            wrapperPurpose = EFilesetPurpose.SYNTH_VHDL;
            break;
          case VERILOG:
          case VERILOG_ENCRYPT:
          case SYSTEM_VERILOG:
          case SYSTEM_VERILOG_ENCRYPT:
            wrapperPurpose = EFilesetPurpose.SYNTH_VERILOG;
            break;
          }
        }
        // Index 0 gives ".vhd" for VHDL and ".v" for Verilog.
        String hdlExt = getHdlExt(wrapperPurpose == EFilesetPurpose.SYNTH_VHDL, 0);
        // The wrapper becomes the new top-level path, so simgen analyses the wrapper rather than
        // the inner file.
        topLevelPath = AltFile.getAbsolutePath(hdlDir.getPath(), outputName + hdlExt);
        try {
          OutputStream os = new FileOutputStream(topLevelPath);
          // Use wrapper generator
          if (genNeedsWrapperForSimgen)
            WrapperGenerator.generateWrapper(os, lm, outputName, generationOutputName, wrapperPurpose, null, logger);
          else
            WrapperGenerator.generateWrapper(os, lm, outputName, wrapperPurpose, null, logger);
          os.close();
        } catch (IOException e) {
          MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, e.getMessage());
        }
      }
      // call Simgen to fixup the generated file.
      allFiles = simgenFiles(hdlDir, outputName, allFiles, topLevelPath, inVhdl, logger);
      // these are all in the temp area and we wanted the whole directory anyway.
      useSubdir = false;
    } else if (useSimgen && !valid) {
      // Can't proceed beyond this point
      allFiles = Collections.emptyList();
    }
    // Only files tagged for this usage are streamed. hdlDir is used to compute relative names when
    // useSubdir is set.
    sendAppropriateFiles(allFiles, hdlDir, usage, useSubdir, link, logger);
  }

  /**
   * Conditions for Simgen fix-up post process:
   * <UL>
   * <LI>We're performing the "generation" callback</LI>
   * <LI>We're generating simulation</LI>
   * <LI>We set simulation model HDL to simgen or alternative exists but requires emulation</LI>
   * <LI>We have ports with fragment information</LI>
   * </UL>
   * 
   * @param currentCallback
   * @param forSim
   * @param useSimgen
   * @return true if synthesis model at <output_name>_inst need fix up
   */
  boolean needsSimgenWrapperFixup(ECallback currentCallback, boolean forSim, boolean useSimgen) {
    // All three must hold: the GENERATION callback, a simulation request, and simgen in use.
    boolean generateAndSimgen = currentCallback == ECallback.GENERATION && forSim && useSimgen;
    if (!generateAndSimgen)
      return false;
    // have historically run without generation callback and we must continue to do so.
    if (!lmc.hasCallback(ECallback.GENERATION))
      return false;
    // Now scan ports, for any port with fragment info attached.
    boolean hasFragments = false;
    // Walks every port of every connection point. One port carrying an IPortFragmentList extension
    // is enough for true.
    for (IConnectionPoint point : Utilities.nonNull(lm.getConnectionPoints())) {
      for (IPort port : Utilities.nonNull(point.getPorts())) {
        IPortFragmentList ipfl = port.getExtension(IPortFragmentList.class);
        if (ipfl != null)
          hasFragments = true;
      }
    }
    return hasFragments;
  }

  /**
   * The order is VHDL, Verilog, SystemVerilog, so getHdlExt can start at an offset and wrap
   * around.
   */
  private static final String[] hdlExts = { ".vhd", ".v", ".sv" };

  /**
   * alt counts attempts from 0. Verilog gives ".v", ".sv", ".vhd", since (1+2)%3=0 at alt 2. VHDL
   * gives ".vhd", ".v", ".sv". At alt 3, null ends the search.
   */
  private static String getHdlExt(boolean inVhdl, int alt) {
    if (alt >= hdlExts.length)
      return null;
    int offset = inVhdl ? 0 : 1;
    return hdlExts[(offset + alt) % hdlExts.length];
  }

  /**
   * Maps the language flag to its synthesis purpose.
   */
  private EFilesetPurpose getHdlSynthPurpose(boolean inVhdl) {
    return inVhdl ? EFilesetPurpose.SYNTH_VHDL : EFilesetPurpose.SYNTH_VERILOG;
  }

  /**
   * Returns the absolute path (if located easily) of the top-level HDL file that describes the module. In the simgen
   * case, we may have to write a wrapper ourselves and this is acomplished by the caller. In the synthesis case we may
   * find that the generated output includes an output that matches the top-level HDL module name, which we attempt to
   * use.<br/>
   * During this process, it may be necessary to add that file to our own file list.
   * 
   * @param lm
   * @param hdlDir
   * @param outputName
   * @param inVhdl
   * @param usage
   * @param logger
   * @return a path to the top-level file or null if not found.
   */
  static String findTopLevelFile(LiveModule lm, File hdlDir, String outputName, boolean inVhdl, FileInfo.EFileUsage usage,
      IMessageLogger logger) {
    // Collects the files for the given usage that lie under hdlDir, each stored with the hdlDir
    // prefix removed.
    String hdlPath = AltFile.getAbsolutePath(hdlDir);
    Set<String> candidates = new HashSet<String>();
    List<FileInfo> allFiles = lm.getFiles();
    List<FileInfo> simFiles = LiveModuleUtils.findFiles(allFiles, usage);
    for (FileInfo info : simFiles) {
      String path = info.getPath();
      if (path.startsWith(hdlPath)) {
        candidates.add(path.substring(hdlPath.length()));
      }
    }
    // maybe try all three
    for (int i = 0; true; i++) {
      String ext = getHdlExt(inVhdl, i);
      if (ext == null)
        break;
      String expectLeaf = outputName + ext;
      if (candidates.contains(expectLeaf))
        return hdlPath + expectLeaf;
    }
    // Support the old mode of operation and add the file
    String leafName = outputName + getHdlExt(inVhdl, 0);
    if (AltFile.isExistingFile(hdlPath + leafName)) {
      FileInfo fi = new FileInfo(hdlPath + leafName, true, true);
      LiveModuleUtils.addFile(lm, fi);
      // Packages older than EPackageVersion.ACDS_9_1 get a warning and later ones an error, but
      // the file is used either way.
      boolean oldPackage = lm.getLiveModuleClass().getSopcPackageVersion().compareTo(EPackageVersion.ACDS_9_1) < 0;
      if (oldPackage)
        MessageUtils.warningF(logger, lm, EMessageID.GenerationRelated, Msgs.NO_TOPLEVEL_FILE_ADDED, leafName, leafName);
      else
        MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.NO_TOPLEVEL_FILE_ADDED, leafName, leafName);
      return hdlPath + leafName;
    }
    // Returning null makes the caller's valid flag false.
    MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.NO_TOPLEVEL_FILE, outputName);
    return null;
  }

  /**
   * Runs simgen on the top-level file and the synthesis files, then the SIMGEN_FIXUP callback on its output.
   * 
   * @param hdlDir
   * @param outputName
   * @return the simulation model file, or an empty list on failure
   */
  List<FileInfo> simgenFiles(File hdlDir, String outputName, List<FileInfo> allFiles, String topLevelFile,
      boolean inVhdl, IMessageLogger logger) {
    // Classify input files
    List<FileInfo> inputFiles = LiveModuleUtils.findFiles(allFiles, FileInfo.EFileUsage.SYNTHESIS);
    // Set up output directory
    File outDir = new File(hdlDir, "simgenout");
    // simgen writes into a "simgenout" subdirectory of hdlDir, which also becomes the output
    // directory for the fix-up callback.
    outDir.mkdir();
    // Set up Simgen class
    QuartusMapSimulationModelGenerator generator = new QuartusMapSimulationModelGenerator();
    // An unknown or missing device family gives a null family to the generator.
    String familyS = ElementUtils.getValueOrNull(lm, ESystemInfoType.DEVICE_FAMILY, null, String.class);
    IDeviceFamily idf = DeviceFamily.getDeviceFamily(familyS);
    EDeviceFamily family = idf == null ? null : idf.getDeviceFamily();
    generator.setFamily(family);
    generator.setCpriSpr331359(lmc.getCpriSpr331359());
    // Set working directory
    generator.setOutputDirectory(outDir);
    // Set top level file to analyse
    generator.setTopLevelName(outputName);
    generator.setFileToAnalyze(topLevelFile);
    generator.setObfuscated(lmc.isSimulationModelIsObfuscated());
    generator.setHasTulip(lmc.isSimulationModelHasTulips());
    // Add input files
    generator.addSupportFile(new File(topLevelFile));
    for (FileInfo info : inputFiles) {
      generator.addSupportFile(new File(info.getPath()));
    }
    generator.setVHDL(inVhdl);
    // Filter out Quartus INFO messages.
    FilteringMessageLogger filtered = new FilteringMessageLogger(EMessageLevel.Info, logger);
    generator.setLogger(filtered);
    // Run Simgen
    MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated, Msgs.SIMULATION_MODEL_GENERATION_STARTED, inVhdl ? "VHDL"
        : "Verilog");
    generator.generateSimulationModel();
    // Return output file
    String outputFileName = generator.getOutputFile().getName();
    String simgenOutPath = outDir.getPath() + "/" + outputFileName;
    // If we've run quartus_map and Simgen and still don't have a file then we cannot return an updated
    // empty fileset. That will lead to a list of synthesis files being presented as "simulation" files.
    if (!AltFile.isExistingFile(simgenOutPath)) {
      MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.SIMULATION_MODEL_GENERATION_FAILED);
      return Collections.emptyList();
    }
    // Perform fix-ups on the new file.
    FileType language = inVhdl ? FileType.VHDL : FileType.VERILOG;
    // Points the module's generation properties at simgen's output directory, so the SIMGEN_FIXUP
    // callback edits that output. The callback's result isn't checked.
    lm.setGenerationProperties(outputName, outDir, language, null);
    lmc.generateMe(lm, ECallback.SIMGEN_FIXUP, logger);
    MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated, Msgs.SIMULATION_MODEL_GENERATED_OK, outputFileName);
    List<FileInfo> simgenFiles = new ArrayList<FileInfo>();
    // The result is a one-entry list holding the simgen output path.
    simgenFiles.add(new FileInfo(simgenOutPath, false, true));
    return simgenFiles;
  }

  /**
   * Any mode other than EXPORT or COMPOSED writes nothing.
   */
  void generateAutoSet(String outputName, IMessageLogger logger, IGenerateCallbacks link, EMode mode,
      EFilesetPurpose purpose) {
    // Report any failure as an error message instead of propagating it.
    try {
      switch (mode) {
      case EXPORT:
        generateExportSet(outputName, logger, link, purpose);
        break;
      case COMPOSED:
        generateComposedSet(outputName, logger, link, purpose);
        break;
      default:
        break;
      }
    } catch (Exception e) {
      e.getStackTrace();
      MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, Msgs.EXCEPTION_DURING_GENERATION, e.getMessage());
    }
  }

  void generateExportSet(String outputName, IMessageLogger logger, IGenerateCallbacks link, EFilesetPurpose purpose)
      throws Exception {
    // write file in "EntityHdlWriter" style format
    String leafName = outputName + getHdlExt(purpose == EFilesetPurpose.SYNTH_VHDL, 0);
    // The file type comes from the leaf's extension, so it is VHDL or VERILOG.
    OutputStream out = link.getOutputStream(leafName, getFileType(leafName), FileCategory.FILESET);
    IModule module = lm;
    EntityHdlOptions options = new EntityHdlOptions(purpose);
    options.setHeaderComment(getComment());
    EntityHDLWriter.writeInlinedModule(outputName, module, options, link, logger, out);
  }

  void generateComposedSet(String outputName, IMessageLogger logger, IGenerateCallbacks link, EFilesetPurpose purpose)
      throws Exception {
    // sequence:
    // - clone this system to manufacture top-level
    // - auto-connect resets if needed
    // - transform it using AvalonTransform
    // - run hdl writer
    LiveModule module = lm;
    // Starts from the module's own system. Each transform below may replace it with its result.
    IModuleSystem2 system = module.getExtension(IModuleSystem2.class);
    ILibrarian librarian = lmc.getLibrarian();
    // Decided once on the untransformed system. The result is also passed to AvalonTransform.
    boolean autoconnectResets = shallAutoconnectResets();
    if (autoconnectResets) {
      // Wrapping the system in a CloneModule gives the transform a module of its own to work on.
      IElementClass<CloneModule> cloneEc = BeanElementClass.create(CloneModule.class, librarian);
      CloneModule clone = cloneEc.newInstance();
      clone.setSystem(system);
      MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated, Msgs.AUTOCONNECTING_RESETS);
      IModule transformed = ResetUpgradeTransform.doResetTransform(clone, librarian, logger);
      IModuleSystem2 oldSystem = system;
      system = transformed.getExtension(IModuleSystem2.class);
      // Sometime the transforms fail to keep boundary connectionpoints!
      // HACK IT
      if (Utilities.nonNull(system.getBorderConnectionPointMap()).isEmpty()) {
        Ensemble hacked = Ensemble.create();
        EnsembleUtils.cloneEnsemble(transformed, hacked);
        for (Entry<IConnectionPoint, IConnectionPoint> entry : oldSystem.getBorderConnectionPointMap().entrySet()) {
          String borderName = entry.getValue().getName();
          String internalPointName = entry.getKey().getName();
          String internalInstanceName = entry.getKey().getModule().getName();
          hacked.setBorderConnectionPoint(borderName, internalInstanceName, internalPointName);
        }
        system = hacked;
      }
    }
    // Policy comes from shallDoMerlinTransform, which subclasses may override.
    boolean willDoMerlinTransform = shallDoMerlinTransform();
    if (willDoMerlinTransform) {
      // must clone the system to avoid altering original
      IElementClass<CloneModule> cloneEc = BeanElementClass.create(CloneModule.class, librarian);
      CloneModule clone = cloneEc.newInstance();
      clone.setSystem(system);
      // The transform's class name is used only in the progress messages.
      String name = AvalonTransform.class.getSimpleName();
      MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated, Msgs.PREVIEW_RUNNING_TRANSFORM, name);
      long start = System.currentTimeMillis();
      IModule transformed = AvalonTransform.doAvalonTransform(clone, librarian, autoconnectResets, logger);
      // Elapsed time is split into seconds and milliseconds for the message, so 2345 ms shows as 2
      // and 345.
      long elapsed = System.currentTimeMillis() - start;
      MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated, Msgs.PREVIEW_DONE_RUNNING_TRANSFORM, name,
          elapsed / 1000, elapsed % 1000);
      IModuleSystem2 oldSystem = system;
      system = transformed.getExtension(IModuleSystem2.class);
      // Sometime the transforms fail to keep boundary connectionpoints!
      // HACK IT
      if (Utilities.nonNull(system.getBorderConnectionPointMap()).isEmpty()) {
        Ensemble hacked = Ensemble.create();
        EnsembleUtils.cloneEnsemble(transformed, hacked);
        for (Entry<IConnectionPoint, IConnectionPoint> entry : oldSystem.getBorderConnectionPointMap().entrySet()) {
          String borderName = entry.getValue().getName();
          String internalPointName = entry.getKey().getName();
          String internalInstanceName = entry.getKey().getModule().getName();
          hacked.setBorderConnectionPoint(borderName, internalInstanceName, internalPointName);
        }
        system = hacked;
      }
    }
    EntityHdlOptions options = new EntityHdlOptions(purpose);
    String comment = getComment();
    options.setHeaderComment(comment);
    // Writes HDL for the module using whichever system the steps above left, transformed or not.
    EntityHDLWriter.writeHDL(outputName, module, system, options, link, logger, null);
  }

  /**
   * This method allows overriding in subclasses, where the default policy may need to be changed.
   * 
   * @return true if the Merlin Transforms shall be employed.
   */
  protected boolean shallDoMerlinTransform() {
    // True except in variation mode.
    boolean willDoMerlinTransform = true;
    if (lmc.isVariationMode()) {
      willDoMerlinTransform = false;
    }
    return willDoMerlinTransform;
  }

  /**
   * Determine whether to do reset auto-connection: yes, unless in variation mode or the system already has reset
   * connections.
   * 
   * @return true if reset auto-connection transforms shall be employed.
   */
  boolean shallAutoconnectResets() {
    // Not for variations.
    if (lmc.isVariationMode())
      return false;
    // Checks the module's own system before any transform. Auto-connection is chosen only when
    // that system has no reset connections.
    IModuleSystem2 system = lm.getExtension(IModuleSystem2.class);
    return LiveModule.hasNoResetConnections(system);
  }

  /**
   * The header names the leaf of the file path from getTclFilePath, the tool version and the
   * current date and time, so headers differ from run to run.
   */
  private String getComment() {
    String filePath = lmc.getTclFilePath();
    String leafName = AltFile.getName(filePath);
    String version = AlteraVersion.getAlteraVersion();
    String dateTime = AltString.dateTime();
    return String.format(Msgs.COMPOSED_HEADER_TEXT.toString(), leafName, version, dateTime);
  }

  /**
   * Module used to clone a system.
   */
  public static class CloneModule extends BeanModule {

    /**
     * Called when BeanElementClass.create builds the clone.
     */
    public CloneModule(BeanElementClass<CloneModule> ec) {
      super(ec);
    }

    /**
     * Nothing needs initialising, since the system is attached later through setSystem.
     */
    public void init() {
    }

    /**
     * The system is exposed as this module's IModuleSystem2 extension, which is what the
     * transforms read.
     */
    void setSystem(IModuleSystem2 system) {
      addExtension(system, IModuleSystem2.class);
    }

    /**
     * Elaboration yields no connection points of its own.
     */
    public List<? extends IConnectionPoint> elaborate() {
      return Collections.emptyList();
    }

    /**
     * Validation always passes for the clone.
     */
    protected boolean validateSelf(IMessageLogger messageLogger) {
      return true;
    }
  }

  // Sends the class's own files for the given usage.
  void generateDonatedSet(String outputName, IMessageLogger logger, IGenerateCallbacks link, FileInfo.EFileUsage usage) {
    // No output directory is given, so every file is sent under its plain leaf name.
    sendAppropriateFiles(lmc.getFilesIncludingTopLevelFile(), null, usage, false, link, logger);
  }

  private void sendAppropriateFiles(List<FileInfo> allFiles, File outputDir, FileInfo.EFileUsage usage,
      boolean useSubdir, IGenerateCallbacks link, IMessageLogger logger) {
    // Which files should we copy/write?
    // For the 9.1 exception, we exclude SIMULATION, but include SDC and _EXAMPLE
    // For simulation mode we're only interested in SIMULATION, otherwise put everything
    // that remains.
    boolean ddr91ExceptionMode = lmc.isDdr91ExceptionMode();
    // A non-SYNTHESIS usage sends only itself. SYNTHESIS also sends SDC files, plus _EXAMPLE files
    // in exception mode.
    FileInfo.EFileUsage[] usages;
    if (usage != FileInfo.EFileUsage.SYNTHESIS)
      usages = new FileInfo.EFileUsage[] { usage };
    else if (!ddr91ExceptionMode)
      usages = new FileInfo.EFileUsage[] { FileInfo.EFileUsage.SYNTHESIS, FileInfo.EFileUsage.SDC };
    else
      usages = new FileInfo.EFileUsage[] { FileInfo.EFileUsage.SYNTHESIS, FileInfo.EFileUsage.SDC,
          FileInfo.EFileUsage._EXAMPLE };
    List<FileInfo> files = LiveModuleUtils.findFiles(allFiles, usages);
    // With useSubdir, files under the output directory keep their relative paths
    String outputPath = AltFile.getAbsolutePath(outputDir);
    // Sequentially process desired files
    for (FileInfo file : files) {
      String path = file.getPath();
      String leafName = AltFile.getName(path);
      // For example, with outputPath "/t/d" and path "/t/d/sub/a.v", the sent name becomes
      // "/sub/a.v" rather than "a.v".
      if (useSubdir && outputPath != null && path.startsWith(outputPath))
        leafName = path.substring(outputPath.length());
      FileType forceType = null;
      // Files must be _EXAMPLE in order to be tagged as OTHER in older versions.
      if (ddr91ExceptionMode && file.getUsage(FileInfo.EFileUsage._EXAMPLE))
        forceType = FileType.OTHER;
      sendSingleFile(path, leafName, forceType, link, logger);
    }
  }

  private void sendSingleFile(String path, String leafName, FileType type, IGenerateCallbacks link, IMessageLogger logger) {
    File file = new File(path);
    InputStream is = null;
    OutputStream os = null;
    try {
      // Derive the type from the leaf name, marking vendor-encrypted HDL files as such.
      if (type == null) {
        type = getFileType(leafName);
        if ((type == FileType.VHDL) && fileIsEncrypted(path))
          type = FileType.VHDL_ENCRYPT;
        if ((type == FileType.VERILOG) && fileIsEncrypted(path))
          type = FileType.VERILOG_ENCRYPT;
        if ((type == FileType.SYSTEM_VERILOG) && fileIsEncrypted(path))
          type = FileType.SYSTEM_VERILOG_ENCRYPT;
      }
      is = new FileInputStream(file);
      os = link.getOutputStream(leafName, type, FileCategory.FILESET);
      // Copies in 4 KiB chunks until read returns -1 at end of file.
      byte[] data = new byte[4 * 1024];
      int n;
      while ((n = is.read(data, 0, data.length)) > 0) {
        os.write(data, 0, n);
      }
      // Each stream is set to null after closing, so the finally block closes only what an
      // exception left open, and it ignores close errors.
      is.close();
      is = null;
      os.close();
      os = null;
    } catch (IOException e) {
      // An I/O error is reported, not thrown, so the caller goes on to send its remaining files.
      MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated, e.getMessage());
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
        }
      if (os != null)
        try {
          os.close();
        } catch (IOException e) {
        }
    }
  }

  /**
   * Keys are lower-case extensions without the dot. Any extension not listed maps to OTHER in
   * getFileType.
   */
  private static final Map<String, FileType> fileTypeMap = new HashMap<String, FileType>();
  /**
   * Holds the last I/O failure seen by fileIsEncrypted.
   */
  static Throwable lastException = null;
  static {
    fileTypeMap.put("v", FileType.VERILOG);
    fileTypeMap.put("vo", FileType.VERILOG);
    fileTypeMap.put("sv", FileType.SYSTEM_VERILOG);
    fileTypeMap.put("vhd", FileType.VHDL);
    fileTypeMap.put("vho", FileType.VHDL);
    fileTypeMap.put("vhdl", FileType.VHDL);
    fileTypeMap.put("mif", FileType.MIF);
    fileTypeMap.put("hex", FileType.HEX);
    fileTypeMap.put("ocp", FileType.OCP);
    fileTypeMap.put("sdc", FileType.SDC); // timing assignments
    fileTypeMap.put("bsf", FileType.BSF);
  }

  // Given a leaf (file name - not path), determine the file type
  // based on leaf name
  static FileType getFileType(String leafName) {
    // Uses the text after the last dot, case-insensitively. "TOP.VHD" gives VHDL, "a.b.v" gives
    // VERILOG, and "README" or "x.txt" gives OTHER.
    int dotIndex = leafName.lastIndexOf('.');
    if (dotIndex < 0)
      return FileType.OTHER;
    FileType type = fileTypeMap.get(leafName.substring(dotIndex + 1).toLowerCase());
    return type != null ? type : FileType.OTHER;
  }

  static boolean fileIsEncrypted(String path) {
    boolean isEncrypted = false;
    File file = new File(path);
    FileInputStream istream = null;
    try {
      istream = new FileInputStream(file);
      // Reads up to four header bytes and compares them with two fixed signatures, one three bytes
      // long and one four bytes long.
      byte[] magic = new byte[4];
      int n = istream.read(magic);
      if (n >= 3 && magic[0] == 0x04 && magic[1] == 0x6b && magic[2] == 0x13) {
        isEncrypted = true;
      } else if ((n >= 4) && (magic[0] & 0xff) == 139 && (magic[1]) == 19 && (magic[2] & 0xff) == 156 && (magic[3] == 47)) {
        // beware of Java having no unsigned types and the weird Java way of sign-extending small numbers to integers.
        isEncrypted = true;
      }
      istream.close();
    } catch (IOException e) {
      lastException = e;
    }
    // Closes the stream again here, ignoring any error, so the stream is also closed when the read
    // above failed.
    if (istream != null)
      try {
        istream.close();
      } catch (IOException e) {
      }
    return isEncrypted;
  }
}

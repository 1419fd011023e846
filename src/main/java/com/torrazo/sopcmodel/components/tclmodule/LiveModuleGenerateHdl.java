/*
 * Drives HDL generation for one component instance whose behaviour comes from a live TCL class,
 * and picks one of three paths from the class mode. EXPORT produces nothing. COMPOSED runs
 * hierarchical generation and records the synthesis and simulation files it makes. Every other
 * mode either runs the class's generation callback or writes a wrapper module around the existing
 * HDL. The setters must run before generateHDL, which reads the language, output directory, legacy
 * simulation directory and simulation flag from fields. A simulation model may follow, and its
 * path is kept for LiveModuleGeneratePtf to read.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.moduleext.IModuleSetSimulationDir;
import com.torrazo.entityinterfaces.moduleext.IQuartusSynthLink;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.hdlcomponent.FilteringMessageLogger;
import com.torrazo.hdlcomponent.HDLStrings;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlcomponent.QuartusMapSimulationModelGenerator;
import com.torrazo.hdlwriter.WrapperGenerator;
import com.torrazo.sopc.generator.DeploymentReportXml;
import com.torrazo.sopc.generator.Util;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Executes a live TCL CLASS when we want to do HDL generation for that CLASS.
 */
public class LiveModuleGenerateHdl
        implements IModuleGenerateHDL, IModuleGenerateFromIPTB, IModuleSetSimulationDir {

    /**
     * Set by setGenerationLanguage. It picks the wrapper and simulation-model language, and in
     * composed mode it picks the synthesis and simulation fileset purposes.
     */
    private IModuleGenerateHDL.HDLLanguage hdlLanguage;
    private File outputDir;
    /**
     * Set by setSimulationOutput and read only by generateComposed, where it adds a second,
     * simulation-purpose hierarchical run.
     */
    private boolean alsoGenerateSimulation;
    /**
     * Passed to the class through setGenerationProperties for the GENERATION callback; the
     * SIMGEN_FIXUP callback gets null here instead.
     */
    private String legacySimDir;

    private LiveModule lm;
    private LiveModuleClass lmc;

    /**
     * Path of the simulation model made by the last generateHDL call, or null when that call made
     * none.
     */
    private String simgenOutputFile;

    public LiveModuleGenerateHdl(LiveModule lm, LiveModuleClass lmc) {
        this.lm = lm;
        this.lmc = lmc;
        hdlLanguage = IModuleGenerateHDL.HDLLanguage.VERILOG;   // default
    }
    
    public void setGenerationLanguage(IModuleGenerateHDL.HDLLanguage language) {
        hdlLanguage = language;
    }

    public void setDestinationPaths(File reportDir, File outputDir) {
        // Stored in absolute form so that every path later built from it, such as the wrapper file
        // and the composed file list, is absolute as well.
        this.outputDir = outputDir.getAbsoluteFile();
    }

    public void setSimulationDir(String simDir) {
        this.legacySimDir = simDir;
    }

    /**
     * Collects the wrapper text that WrapperGenerator writes, so it can be written to the
     * top-level file with a single AltFile.writeFile call.
     */
    private static class TinyStringOutputStream extends OutputStream {
        private StringBuffer buf = new StringBuffer();

        @Override
        public void write(int b) throws IOException {
            buf.append((char)b);
        }

        @Override
        public String toString() {
            return buf.toString();
        }
    }

    public void generateHDL(String outputName, IMessageLogger logger, IQuartusSynthLink reporter) {
        // Cleared first so that LiveModuleGeneratePtf never reports a model from an earlier run
        // when this run makes none or returns early.
        simgenOutputFile = null;

        LiveModuleClass.EMode mode = lmc.getMode();

        // EXPORTed components never generate anything.
        if (mode == LiveModuleClass.EMode.EXPORT) {
            return;
        }

        // The destination paths must already be set. Without an existing directory nothing is
        // generated, and the error names the directory value, which may be null.
        if (outputDir == null || !outputDir.isDirectory()) {
            MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated,
                                Msgs.GEN_NO_OUTPUT_DIR, outputDir);
            return;
        }

        if (mode == LiveModuleClass.EMode.COMPOSED) {
            generateComposed(outputName, logger);
            return;
        }

        // Map-based analysis is used when the analyser offers it and the class setting is TRUE or
        // AUTO; only an explicit FALSE turns it off.
        boolean useQuartusMapForHdlAnalysis = lmc.getHdlAnalyser().isQuartusMapAvailable() &&
                                         lmc.getUseQuartusMap() != TrueFalseAuto.FALSE;
        ModuleDescription md = null;

        FileType language = Utilities.valueOf(FileType.class, hdlLanguage);
        // These properties must be set before generateMe so that the callback sees the output
        // name, directory, file type and legacy simulation directory.
        lm.setGenerationProperties(outputName, outputDir, language, legacySimDir);
        // didGeneration is true only if a generation callback actually ran; false sends control to
        // the wrapper branch below.
        boolean didGeneration = lmc.generateMe(lm, LiveModuleClass.ECallback.GENERATION, logger);

        boolean generatedWrapper = false;

        if (didGeneration) {
            // Select from the files we currently know about the one holding the synthesizable top level.
            String topLevelFile = LiveModuleGenerateFileSets.findTopLevelFile(
                        lm, outputDir, outputName, hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL,
                        LiveModuleClass.FileInfo.EFileUsage.SYNTHESIS, logger);
            // If no synthesis top-level file is found, generation ends here and no simulation
            // model is attempted.
            if (topLevelFile == null) {
                return;
            }

            if (useQuartusMapForHdlAnalysis) {
                // The module is analysed with the instance's parameters applied. A mismatch of
                // port widths or directions is only a warning here, unlike in the wrapper branch.
                md = lm.analyseInstanceWithParameters(lm, topLevelFile, outputName, logger);

                if (md == null) {
                    MessageUtils.warningF(logger, lm, EMessageID.GenerationRelated,
                            Msgs.NO_MODULE_IN_TOPLEVEL_FILE, AltFile.getName(topLevelFile), outputName);
                    return;
                }

                LiveModuleGenerateUtils lmgu = new LiveModuleGenerateUtils(lm, logger);
                lmgu.checkWidthsAndDirectionsMatchHdl(md, EMessageLevel.Warning, false);
            }

            // HDL parameters on a module whose HDL comes from a callback are reported as an error,
            // but generation still goes on toward the simulation model.
            if (!lm.getHdlParameters().isEmpty()) {
                MessageUtils.errorF(logger, lm, EMessageID.GenerationRelated,
                                    Msgs.CLASSIC_FLOW_DOES_NOT_SUPPORT_PARAMETERS_ON_GENERATED_HDL);
            }

        }
        else {
            // No generation callback ran; wrap the existing HDL if it can be described.

            MessageLogger discardLogger = MessageLogger.create();
            // The probe uses a throwaway logger, so messages from a file that simply cannot be
            // described never reach the user.
            boolean hasModuleDescription = lmc.analyseFile(discardLogger) != null;
            // A wrapper is written only when the existing HDL can be analysed, or when the class
            // is instantiated in the system module with HDL fully defined by its connection
            // points. Otherwise nothing is written and no simulation model follows.
            if (hasModuleDescription || isWrapperAroundMysteryButFullyDefinedHdl()) {
                if (hasModuleDescription && useQuartusMapForHdlAnalysis) {
                    md = lm.getParameterizedModuleDescription(logger);
                    LiveModuleGenerateUtils lmgu = new LiveModuleGenerateUtils(lm, logger);
                    // Here a mismatch is an error and stops generation before any wrapper file is
                    // written.
                    boolean match = lmgu.checkWidthsAndDirectionsMatchHdl(md, EMessageLevel.Error, false);
                    if (!match) {
                        return;
                    }
                }

                // Generate a wrapper module named outputName around the existing module.
                TinyStringOutputStream sw = new TinyStringOutputStream();
                EFilesetPurpose p;
                if (hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL) {
                    p = IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL;
                } else {
                    p = IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VERILOG;
                }
                // The analysed module's own file type overrides the requested language. An
                // analysed VHDL module therefore gets a SYNTH_VHDL purpose and a ".vhd" wrapper
                // even when Verilog was requested.
                if (md != null) {
                    p = typeToPurpose(md.getFileType());
                }
                String suffix = hdlSuffix(p == EFilesetPurpose.SYNTH_VHDL);

                String headerComment = Msgs.WRAPPER_HEADER_TEXT.toString();
                // The extra header text is added whenever the wrapper was not built from a module
                // analysed with the map-based analyser.
                if (!hasModuleDescription || !useQuartusMapForHdlAnalysis) {
                    headerComment += Msgs.WRAPPER_HEADER_TEXT_NO_TOPLEVEL.toString();
                }
                headerComment = headerComment.replaceFirst("(.*?)\\n+$", "$1"); // trim trailing newlines
                WrapperGenerator.generateWrapper(sw, lm, outputName, p, headerComment, logger);

                // The wrapper lands at outputDir plus outputName plus the suffix, for example
                // "top.vhd" for outputName "top" in VHDL. It is registered with both flags true,
                // which generateComposed uses to mark a file for both synthesis and simulation.
                String topLevelFile = new File(outputDir, outputName + suffix).getPath();
                AltFile.writeFile(topLevelFile, sw.toString());

                FileInfo fi = new LiveModuleClass.FileInfo(topLevelFile, true, true);
                LiveModuleUtils.addFile(lm, fi);
                
                generatedWrapper = true;
            }
        }

        // Follows md's file type when analysis ran and the requested language otherwise. It names
        // the file the simulation generator analyses, so it must agree with the suffix used for
        // the wrapper.
        boolean topLevelIsVhdl;
        if (md != null) {
            EFilesetPurpose p = typeToPurpose(md.getFileType());
            topLevelIsVhdl = p == EFilesetPurpose.SYNTH_VHDL;
        }
        else {
            topLevelIsVhdl = hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL;
        }

        // simulation model via Quartus map
        if (lmc.getHdlAnalyser().isQuartusMapAvailable() && (didGeneration || generatedWrapper)) {
            generateSimulationModel(outputDir, outputName, topLevelIsVhdl, logger);
        }
    }

    /**
     * Maps each Verilog, SystemVerilog and VHDL type, plain or encrypted, to its synthesis
     * purpose; null and every other type give null.
     */
    private EFilesetPurpose typeToPurpose(FileType topLevelType) {
        if (topLevelType == null) return null;
        switch (topLevelType) {
        case VERILOG:
        case VERILOG_ENCRYPT:
        case SYSTEM_VERILOG:
        case SYSTEM_VERILOG_ENCRYPT:
            return EFilesetPurpose.SYNTH_VERILOG;
        case VHDL:
        case VHDL_ENCRYPT:
            return EFilesetPurpose.SYNTH_VHDL;
        }
        return null;
    }



    /**
     * True if the CLASS is instantiated in the system module and the module's HDL is
     * fully defined by its connection points.
     */
    private boolean isWrapperAroundMysteryButFullyDefinedHdl() {
        if (!lmc.isInstantiateInSystemModule()) return false;
        return lm.isFullyDefinedHdl(lm.getConnectionPoints(), null);
    }

    /**
     * Generates a simulation model from the top-level HDL using the Quartus map tool.
     */
    private void generateSimulationModel(File outDir, String topLevelName, boolean topLevelIsVhdl,
                                         IMessageLogger logger) {
        // Returns early when the class offers a simulation model in neither language.
        if (!lmc.isSimulationModelInVerilog() && !lmc.isSimulationModelInVhdl()) return;

        QuartusMapSimulationModelGenerator generator = new QuartusMapSimulationModelGenerator();
        generator.setOutputDirectory(outDir);
        generator.setTopLevelName(topLevelName);

        // The analysed file is named with hdlSuffix so that it matches the wrapper written in
        // generateHDL, for example "top.v" for a Verilog top level named "top".
        String topLevelFileName = topLevelName + hdlSuffix(topLevelIsVhdl);
        generator.setFileToAnalyze(new File(outDir, topLevelFileName));
        generator.setObfuscated(lmc.isSimulationModelIsObfuscated());
        generator.setHasTulip(lmc.isSimulationModelHasTulips());

        // The generator reports through a FilteringMessageLogger at Info level that wraps the
        // caller's logger.
        FilteringMessageLogger filtered = new FilteringMessageLogger(EMessageLevel.Info, logger);
        generator.setLogger(filtered);

        // The device family comes from the instance's system info as a string and is converted to
        // the EDeviceFamily enum for the generator.
        String familyS = ElementUtils.getValueOrNull(
                lm, IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY, null, String.class);
        IDeviceFamily.EDeviceFamily family = Utilities.valueOf(IDeviceFamily.EDeviceFamily.class, familyS);

        generator.setFamily(family);
        generator.setCpriSpr331359(lmc.getCpriSpr331359());

        List<FileInfo> allFiles = lm.getFiles();
        List<FileInfo> inputFiles = Collections.emptyList();
        // Classes at or after the ACDS_9_1 package version supply their simulation-usage files as
        // support files. Older classes, and newer ones with no such files, fall back to the
        // synthesis-usage files.
        if (lmc.getSopcPackageVersion().compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1) >= 0) {
            inputFiles = LiveModuleUtils.findFiles(allFiles, FileInfo.EFileUsage.SIMULATION);
        }
        if (inputFiles.isEmpty()) {
            inputFiles = LiveModuleUtils.findFiles(allFiles, FileInfo.EFileUsage.SYNTHESIS);
        }
        for (FileInfo inputFile : inputFiles) {
            generator.addSupportFile(new File(inputFile.getPath()));
        }

        // Start simgen only if the requested HDL language is one the component offers a
        // simulation model in.
        if (lmc.isSimulationModelInVerilog() && hdlLanguage == IModuleGenerateHDL.HDLLanguage.VERILOG) {
            startSimulationModelGeneration(generator, topLevelName, outDir, logger);
        }
        if (lmc.isSimulationModelInVhdl() && hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL) {
            startSimulationModelGeneration(generator, topLevelName, outDir, logger);
        }
    }

    private void startSimulationModelGeneration(final QuartusMapSimulationModelGenerator generator,
                                                final String outputName,
                                                final File outDir,
                                                final IMessageLogger logger) {
        MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated,
                        HDLStrings.SIMULATION_MODEL_GENERATION_STARTED);
        // isVhdl sets both the model language and the file type handed to the fix-up callback.
        boolean isVhdl = hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL;

        generator.setVHDL(isVhdl);
        boolean ok = generator.generateSimulationModel();

        // On failure simgenOutputFile stays null, so the PTF keeps listing the ordinary simulation
        // files.
        if (!ok) return;

        // Let the CLASS fix up the generated simulation model.
        FileType language = isVhdl ? FileType.VHDL : FileType.VERILOG;
        // The properties are set again before the SIMGEN_FIXUP callback, with no legacy simulation
        // directory, so the class sees the model's language and directory.
        lm.setGenerationProperties(outputName, outDir, language, null);
        lmc.generateMe(lm, LiveModuleClass.ECallback.SIMGEN_FIXUP, logger);

        {
            // Joins outDir, with a trailing slash, to the generator's output file name; for
            // example "/out" and "m.v" give "/out/m.v".
            String outputFilePath = AltFile.ensureTrailingSlash(outDir.getPath());
            simgenOutputFile = outputFilePath + generator.getOutputFile().getName();
            MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated,
                    HDLStrings.SIMULATION_MODEL_GENERATED_MODEL,
                    (isVhdl ? "VHDL" : "Verilog"), simgenOutputFile);
        }

        MessageUtils.infoF(logger, lm, EMessageID.GenerationRelated,
                HDLStrings.SIMULATION_MODEL_GENERATION_FINISHED);
    }

    /**
     * Runs hierarchical generation, using the value of hdlLanguage and alsoGenerateSimulation as input.
     */
    private void generateComposed(String outputName,
                                  IMessageLogger logger) {
        // The synthesis run always happens, and its purpose follows hdlLanguage.
        IModuleGenerateFileSets.EFilesetPurpose synthPurpose =
                    hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL
                        ? EFilesetPurpose.SYNTH_VHDL
                        : EFilesetPurpose.SYNTH_VERILOG;
        Set<String> synthFiles = runHierarchicalGenerate(outputName, synthPurpose, logger);

        Set<String> simFiles = Collections.emptySet();
        if (alsoGenerateSimulation) {
            IModuleGenerateFileSets.EFilesetPurpose simPurpose =
                    hdlLanguage == IModuleGenerateHDL.HDLLanguage.VHDL
                        ? EFilesetPurpose.SIM_VHDL
                        : EFilesetPurpose.SIM_VERILOG;
            simFiles = runHierarchicalGenerate(outputName, simPurpose, logger);
        }
        
        // Each distinct file gets one FileInfo whose flags mark synthesis and simulation use. For
        // example, synthesis {a.v, b.v} and simulation {b.v, c.v} give a.v for synthesis only, b.v
        // for both and c.v for simulation only.
        List<FileInfo> files = new ArrayList<FileInfo>();
        String outDir = AltFile.getAbsolutePath(outputDir);
        for (String name : synthFiles) {
            boolean alsoSim = simFiles.contains(name);
            FileInfo info = new FileInfo(AltFile.getAbsolutePath(outDir, name), true, alsoSim);
            files.add(info);
        }
        for (String name : simFiles) {
            boolean alsoSynth = synthFiles.contains(name);
            if (alsoSynth) {
                // already done
            } else {
                FileInfo info = new FileInfo(AltFile.getAbsolutePath(outDir, name), false, true);
                files.add(info);
            }
        }

        // The composed result replaces the instance's whole file list instead of adding to it.
        lm.setFiles(files);
    }

    /**
     * Generates the complete hierarchy below this module for the given purpose and
     * returns the paths of the generated files, as listed in the deployment report.
     *
     * @param outputName top-level name
     * @param purpose SYNTH_VHDL or SYNTH_VERILOG or SIM_VHDL or SIM_VERILOG
     * @param logger   capture messages
     */
    private Set<String> runHierarchicalGenerate(String outputName, IModuleGenerateFileSets.EFilesetPurpose purpose, IMessageLogger logger) {
        Util.Sellafield genman = Util.Sellafield.create();
        genman.setModule(lm);

        String genOutputDir;
        String namingPattern;
        // Simulation output goes into a separate "<outputName>_sim/" directory below outputDir.
        // Synthesis output goes straight into outputDir, with submodules under an outputName
        // subdirectory, for example "top/%c/top_%i" for outputName "top".
        if (purpose == IModuleGenerateFileSets.EFilesetPurpose.SIM_VERILOG ||
                        purpose == IModuleGenerateFileSets.EFilesetPurpose.SIM_VHDL) {
            genOutputDir = outputDir.getPath() + "/";
            genOutputDir += outputName + "_sim/";
            namingPattern = "%c/" + outputName + "_%i";
        }
        else {
            genOutputDir = outputDir.getPath() + "/";
            namingPattern = outputName + "/%c/" + outputName + "_%i";
        }

        genman.setOutputDirectory(genOutputDir);
        genman.setReusePolicy(Util.EReusePolicy.PARAMS_MATCH);
        genman.setSubmoduleNamingPattern(namingPattern);
        genman.setOutputModuleName(outputName);

        genman.generate(purpose, logger);

        // the result of running genman includes a list of entities and their generated files.
        DeploymentReportXml xmlReport = new DeploymentReportXml();
        xmlReport.setComponent(lm);
        List<Util.EntityGenerationInfo> infos = genman.getResultGeneratedEntityInfos();
        String report = xmlReport.getReport(infos, null, logger);

        AltNode reportNode = AltNodeXML.xmlFromString(report);
        return addGeneratedFiles(reportNode);
    }

    /**
     * Reads the path of every generatedFiles.file node under each entity node and skips blank
     * paths. The LinkedHashSet keeps report order and drops repeated paths, and an entity with no
     * generated files adds nothing.
     */
    private Set<String> addGeneratedFiles(AltNode topNode) {
        Set<String> files = new LinkedHashSet<String>();
        AltNode[] entityNodes = topNode.getChildren("entity");
        for (AltNode entityNode : entityNodes) {
            AltNode[] genFileNodes = entityNode.getChildren("generatedFiles.file");
            for (AltNode fileNode : genFileNodes) {
                String name = fileNode.getValue("path");
                if (AltString.isNotBlank(name)) {
                    files.add(name);
                }
            }
        }
        return files;
    }

    @SuppressWarnings("unused")
    private void removeGenmanCaches() {
        String[] cacheLeaves = outputDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jvgen_cache.xml");
            }
        });
        if (cacheLeaves != null) {
            for (String leafName : cacheLeaves) {
                File cacheFile = new File(outputDir, leafName);
                cacheFile.delete();
            }
        }
    }

    /**
     * Shared by wrapper naming and by naming the simulation generator's input, so both always
     * agree on the file name.
     */
    static String hdlSuffix(boolean inVhdl) {
        return inVhdl ? ".vhd" : ".v";
    }

    /**
     * Read by LiveModuleGeneratePtf; returns null unless the last generateHDL call made a
     * simulation model.
     */
    String getSimgenOutputFile() {
        return simgenOutputFile;
    }

    public boolean cancelGeneration() {
        return false;
    }

    public void setSimulationOutput(boolean genModel, IModuleGenerateHDL.HDLLanguage language) {
        alsoGenerateSimulation = genModel;
    }

    public void setQuartusProject(File project) {
    }

    public void setQuartusRootdir(File rootDir) {
    }

    public void setFilesToGenerate(Collection<IModuleGenerateFromIPTB.EIPTBFileType> selectedFiles) {
    }
}

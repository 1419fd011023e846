/*
 * Builds the PTF MODULE node for one TCL-defined instance from its element class, connection
 * points, simulation files and extension assignments. It reads the simulation model path from the
 * paired LiveModuleGenerateHdl, so it reflects a model only after generateHDL has run, and a model
 * found there replaces the simulation HDL list. Non-HDL simulation files join the PLI list only
 * when their plugin API tags name PLI, and also the current OS when that OS maps to a tag.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.beanelement.BeanElement;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo;
import com.torrazo.sopcmodel.extensions.IElementExtAssignments;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Generates the PTF MODULE section for a TCL-defined component: the SYSTEM_BUILDER_INFO
 * flags, the HDL_INFO simulation and PLI file listings and the embedded software
 * C macros as WIZARD_SCRIPT_ARGUMENTS.
 */
public class LiveModuleGeneratePtf implements IElementGeneratePTF {
    
    private LiveModule lm;
    /**
     * Consulted only through getSimgenOutputFile.
     */
    private LiveModuleGenerateHdl lmgh;
    
    /**
     * Assignment keys with this prefix become WIZARD_SCRIPT_ARGUMENTS entries with the prefix
     * stripped; for example "embeddedsw.CMacro.FREQ" becomes "FREQ".
     */
    private static String EMBEDDEDSW_CMACRO_PREFIX = "embeddedsw.CMacro.";

    /**
     *
     * @param lm component
     * @param lmgh the generator for this module, used to find out whether a
     * simulation model got generated.
     */
    public LiveModuleGeneratePtf(LiveModule lm, LiveModuleGenerateHdl lmgh) {
        this.lm = lm;
        this.lmgh = lmgh;
    }

    /**
     * Does module m have anything with bridgesToMaster specified?
     *
     * @param m the module
     * @return true if module has any IConnectionPoints that specify bridgesToMaster
     */
    static boolean anyBridges(IModule m) {
        for (IConnectionPoint p : m.getConnectionPoints()) {
            Object o = ElementUtils.getValueOrNull(
                        p, "bridgesToMaster",
                        IConnectionPoint.class);
            // The value itself is ignored: a non-null bridgesToMaster on any one connection point
            // makes the module a bridge.
            if (o != null) return true;
        }
        return false;
    }

    /**
     * Generates the ptf file.
     *
     * @param receiver message receiver
     * @return a node containing the module, ready for serialization, or {@code null} if
     *         there is no module.
     */
    public AltNode generatePTF(IMessageLogger receiver) {
        if (lm == null) return null;

        AltNode modulePTF = new AltNode();
        modulePTF.setKey("MODULE");

        modulePTF.setValue(lm.getName());
        modulePTF.setValue("class", "no_legacy_module");

        BeanElementClass<BeanElement> ec = lm.getElementClass();
        modulePTF.setValue("class_version", ec.getVersion().toString());
        modulePTF.setValue("gtf_class_name", ec.getName());
        modulePTF.setValue("gtf_class_version", ec.getVersion().toString());

        boolean isBridge = anyBridges(lm);
        boolean instantiateInSystemModule = lm.instantiateInSystemModule();

        // Do_Not_Generate is always true, and Is_Bridge comes from anyBridges.
        modulePTF.setValue("SYSTEM_BUILDER_INFO/Do_Not_Generate", true);
        modulePTF.setValue("SYSTEM_BUILDER_INFO/Instantiate_In_System_Module", instantiateInSystemModule);
        modulePTF.setValue("SYSTEM_BUILDER_INFO/Is_Bridge", isBridge);

        List<FileInfo> allFiles = lm.getFiles();

        // Only simulation-usage files are sorted. By its file type, each goes into either the HDL
        // list or the PLI list, never both.
        List<FileInfo> fileInfos = LiveModuleUtils.findFiles(allFiles, FileInfo.EFileUsage.SIMULATION);
        List<String> simulationHdlFiles = new ArrayList<String>();
        List<String> pliFiles = new ArrayList<String>();
        for (FileInfo fi : fileInfos) {
            String path = fi.getPath();
            FileType type = LiveModuleGenerateFileSets.getFileType(path);
            switch (type) {
            case VHDL:
            case VHDL_ENCRYPT:
            case VERILOG:
            case VERILOG_ENCRYPT:
            case SYSTEM_VERILOG:
            case SYSTEM_VERILOG_ENCRYPT:
                simulationHdlFiles.add(path);
                break;
            default:
                // Other simulation files count only as PLI plugins for this OS.
                String pluginApi = fi.getPluginApi();
                if (isPluginForThisOS(EPluginTag.PLI, pluginApi)) {
                    pliFiles.add(path);
                }
                break;
            }
        }

        // A generated simulation model replaces the listed simulation HDL files.
        String simgenOutputFile = lmgh.getSimgenOutputFile();
        if (simgenOutputFile != null) {
            // The singleton list replaces every HDL file found above, while the PLI list is kept
            // as it is.
            simulationHdlFiles = Collections.singletonList(simgenOutputFile);
        }

        // Each attribute is written only when its list is non-empty, as one comma-joined string
        // such as "a.v,b.v".
        if (!simulationHdlFiles.isEmpty()) {
            String simulationHdlFileAttrib = AltString.join(simulationHdlFiles, ",");
            modulePTF.setValue("HDL_INFO/Simulation_HDL_Files", simulationHdlFileAttrib);
        }
        if (!pliFiles.isEmpty()) {
            String pliFilesAttrib = AltString.join(pliFiles, ",");
            modulePTF.setValue("HDL_INFO/PLI_Files", pliFilesAttrib);
        }

        if (lm.hasExtension(IElementExtAssignments.class)) {
            IElementExtAssignments ext = lm.getExtension(IElementExtAssignments.class);
            if (ext != null) {
                AltNode wsa = modulePTF.getSection("WIZARD_SCRIPT_ARGUMENTS");
                // Keys without the prefix are skipped, and the values of matching keys are copied
                // unchanged.
                for (String s : ext.getExtAssignments().keySet()) {
                    if (s.startsWith(EMBEDDEDSW_CMACRO_PREFIX)) {
                        String name = s.substring(EMBEDDEDSW_CMACRO_PREFIX.length());
                        String value = ext.getExtAssignments().get(s);
                        wsa.setValue(name, value);
                    }
                }
            }
        }
        return modulePTF;
    }

    enum EPluginTag {
        PLI, WIN32, LINUX, SOLARIS
    }

    /**
     * Shared by all instances and read when the class loads; setOsForTesting replaces it for every
     * later check.
     */
    private static String os = Utilities.getShortOS();

    /**
     * Replace the OS as reported by <code>Utilities.getShortOS()</code>
     * @param newOs a short os name, such as "LINUX"
     */
    static void setOsForTesting(String newOs) {
        os = newOs;
    }

    /**
     * Decodes the API string (a list of tags separated by commas or whitespace, each of
     * which would be valid for an EPluginTag). For a PLI plugin on Windows, the tags
     * <code>PLI,WIN32</code> should be present.
     *
     * @param target the plugin target we're looking for.
     * @param pluginApi a declaration of apis supported by the plugin.
     * @return true if pluginApi contains the target tag and, when the current OS is a
     *         known tag, that OS tag too.
     */
    private boolean isPluginForThisOS(EPluginTag target, String pluginApi) {
        if (pluginApi == null) return false;
        // Tags are matched without regard to case by upper-casing first, and text that valueOf
        // maps to null is dropped. For example, "pli, linux" yields {PLI, LINUX}.
        String[] tagStrs = pluginApi.toUpperCase().split("[\\s,]+");
        EnumSet<EPluginTag> tags = EnumSet.noneOf(EPluginTag.class);
        for (String tagStr : tagStrs) {
            EPluginTag tag = Utilities.valueOf(EPluginTag.class, tagStr);
            if (tag != null) {
                tags.add(tag);
            }
        }
        // On LINUX, "PLI,WIN32" is rejected here, "PLI" alone is rejected too, and "PLI,LINUX"
        // passes. When the OS maps to no tag, only the target tag matters.
        EPluginTag osTag = Utilities.valueOf(EPluginTag.class, os);
        if (osTag != null && !tags.contains(osTag)) {
            // Activated for some other OS, skip it.
            return false;
        }
        if (!tags.contains(target)) return false;  // not activated for the given target
        return true;
    }
}

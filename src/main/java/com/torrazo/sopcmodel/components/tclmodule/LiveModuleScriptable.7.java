/*
 * Implements a live module's Tcl commands as annotated Java methods: each @TclCommand method gives
 * the Tcl command name, its arguments and its kind, and @TclContext limits the script contexts and
 * package versions in which the command is offered. setContext records the current EContext and
 * the LiveModule being worked on, and every command reads that state. Each command first passes
 * its Tcl name to requireContext and returns early (null or nothing) when that returns false. File
 * commands go through findFilt, which picks the class-level lmc list in GLOBAL context and the lm
 * list in every other context. Instance commands work on the ensemble returned by
 * findComposedEnsemble.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFeature;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPackageVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.LeafFile;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleUtils.IFileInfoListThingie;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.XmlFlag;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides Tcl commands for a {@link LiveModule} or a {@link LiveModuleClass}, based on the
 * {@link ReflectiveTclInterpreter}.
 */
public class LiveModuleScriptable {
  /**
   * Contexts for commands in a Live Module script
   */
  static public enum EContext {
    /**
     * Script contexts a command can be limited to through TclContext.contexts; setContext stores
     * the current one.
     */
    DISCOVER, GLOBAL, EDIT, ELABORATE, VALIDATE, GENERATE, COMPOSE, GENERATE2
  }

  /**
   * A Tcl property enum whose values may name files.
   */
  public interface ILiveModulePropertyEnum<T extends Enum<T>> extends ReflectiveTclInterpreter.IPropertyEnum<T> {
    /**
     * Marks a property whose value is a file path; only the OUTPUT_DIRECTORY and
     * _SIMULATION_DIRECTORY generation properties return true here.
     */
    boolean isFile();
  }

  /**
   * Restricts the contexts and package versions in which a Tcl command is available.
   **/
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface TclContext {
    /**
     * With the defaults (empty list, contextsExcept false) no context is listed as allowed;
     * send_message uses contextsExcept = true with an empty list, so no context is denied to it.
     */
    EContext[] contexts() default {};
    // if contextsExcept is false, then the "contexts" is a list of contexts in which the command is allowed.
    // if contextsExcept is true, then the "contexts" is a list of contexts in which the command is denied (all other
    // contexts are allowed).
    boolean contextsExcept() default false;
    /**
     * UNSET on either bound leaves that end of the package version range open.
     */
    EPackageVersion minVersion() default EPackageVersion.UNSET;
    EPackageVersion maxVersion() default EPackageVersion.UNSET;
  }

  /**
   * Enumerates the file properties of a live module
   */
  static public enum EFileProperty implements ILiveModulePropertyEnum<EFileProperty> {
    /**
     * Every constant here uses the one-argument constructor, so isFile is false for all five; the
     * four Boolean ones are usage flags and PLUGIN_API holds a string.
     */
    SYNTHESIS(Boolean.class),
    SIMULATION(Boolean.class),
    SDC(Boolean.class),
    _EXAMPLE(Boolean.class),
    PLUGIN_API(String.class);

    private Class<?> type;
    private boolean isFile;
    /**
     * Starts as true and is never changed, so every file property persists.
     */
    private boolean isPersist = true;


    private EFileProperty() {
      this(String.class);
    }

    private EFileProperty(Class<?> type) {
      this(type, false);
    }
    private EFileProperty(Class<?> type, boolean isFile) {
      this.type = type;
      this.isFile = isFile;
    }
    @Override
    public Class<?> getType() {
      return type;
    }
    /**
     * File properties have no aliases; each resolves to itself.
     */
    public EFileProperty resolveAlias() {
      return this;
    }
    @Override
    public boolean isFile() {
      return isFile;
    }
    public boolean isPersist() {
      return isPersist;
    }
  }

  /**
   * Enumerates the generation properties of a live module
   */
  static public enum EGenerationProperty implements ILiveModulePropertyEnum<EGenerationProperty> {
    /**
     * OUTPUT_DIRECTORY and _SIMULATION_DIRECTORY are String properties flagged as files; the other
     * three use the no-argument constructor, so they are non-file Strings.
     */
    _LANGUAGE, HDL_LANGUAGE, OUTPUT_DIRECTORY(String.class, true), OUTPUT_NAME, _SIMULATION_DIRECTORY(String.class, true);

    private Class<?> type;
    private boolean isFile;
    
    private EGenerationProperty() {
      this(String.class);
    }

    private EGenerationProperty(Class<?> type) {
      this(type, false);
    }
    
    @Override
    public Class<?> getType() {
      return type;
    }
    
    /**
     * _LANGUAGE is an alias: get_generation_property _LANGUAGE looks up HDL_LANGUAGE in the
     * generation properties map.
     */
    public EGenerationProperty resolveAlias() {
      if (this == _LANGUAGE)
        return HDL_LANGUAGE;
      else 
        return this;
    }
    
    private EGenerationProperty(Class<?> type, boolean isFile) {
      this.type = type;
      this.isFile = isFile;
    }
    @Override
    public boolean isFile() {
      return isFile;
    }
    /**
     * Generation properties are never persisted, unlike file properties.
     */
    public boolean isPersist() {
      return false;
    }
  }

  /**
   * Allows MissingModule instances to be created when add_instance cannot find the requested module.
   */
  private boolean allowMissingModule = false;

  /**
   * Non-level flags of send_message: AUTHORING switches to the authoring message description and
   * TEXT turns off HTML handling of the message text.
   */
  private enum LoggerFlags {
    AUTHORING, TEXT
  }

  
  @SuppressWarnings("static-method")
  @TclCommand(
    name = "send_message",
    requiredArgs = 2,
    argNames = {
      "level", "message"
    },
    commandType = CommandType.OTHER,
    object = ""
  )
  @TclContext(contextsExcept = true)
  public void loggerMessage(List<String> flags, String message) {
    if (!requireContext("send_message"))
      return;
    EMessageLevel level = null;
    Msgs desc = Msgs.USER_MESSAGE;
    boolean html = true;
    // Each flag is read as a message level first and as a LoggerFlags value otherwise; a flag that
    // is neither is ignored.
    for (String flag : flags) {
      EMessageLevel l = Utilities.valueOf(EMessageLevel.class, flag);
      if (l != null) {
        // When several level flags are given, the one with the greater getSeverity wins, whatever
        // order they come in.
        if (level == null || l.getSeverity() > level.getSeverity()) {
          level = l;
        }
      } else {
        LoggerFlags f = Utilities.valueOf(LoggerFlags.class, flag);
        if (f == LoggerFlags.AUTHORING)
          desc = Msgs.USER_MESSAGE_AUTHORING;
        else if (f == LoggerFlags.TEXT) {
          html = false;
        }
      }
    }
    // No level flag at all means an Info message.
    if (level == null)
      level = EMessageLevel.Info;
    if (!html) {
      // In TEXT mode the text is escaped so that it shows literally; "&" is replaced first,
      // otherwise the "&" in a new "&lt;" would be escaped again. Example: "a<b & c" becomes
      // "a&lt;b &amp; c".
      message = message.replaceAll("\\&", "&amp;").replaceAll("\\<", "&lt;");
    }
    final Message m = MessageUtils.messageF(getCulprit(), EMessageID.Other, desc, level, new Object[] {
      message
    });
    IMessageLogger log = getLogger();
    // A StoppingMessageLogger gets the two-argument receiveMessage with false; any other non-null
    // logger gets the plain call, and a null logger drops the message.
    if (log instanceof LiveModuleTclInterpreter.StoppingMessageLogger) {
      LiveModuleTclInterpreter.StoppingMessageLogger sml = (LiveModuleTclInterpreter.StoppingMessageLogger) log;
      sml.receiveMessage(m, false);
    } else if (log != null) {
      log.receiveMessage(m);
    }
  }

  /**
   * A null array gives an empty list; each entry is resolved against getTclCurrentDir(), so
   * relative names in a script refer to the script's current directory.
   */
  private List<String> newFileList(String[] x) {
    List<String> result = new ArrayList<String>();
    if (x != null) {
      for (String f : x) {
        result.add(AltFile.getAbsolutePath(getTclCurrentDir(), f));
      }
    }
    return result;
  }

  /**
   * Sets synthesis files, resolved against the Tcl current directory
   */
  public void setSynthesisFiles(String[] synthesisFiles) {
    // When lmc is null the call does nothing, so the files are dropped without an error.
    if (lmc != null)
      lmc.setSynthesisFiles(newFileList(synthesisFiles));
  }

  /**
   * Sets simulation files, resolved against the Tcl current directory
   */
  public void setSimulationFiles(String[] simulationFiles) {
    if (lmc != null)
      lmc.setSimulationFiles(newFileList(simulationFiles));
  }


  
  @TclCommand(
    name = "get_project_property",
    requiredArgs = 1,
    argNames = {
      "property"
    },
    commandType = CommandType.OTHER,
    object = ""
  )
  @TclContext(contextsExcept = true, contexts = {
    EContext.GLOBAL, EContext.COMPOSE
  }, maxVersion = EPackageVersion.ACDS_9_0
  )
  public Object getProjectProperty(EProjectProperty property) {
    if (!requireContext("get_project_property"))
      return null;
    Object result = null;
    boolean danger = false;
    // Properties without a case here fall to default and return null.
    switch (property) {
    case _DEVICE_FAMILY_FEATURES: {
        Collection<EDeviceFeature> features = lm.getDeviceFamilyFeatures();
        // The feature collection becomes an EDeviceFeature array; when lm reports no collection
        // the result stays null.
        if (features != null)
          result = features.toArray(new EDeviceFeature[0]);
        break;
      }
    case _DEVICE_FAMILY_NAME:
      result = lm.getDeviceFamily();
      break;
    case _QUARTUS_PROJECT_DIRECTORY:
      result = lm.getQuartusProjectDirectory();
      // The two Quartus project values are still returned, but with a DANGEROUS_PROJECT_PROPERTY
      // warning naming the property in lower case.
      danger = true;
      break;
    case _QUARTUS_PROJECT_NAME:
      result = lm.getQuartusProjectName();
      danger = true;
      break;
    case _QUARTUS_ROOTDIR:
      result = LiveModuleTclInterpreter.getQuartusHome();
      break;
    default:
      break;
    }
    if (danger) {
      warningF(Msgs.DANGEROUS_PROJECT_PROPERTY, property.toString().toLowerCase());
    }
    return result;
  }
  
  @TclCommand(
    name = "get_generation_properties",
    commandType = CommandType.OTHER,
    object = ""
  )
  @TclContext(contextsExcept = true)
  public EGenerationProperty[] getGenerationProperties() {
    if (!requireContext("get_generation_properties"))
      return null;
    return EGenerationProperty.values();
  }
  
  @TclCommand(
    name = "get_generation_property",
    requiredArgs = 1,
    argNames = {
      "property"
    },
    commandType = CommandType.OTHER,
    object = ""
  )
  @TclContext(contexts = {EContext.GENERATE})
  public Object getGenerationProperty(EGenerationProperty property) {
    if (!requireContext("get_generation_property"))
      return null;
    Object result = null;
    // Aliases are resolved before the lookup, so _LANGUAGE and HDL_LANGUAGE read the same map
    // entry.
    property = resolveAliasWithWarning(property);
    LiveModule mod = getLm();
    Map<EGenerationProperty, String> gps = mod.getGenerationProperties();
    // A property with no entry in the module's map returns null.
    result = gps.get(property);
    return result;
  }

  public void setLibraryFiles(String[] libraryFiles) {
    if (lmc != null)
      lmc.setLibraries(newFileList(libraryFiles));
  }



  /**
   * context and lm are always set together; every command and findFilt depend on them, so this
   * must run before a script's commands are dispatched.
   */
  public void setContext(EContext context, LiveModule lm) {
    this.context = context;
    this.lm = lm;
  }

  public EContext getContext() {
    return context;
  }

  
  @SuppressWarnings("unchecked")
  private <T extends Enum<T>> T resolveAliasWithWarning(T orig) {
    // Returns the alias target for ILiveModulePropertyEnum values and the argument unchanged for
    // any other enum; it logs nothing itself.
    T result = orig;
    if (orig instanceof ILiveModulePropertyEnum<?>) {
      ILiveModulePropertyEnum<T> prop = (ILiveModulePropertyEnum<T>) orig;
      result = prop.resolveAlias();
    }
    return result;
  }

  /**
   * Returns true only when the property was stored. PLUGIN_API stores the value's string form
   * (null stays null); any other property must match an EFileUsage constant of the same name, and
   * its usage is set from stringToBoolean of the value, or false for a null value.
   */
  private static boolean setFiProperty(FileInfo fi, EFileProperty p, Object value) {
    if (fi != null && p != null) {
      boolean valueB = false;
      if (value != null) {
        valueB = AltString.stringToBoolean(value.toString());
      }
      if (p == EFileProperty.PLUGIN_API) {
        fi.setPluginApi(value == null ? null : value.toString());
        return true;
      }
      FileInfo.EFileUsage usage = Utilities.valueOf(FileInfo.EFileUsage.class, p.name());
      if (usage != null) {
        fi.setUsage(usage, valueB);
        return true;
      }
    }
    return false;
  }

  private IFileInfoListThingie findFilt() {
    IFileInfoListThingie filt;
    // GLOBAL file commands act on the class-level list in lmc; all other contexts act on the
    // instance's list in lm.
    if (context == EContext.GLOBAL)
      filt = lmc;
    else
      filt = lm;
    return filt;
  }

 
  
  @TclCommand(
      name = "add_file",
      requiredArgs = 1,
      argNames = {
          "path", "properties",
      },
      commandType = CommandType.ADD,
      object = "module",
      element = "file"
      )
  @TclContext(contexts = {EContext.GLOBAL, EContext.ELABORATE, EContext.GENERATE})
  public String addFile(String filePath, EFileProperty... booleanProperties) {
    if (!requireContext("add_file"))
      return null;
    // In ELABORATE context the command returns null whenever errorFromVersion returns true for
    // ACDS_9_1 and the deprecation message.
    if (EContext.ELABORATE == getContext() && errorFromVersion(EPackageVersion.ACDS_9_1, Msgs.DEPRECATED_ELAB_ADDFILE))
      return null;
    filePath = AltFile.getAbsolutePath(getTclCurrentDir(), filePath);
    if (EContext.GENERATE == getContext()) {
      // in GENERATE context, the file must lie in the generation output directory and its name must begin with the
      // generation output name.
      Map<EGenerationProperty, String> gps = getLm().getGenerationProperties();
      String outputDir = gps.get(EGenerationProperty.OUTPUT_DIRECTORY);
      String outputName = gps.get(EGenerationProperty.OUTPUT_NAME);
      String leafName = AltFile.getName(filePath);
      // Example: OUTPUT_NAME "foo" accepts "/out/foo_top.v" (leaf "foo_top.v") but not
      // "/out/bar.v".
      boolean allowed = leafName.startsWith(outputName);
      // A leaf name that does not start with the output name can still pass in lmc's DDR 9.1
      // exception mode, through fileNameOkForDdrHack.
      if (!allowed && lmc.isDdr91ExceptionMode())
        allowed = fileNameOkForDdrHack(filePath, outputName, outputDir, booleanProperties);
      if (!allowed) {
        if (errorFromVersion(EPackageVersion.ACDS_9_1, Msgs.ADDFILE_BAD_LEAFNAME, leafName))
          return null;
      }
      // The directory check is a string prefix test on the absolute path against OUTPUT_DIRECTORY.
      if (!filePath.startsWith(outputDir)) {
        if (errorFromVersion(EPackageVersion.ACDS_9_1, Msgs.STATIC_ADDFILE_FROM_GEN, filePath))
          return null;
      } else {
        String fileDir = AltFile.getParent(filePath);
        // A file in a subdirectory of the output directory is rejected outside exception mode; in
        // this branch the command returns null whatever errorFromVersion reports.
        if (!fileDir.equals(outputDir) && !lmc.isDdr91ExceptionMode()) {
          errorFromVersion(EPackageVersion.ACDS_9_1, Msgs.SUBDIR_ADDFILE_FROM_GEN, filePath);
          return null;
        }
      }
    }
    IFileInfoListThingie filt = findFilt();
    FileInfo fi = new FileInfo(filePath, false, false);
    // Without a property list the file is marked for both synthesis and simulation.
    if (booleanProperties == null) {
      setFiProperty(fi, EFileProperty.SYNTHESIS, Boolean.TRUE);
      setFiProperty(fi, EFileProperty.SIMULATION, Boolean.TRUE);
    } else {
      for (EFileProperty p : booleanProperties) {
        // Only Boolean-typed properties are applied, so PLUGIN_API in the list sets nothing.
        if (p.getType() == Boolean.class)
          setFiProperty(fi, p, Boolean.TRUE);
      }
    }
    // warn if a file used for simulation is encrypted
    if (fi.getUsage(FileInfo.EFileUsage.SIMULATION)) {
      boolean fileIsEncrypted = LiveModuleGenerateFileSets.fileIsEncrypted(fi.getPath());
      if (fileIsEncrypted)
        warningF(Msgs.ADDFILE_ENCRYPTED_SIM, fi.getPath());
    }
    boolean duplicate = false;
    // GLOBAL files are the reference set; files added in other contexts are checked against lmc's
    // leaf files.
    if (getContext() != EContext.GLOBAL) {
      // check for duplicate "leaf" - e.g. duplicate file name/file type pairs
      Set<LeafFile> globalLeaves = lmc.getLeafFiles();
      for (LeafFile leaf : fi.getLeafFiles()) {
        if (globalLeaves.contains(leaf)) {
          String contextName = getContext().toString().toLowerCase();
          errorF(Msgs.DUPLICATE_LEAF_FILE_GENERATION, leaf, contextName);
          // keep searching, so that every duplicate is reported
          duplicate = true;
        }
      }
    }
    // A file with any duplicate leaf is not added, yet the resolved path is still returned.
    if (!duplicate) {
      LiveModuleUtils.addFile(filt, fi);
    }
    return filePath;
  }

  /**
   * All three conditions must hold. Example: outputDir "/out/", outputName "ddr", path
   * "/out/ddr_ex/a.v" gives remainder "ddr_ex/a.v", which starts with "ddr", so the result is true
   * if _EXAMPLE is among the properties.
   */
  private boolean fileNameOkForDdrHack(String filePath, String outputName, String outputDir,
      EFileProperty[] booleanProperties) {
    if (!filePath.startsWith(outputDir))
      return false;
    // The remainder after the output directory must begin with the output name, which lets such
    // files sit in a subdirectory named after the output.
    String subdirs = filePath.substring(outputDir.length());
    if (!subdirs.startsWith(outputName))
      return false;
    for (EFileProperty prop : booleanProperties) {
      if (prop == EFileProperty._EXAMPLE)
        return true;
    }
    return false;
  }

  
  @TclCommand(
    name = "get_file_properties",
    commandType = CommandType.LIST,
    object = "file",
    element = "file$property"
  )
  @TclContext(contextsExcept = true, minVersion = EPackageVersion.ACDS_9_1)
  public EFileProperty[] getFileProperties() {
    if (!requireContext("get_file_properties"))
      return null;
    return EFileProperty.values();
  }


  
  @TclCommand(
      name = "get_file_property",
      requiredArgs = 2,
      argNames = {
          "filePathOrFragment", "property"
      },
      commandType = CommandType.GET,
      object = "file",
      element = "file$property"
      )
  @TclContext(contextsExcept = true, contexts = EContext.COMPOSE)
  public Object getFileProperty(String filePath, EFileProperty p) {
    if (!requireContext("get_file_property"))
      return null;
    Object result = null;
    IFileInfoListThingie filt = findFilt();
    // The argument may be a full path or a fragment, as its Tcl argument name says; matching is
    // left to LiveModuleUtils.findFile.
    FileInfo fi = LiveModuleUtils.findFile(filt, filePath);
    if (fi == null)
      errorF(Msgs.NO_FILE, filePath);
    else {
      if (p == EFileProperty.PLUGIN_API) {
        String pluginApi = fi.getPluginApi();
        // An unset plugin API reads as an empty string, not null, so the Tcl script always gets a
        // value.
        return (pluginApi == null) ? "" : pluginApi;
      }
      FileInfo.EFileUsage usage = Utilities.valueOf(FileInfo.EFileUsage.class, p);
      // Usage properties return the file's Boolean usage flag; a property with no matching usage
      // reports UNIMPLEMENTED and returns null.
      if (usage != null)
        result = fi.getUsage(usage);
      else
        errorF(Msgs.UNIMPLEMENTED, EFileProperty.class.getSimpleName(), p.name());
    }
    return result;
  }

  
  @TclCommand(
      name = "set_file_property",
      requiredArgs = 3,
      argNames = {
          "filePathOrFragment", "property", "value"
      },
      commandType = CommandType.SET,
      object = "file",
      element = "file$property",
      xmlFlags = {
          XmlFlag.ATTRIB_ON_PARENT
      })
  @TclContext(contexts = {
      EContext.GLOBAL, EContext.ELABORATE, EContext.GENERATE
  })
  public Object setFileProperty(String filePath, EFileProperty p, Object value) {
    if (!requireContext("set_file_property"))
      return null;
    Object result = null;
    IFileInfoListThingie filt = findFilt();
    List<FileInfo> files = filt.getFiles();
    // Looks the file up in the same context-selected list that get_file_property uses, so the
    // read-back below finds the same file.
    FileInfo fi = LiveModuleUtils.findFile(files, filePath);
    if (fi == null)
      errorF(Msgs.NO_FILE, filePath);
    if (fi != null) {
      boolean did = setFiProperty(fi, p, value);
      if (!did)
        errorF(Msgs.UNIMPLEMENTED, EFileProperty.class.getSimpleName(), p.name());
      else {
        // The returned value is read back through get_file_property, so the script sees the stored
        // form, e.g. "yes" given for SDC comes back as the Boolean that stringToBoolean produced.
        result = getFileProperty(filePath, p);
      }
    }
    return result;
  }

  @TclCommand(
    name = "get_files",
    commandType = CommandType.LIST,
    object = "module",
    element = "file"
  )
  @TclContext(contextsExcept = true, contexts = EContext.COMPOSE)
  public String[] getFiles() {
    if (!requireContext("get_files"))
      return null;
    List<String> result = new ArrayList<String>();
    IFileInfoListThingie filt = findFilt();
    List<FileInfo> fis = filt.getFiles();
    // Paths come back in the list's order, as stored when the files were added.
    for (FileInfo fi : fis) {
      result.add(fi.getPath());
    }
    String[] resultA = result.toArray(new String[0]);
    return resultA;
  }
  
  

  @TclCommand(
    name = "get_instances",
    commandType = CommandType.LIST,
    object = "module",
    element = "instance"
  )
  @TclContext(contexts = {
    EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE
  }, minVersion = EPackageVersion.ACDS_9_1
  )
  public String[] getInstances() {
    if (!requireContext("get_instances"))
      return null;
    Ensemble ensemble = findComposedEnsemble(false);
    List<String> instanceNames = new ArrayList<String>();
    // getElements is called with true and only IModule elements are kept; their names form the
    // result.
    List<IModule> instances = ensemble.getElements(IModule.class, true);
    for (IModule instance : instances) {
      instanceNames.add(instance.getName());
    }
    return instanceNames.toArray(new String[instanceNames.size()]);
  }


  @TclCommand(
    name = "add_instance",
    requiredArgs = 2,
    argNames = {
      "name", "type", "version",
    },
    commandType = CommandType.ADD,
    object = "module",
    element = "instance"
  )
  @TclContext(contexts = {
    EContext.GLOBAL, EContext.COMPOSE
  }, minVersion = EPackageVersion.ACDS_9_1
  )
  public String addInstance(String instanceName, String entityName, String version) {
    if (!requireContext("add_instance"))
      return null;
    Ensemble ensemble = findComposedEnsemble(false);
    // A blank version counts as no version.
    if (AltString.isBlank(version))
      version = null;
    IVersion ver = Version.create(version);
    int[] verNums = ver.getNumbers();
    // A version with fewer than two number parts is discarded. Example: "13" gives one number, so
    // the latest module is used, while "13.1" is kept.
    if (verNums == null || verNums.length < 2)
      ver = null;
    Object o = createModule(entityName, ver);
    // When the requested version is not found the latest one is tried, and the warning names both
    // the requested and the used version.
    if (o == null && ver != null) {
      o = createModule(entityName, null);
      if (o != null)
        warningF(Msgs.USED_LATEST_MODULE_VERSION, entityName, version,
                ((IModule) o).getElementClass().getVersion().getShortString());
    }
    // Only when allowMissingModule is set does an unknown module become a MissingModule
    // placeholder carrying the requested name, kind and version.
    if (o == null && allowMissingModule) {
      MissingModule mm = MissingModule.create();
      mm.setName(instanceName);
      mm.setModuleKind(entityName);
      mm.setModuleVersion(ver);
      o = mm;
    }
    if (o == null) {
      if (version == null)
        errorF(Msgs.MODULE_NOT_FOUND, entityName);
      else
        errorF(Msgs.MODULE_NOT_FOUND_VERSION, entityName, version);
      return null;
    }
    // The name is checked only after a module was found, so an unknown type is reported before a
    // bad name.
    if (!checkSafeName(instanceName)) {
      errorF(Msgs.BAD_INSTANCE_NAME, instanceName);
      return null;
    }
    for (IModule exist : ensemble.getModules()) {
      // Names are compared case-insensitively, so adding "CPU" fails when "cpu" exists, and the
      // error shows the existing spelling.
      if (exist.getName().equalsIgnoreCase(instanceName)) {
        errorF(Msgs.INSTANCE_NAME_EXISTS, exist.getName());
        return null;
      }
    }
    ((IModule) o).setName(instanceName);
    ensemble.addElement((IElement) o);

    return instanceName;
  }

  
  
  /**
   * Current script context, set only by setContext; findFilt and the GENERATE and ELABORATE checks
   * in add_file read it.
   */
  private EContext context;
  /**
   * Class-level data; the set*Files methods do nothing when it is null, and GLOBAL file commands
   * read and write its file list.
   */
  private LiveModuleClass lmc;
  /**
   * Module instance given to setContext; commands outside GLOBAL read its files and generation
   * properties.
   */
  private LiveModule lm;

}

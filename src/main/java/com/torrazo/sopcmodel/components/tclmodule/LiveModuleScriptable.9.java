/*
 * Exposes Tcl commands, marked with TclCommand and TclContext annotations, that scripts use to
 * build a module class definition, its catalog card, or a module instance, and to query instances
 * inside a composed ensemble. Every command first calls requireContext with its own Tcl name and
 * returns null or nothing when that check fails. Which object a command changes depends on the
 * shared context field: for example, DISCOVER writes to the card, and GLOBAL writes to the class.
 * Filesets are declared in GLOBAL through add_fileset, and their files are added later in
 * GENERATE2 through add_fileset_file.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl.EDocType;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileAttribute;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileKind;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileSetKind;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.ECallback;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPackageVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPreviewTransformName;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.LmcFileSet;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.transforms.avalon.AvalonTransform;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.IPropertyEnum;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.XmlFlag;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds the targets that commands act on: the class, the instance and the card. Which of them a
 * command reads depends on context, so a field that the current phase never uses may be unset.
 */
public class LiveModuleScriptable
{

  private LiveModuleClass lmc; // The module def we are creating
  private LiveModule lm; // The module instance we are creating

  private CatalogCard card; // The card we're creating
  private IMessageLogger logger;


  /**
   * getTclCurrentDir also falls back to this when a class exists but reports no base directory of
   * its own.
   */
  private String baseDirectory; // The tcl files directory if no lmc is available

  /**
   * Compared by identity in addDocumentationLink and findComposedEnsemble to choose between the
   * card, the class and the instance.
   */
  private EContext context;

  /**
   * Phases in which a script runs; TclContext annotations name these to limit where each command
   * is allowed.
   */
  public enum EContext {
    DISCOVER,
    GLOBAL,
    EDIT,
    ELABORATE,
    VALIDATE,
    GENERATE,
    COMPOSE,
    GENERATE2;
  }

  /**
   * Kept at run time so the rules can be read by reflection from each command method; the version
   * bounds default to UNSET when a command gives none.
   */
  @Retention(value = RetentionPolicy.RUNTIME)
  @Target(value = ElementType.METHOD)
  public static @interface TclContext {

    EContext[] contexts() default {};

    /**
     * Only callHelper and getFilesetProperties set this to true, and both leave contexts empty.
     */
    boolean contextsExcept() default false;

    LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;

    LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;

  }


  /**
   * Properties that get_instance_port_property accepts; each constant carries the Java type of its
   * value.
   */
  public enum EPortProperty
           implements ILiveModulePropertyEnum<EPortProperty>
  {
    DIRECTION(IPort.Direction.class),
    WIDTH(String.class),
    WIDTH_EXPR(String.class),
    VHDL_TYPE(LiveModuleUtils.EPortVhdlType.class),
    TERMINATION(Boolean.class),
    TERMINATION_VALUE(BigInteger.class),
    _FIELD_LIST(String.class),
    DRIVEN_BY(String.class),
    ROLE(String.class),
    FRAGMENT_LIST(String[].class);

    private EPortProperty(Class<?> type)
    {
      this.type = type;
    }

    public Class<?> getType()
    {
      return this.type;
    }

    /**
     * No constant is an alias, so every constant resolves to itself, and each one reports isFile
     * false and isPersist true.
     */
    public EPortProperty resolveAlias()
    {
      return this;
    }

    public boolean isFile()
    {
      return false;
    }

    public boolean isPersist()
    {
      return true;
    }

    private Class<?> type;
  };


  /**
   * Looks up the instance in the composed ensemble, then finds the named interface and then the
   * property on it; each lookup that fails reports its own error and returns null.
   */
  @TclCommand(name = "get_instance_interface_property", requiredArgs = 3,
              argNames = {"instance", "interface", "property"},
              commandType = CommandType.OTHER,
              object = "instance")
  @TclContext(contexts = {EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE},
              minVersion = EPackageVersion.ACDS_9_1)
  // Get the property's value.
  public String getInstanceInterfaceProperty(String instanceName, String ifaceName, String property)
  {
    if(!requireContext("get_instance_interface_property"))
      return null;

    // Passing false skips validation, so values are read from the ensemble as it was last
    // composed.
    Ensemble ensemble = findComposedEnsemble(false);
    IModule m = EnsembleUtils.findModule(ensemble, instanceName);
    // A MissingModule placeholder counts as not found, just like an absent instance.
    if(m == null || m instanceof MissingModule)
    {
      errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
      return null;
    }

    IConnectionPoint ifs = ElementUtils.getConnectionPoint(m, ifaceName);
    if(ifs == null)
    {
      errorF(Msgs.INSTANCE_IFACE_NOT_FOUND, ifaceName, instanceName);
      return null;
    }

    IParameterDescriptor<?> param = findParameter(ifs, property);
    if(param == null)
    {
      errorF(Msgs.INSTANCE_IFACE_NO_PROPERTY, ifaceName, instanceName, property);
      return null;
    }
    // Reads the value under the descriptor's own name rather than the string the caller passed.
    return getParameter(ifs, param.getName());
  }


  /**
   * Follows the same instance and interface lookup as get_instance_interface_property, then
   * returns the interface's port names in iteration order.
   */
  @TclCommand(name = "get_instance_interface_ports", requiredArgs = 2,
              argNames = {"instance", "interface"},
              commandType = CommandType.OTHER,
              object = "instance")
  @TclContext(contexts = {EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE},
              minVersion = EPackageVersion.ACDS_9_1)
  public String[] getInstanceInterfacePorts(String instanceName, String ifaceName)
  {
    if(!requireContext("get_instance_interface_ports"))
      return null;
    Ensemble ensemble = findComposedEnsemble(false);
    IModule m = EnsembleUtils.findModule(ensemble, instanceName);
    if(m == null || m instanceof MissingModule)
    {
      errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
      return null;
    }

    IConnectionPoint ifs = ElementUtils.getConnectionPoint(m, ifaceName);
    if(ifs == null)
    {
      errorF(Msgs.INSTANCE_IFACE_NOT_FOUND, ifaceName, instanceName);
      return null;
    }
    Collection<IPort> ports = Utilities.nonNull(ifs.getPorts());
    // Sized to the port count; an interface with no ports gives an empty array, not null.
    List<String> resultL = new ArrayList<String>(ports.size());
    for(IPort p: ports)
    {
      resultL.add(p.getName());
    }

    return resultL.toArray(new String[resultL.size()]);
  }

  /**
   * Finds the port directly on the instance by name, without going through any interface, and then
   * reads the requested property from it.
   */
  @TclCommand(name = "get_instance_port_property", requiredArgs = 3,
              argNames = {"instance", "name", "property"},
              commandType = CommandType.OTHER,
              object = "instance")
  @TclContext(contexts = {EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE},
              minVersion = EPackageVersion.ACDS_9_1)
  public Object getInstancePortProperty(String instanceName, String portName, EPortProperty property)
  {
    if(!requireContext("get_instance_port_property"))
      return null;

    Ensemble ensemble = findComposedEnsemble(false);
    IModule m = EnsembleUtils.findModule(ensemble, instanceName);
    if(m == null || m instanceof MissingModule)
    {
      errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
      return null;
    }

    IPort p = ElementUtils.getPort(m, portName);
    if(p == null)
    {
      errorF(Msgs.INSTANCE_IFACE_PORT_NOT_FOUND, portName, instanceName);
      return null;
    }

    Object result = getPublicPortProperty(p, property);
    return result;
  }



  // ------------------------- Module properties ---------------


  @TclCommand(name = "add_documentation_link", requiredArgs = 2,
              argNames = {"title", "fileOrUrl"},
              commandType = CommandType.OTHER,
              object = "documentation",
              element = "link")
  @TclContext(contexts = {EContext.GLOBAL, EContext.DISCOVER})
  public void addDocumentationLink(String title, String fileOrUrl)
  {
    if(!requireContext("add_documentation_link"))
      return;
    // The card's method takes its arguments as title, type and URL, while the class's method takes
    // type, title and URL; the document type is always OTHER.
    if(this.context == EContext.DISCOVER)
    {
      card.addDocumentUrl(title, EDocType.OTHER, fileOrUrl);
    }
    else
    {
      lmc.addDocumentationLink(EDocType.OTHER, title, fileOrUrl);
    }
  }


  // The composed ensemble of the class in the global context, otherwise of the instance.
  private Ensemble findComposedEnsemble(boolean validated)
  {
    Ensemble result;
    // GLOBAL uses the class's composed ensemble and any other context uses the instance's. With
    // validation on, the class path validates the ensemble while the instance path updates borders
    // and propagates system info. Every caller in this file passes false.
    if(this.context == EContext.GLOBAL)
    {
      result = lmc.getComposedEnsemble(true);
      if(validated)
        result.validate(null);
    }
    else
    {
      result = lm.getComposedEnsemble(true);
      if(validated)
        lm.updateBorderAndPropagateSystemInfo();
    }
    return result;
  }


  @TclCommand(name = "call_helper", requiredArgs = 1,
              argNames = {"methodName", "args"},
              commandType = CommandType.OTHER,
              object = "module")
  @TclContext(contextsExcept = true,
              minVersion = EPackageVersion.ACDS_9_1)
  public String callHelper(String methodName, List<String> args)
  {
    if(!requireContext("call_helper"))
      return null;
    // Without a helper on the class, the command quietly returns null and reports no error.
    LiveModuleHelper helper = lmc.getHelper();
    if(helper == null)
      return null;
    // Any Tcl words after methodName arrive as a list and are passed on as an array.
    return helper.callMethod(methodName, args.toArray(new String[args.size()]));
  }

  //-------------------------- Library

  public String getTclCurrentDir()
  {
    String result = null;
    LiveModuleClass lmclass = getLmc();
    // Prefers the class's base directory; baseDirectory is used when there is no class or when the
    // class returns null.
    if(lmclass != null)
      result = lmc.getBaseDirectory();

    if(result == null)
      result = baseDirectory;

    return result;
  }


  @TclCommand(name = "sopc::preview_get_transforms",
              commandType = CommandType.LIST,
              object = "module",
              element = "transform")
  @TclContext(contexts = EContext.GLOBAL,
              minVersion = EPackageVersion.ACDS_9_1)
  public String[] getTransforms()
  {
    if(!requireContext("sopc::preview_get_transforms"))
      return null;
    List<String> transformNames = new ArrayList<String>();
    // At most one transform is stored, so the list holds either nothing or the fixed name
    // "transform", whatever id was used when it was added.
    EPreviewTransformName transform = lmc.getTransform();
    // There is only one possible transform!
    if(transform != null)
    {
      transformNames.add("transform");
    }
    return transformNames.toArray(new String[transformNames.size()]);
  }


  @TclCommand(name = "sopc::preview_add_transform", requiredArgs = 2,
              argNames = {"name", "type"},
              commandType = CommandType.ADD,
              object = "module",
              element = "transform")
  @TclContext(contexts = EContext.GLOBAL,
              minVersion = EPackageVersion.ACDS_9_1)
  public String addTransform(String id, String typeStr)
  {
    if(!requireContext("sopc::preview_add_transform"))
      return null;
    EPreviewTransformName newTransform;
    EPreviewTransformName transform;

    // The type string is turned into an EPreviewTransformName through Utilities.valueOf.
    newTransform = (EPreviewTransformName) Utilities.valueOf(EPreviewTransformName.class, typeStr);
    transform = lmc.getTransform();
    // There is only one possible transform!
    if(transform != null)
    {
      if(transform != newTransform)
      {
        errorF(Msgs.PREVIEW_TRANSFORM_ONLY_ONE);
        return null;
      }
    }
    lmc.setTransform(newTransform);
    return id;
  }


  @TclCommand(name = "sopc::preview_run_transform", requiredArgs = 1,
              argNames = "type",
              commandType = CommandType.OTHER,
              object = "module",
              element = "transform")
  @TclContext(contexts = EContext.COMPOSE,
              minVersion = EPackageVersion.ACDS_10_0)
  public void runTransform(String transformType)
  {
    if(!requireContext("sopc::preview_run_transform"))
      return;
    EPreviewTransformName newTransform = (EPreviewTransformName) Utilities.valueOf(EPreviewTransformName.class, transformType);
    // Only the Avalon MM preview transform has an action here; any other type is accepted and does
    // nothing.
    if(newTransform == EPreviewTransformName.PREVIEW_AVALON_MM_TRANSFORM)
    {
      ILibrarian librarian = lmc.getLibrarian();
      Ensemble composedEnsemble = findComposedEnsemble(false);

      // The transform runs on the composed ensemble with the class's librarian and this object's
      // logger, and its result is then handed to cloneEnsemble together with the composed
      // ensemble.
      IModule transformedEnsemble = AvalonTransform.doAvalonTransform(composedEnsemble, librarian, false, logger);
      EnsembleUtils.cloneEnsemble(transformedEnsemble, composedEnsemble);

    }

  }

  @TclCommand(name = "sopc::preview_remove_instance", requiredArgs = 1,
              argNames = {"name"},
              commandType = CommandType.REMOVE,
              object = "module",
              element = "instance")
  @TclContext(contexts = EContext.COMPOSE,
              minVersion = EPackageVersion.ACDS_10_0)
  public void removeInstance(String instanceName)
  {
    if(!requireContext("sopc::preview_remove_instance"))
      return;

    Ensemble ensemble = findComposedEnsemble(false);
    IModule m = EnsembleUtils.findModule(ensemble, instanceName);
    // Unlike the query commands, a MissingModule is not rejected here, so placeholders can be
    // removed too.
    if(m == null)
    {
      errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
      return;
    }

    // Remove element now that we have checked
    ensemble.removeElement(m);
  }


  //--------------------- Callbacks ------

  public enum ScriptLanguage
  {
    /**
     * The only language; addScript returns null for anything else.
     */
    TCL
  }

  @TclCommand(name = "sopc::get_scripts",
              commandType = CommandType.LIST,
              object = "module",
              element = "script",
              deprecated = true)
  @TclContext(contexts = EContext.GLOBAL,
              minVersion = EPackageVersion.ACDS_9_1)
  public Object[] getScripts()
  {
    if(!requireContext("sopc::get_scripts"))
      return null;
    List<Object> scripts = new ArrayList<Object>();
    // Collects, in ECallback declaration order, each callback whose script text is not blank.
    for(ECallback callback : ECallback.values())
    {
      if(AltString.isNotBlank(lmc.getCallback(callback)))
      {
        scripts.add(callback);
      }
    }
    return scripts.toArray(new Object[scripts.size()]);
  }


  @TclCommand(name = "sopc::add_script", requiredArgs = 3,
              argNames = {"when", "language", "code"},
              commandType = CommandType.ADD,
              object = "module",
              element = "script",
              xmlFlags = {XmlFlag.LAST_ARG_DATA},
              deprecated = true)
  @TclContext(contexts = EContext.GLOBAL,
              minVersion = EPackageVersion.ACDS_9_1)
  public String addScript(ECallback when, ScriptLanguage type, String code)
  {
    if(!requireContext("sopc::add_script"))
      return null;
    ScriptLanguage mytype = type;
    String script = code;

    // Anything other than TCL returns null without storing the code or reporting an error.
    if(mytype != ScriptLanguage.TCL)
    {
      return null;
    }
    // Replaces any callback already set for the same point; the constant's name in lower case is
    // returned.
    lmc.setCallback(when, script);
    return when.name().toLowerCase();
  }

  public boolean isCommandsUsed()
  {
    return commandsUsed;
  }

  /**
   * Only read and written through the accessors shown here.
   */
  private boolean commandsUsed = false;

  public void setCommandsUsed(boolean commandsUsed)
  {
    this.commandsUsed = commandsUsed;
  }

  //-------------------------------------- Filesets ---------------

  
  @TclCommand(name = "add_fileset", requiredArgs = 3,
              argNames = {"name", "kind", "callback_proc", "display_name"},
              commandType = CommandType.OTHER,
              object = "module",
              element = "script",
              xmlFlags = {XmlFlag.LAST_ARG_DATA},
              deprecated = false)
  @TclContext(contexts = EContext.GLOBAL)
  public String addFileSet(String name, EFileSetKind kind, String callback, String displayName)
  {
    if(!requireContext("add_fileset"))
           return null;

    // The display name is an optional fourth argument, since only three are required, and the
    // fileset name is returned as given.
    lmc.addFileSet(name, kind, callback, displayName);
    return name;
  }

  @TclCommand(name = "add_fileset_file", requiredArgs = 4,
              argNames = {"filePath", "kind", "fileSource", "contentsOrPath", "attributes"},
              commandType = CommandType.OTHER,
              object = "module",
              element = "script",
              xmlFlags = {XmlFlag.LAST_ARG_DATA},
              deprecated = false)
  @TclContext(contexts = EContext.GENERATE2)
  public String addFileSetFile(String filePath, EFileKind kind, EFileSource source, String contentsOrPath, 
                             EFileAttribute... attributes)
  {
    // An empty string is returned on failure and from the PATH and TEXT branches; only TEMP
    // returns a value from the instance.
    String result = "";
    if(!requireContext("add_fileset_file"))
           return result;
    List<EFileAttribute> attributesL = null;
    // A call with no attributes still leaves attributesL as a list; it stays null only if the
    // array itself is null.
    if (attributes != null)
    {
      attributesL = Arrays.asList(attributes);
    }
    if(source == EFileSource.PATH)
    {
      // A path source is taken relative to the class's Tcl file path; if no file exists there, an
      // error is reported and nothing is added.
      String path = AltFile.append(lmc.getTclFilePath(), contentsOrPath);
      if (!AltFile.isExistingFile(path))
      {
        errorF(Msgs.CMD_NO_FILE, path);
        return result;
      }
      byte[] contents = AltFile.readFileBytes(path);
      lm.addFileSetFile(filePath, kind, contents, attributesL);
    }
    else if (source == EFileSource.TEXT)
    {   
      String contents = contentsOrPath;   
      // String.getBytes() encodes the text with the platform default charset.
      lm.addFileSetFile(filePath, kind, contents.getBytes(), attributesL);
    }
    else if (source == EFileSource.TEMP)
    {
      String tempFileName = contentsOrPath;
      // For TEMP the last argument is a temporary file name, and the instance's result is returned
      // to the script.
      result = lm.addFileSetTempFile(filePath, tempFileName);
    }
      return result;
  }

  /**
   * Says how add_fileset_file reads its fourth argument: as a path to a file, as literal text, or
   * as a temporary file name.
   */
  public enum EFileSource {PATH, TEXT, TEMP};

  
  @TclCommand(name = "get_fileset_properties",
              commandType = CommandType.LIST,
              object = "fileset",
              element = "fileset$property")
  @TclContext(contextsExcept = true,
              minVersion = EPackageVersion.ACDS_9_1)
  // List the fileset properties.
  public EFilesetProperty[] getFilesetProperties()
  {
    if(!requireContext("get_fileset_properties"))
      return null;

    // Returns every fileset property, which is just TOP_LEVEL.
    return EFilesetProperty.values();
  }


  
  @TclCommand(name = "set_fileset_property", requiredArgs = 3,
              argNames = {"fileset", "property", "value"},
              commandType = CommandType.SET,
              object = "fileset",
              element = "fileset$property",
              xmlFlags = {XmlFlag.ATTRIB_ON_PARENT})
  @TclContext(contexts = {EContext.GLOBAL, EContext.ELABORATE,
                          EContext.GENERATE2})
  // Set the fileset's property.
  public Object setFilesetProperty(String fileset,
                                   EFilesetProperty p,
                                   Object value)
  {
    if(!requireContext("set_fileset_property"))
      return null;

    Object result = null;
    // The fileset is always looked up on the class, even in the ELABORATE and GENERATE2 contexts.
    LmcFileSet fs = lmc.getFileSet(fileset);
    if(fs == null)
    {
      errorF(Msgs.NO_FILESET, fileset);
    }
    else
    {
      // Only TOP_LEVEL is handled: its value is stored as a string in fixedName and returned. A
      // missing fileset reports an error and returns null.
      if(p == EFilesetProperty.TOP_LEVEL)
      {
        fs.fixedName = value.toString();
        result = fs.fixedName;
      }
    }
    return result;
  }


  @TclCommand(name = "get_fileset_property", requiredArgs = 2,
              argNames = {"fileset", "property"},
              commandType = CommandType.GET,
              object = "fileset",
              element = "fileset$property",
              xmlFlags = {XmlFlag.ATTRIB_ON_PARENT})
  @TclContext(contexts = {EContext.GLOBAL, EContext.ELABORATE,
                          EContext.GENERATE2})
  // Get the fileset's property.
  public Object getFilesetProperty(String fileset, EFilesetProperty p)
  {
    if(!requireContext("get_fileset_property"))
      return null;

    Object result = null;
    LmcFileSet fs = lmc.getFileSet(fileset);
    if(fs == null)
    {
      errorF(Msgs.NO_FILESET, fileset);
    }
    else
    {
      // Reads back the fixedName that set_fileset_property stored, or null if it was never set.
      if(p == EFilesetProperty.TOP_LEVEL)
      {
        result = fs.fixedName;
      }
    }
    return result;
  }


  /**
   * Adds an isFile flag to the interpreter's property enum contract; both property enums in this
   * class return false from it.
   */
  public interface ILiveModulePropertyEnum<T extends Enum<T>>
           extends IPropertyEnum<T>
  {
    boolean isFile();
  }


  /**
   * Fileset properties for the get and set commands; TOP_LEVEL holds a String, and like the port
   * properties it does not alias, is not a file and is persisted.
   */
  public enum EFilesetProperty
           implements ILiveModulePropertyEnum<EFilesetProperty>
  {

    TOP_LEVEL(String.class);
    private EFilesetProperty(Class<?> type)
    {
      this.type = type;
    }

    public Class<?> getType()
    {
      return this.type;
    }

    public EFilesetProperty resolveAlias()
    {
      return this;
    }

    public boolean isFile()
    {
      return false;
    }

    public boolean isPersist()
    {
      return true;
    }

    private Class<?> type;
  }

}

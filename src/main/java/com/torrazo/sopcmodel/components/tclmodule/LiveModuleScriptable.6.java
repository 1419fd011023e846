/*
 * Exposes a module's ports, connection points and assignments to module Tcl scripts as commands,
 * declared through ReflectiveTclInterpreter annotations on public methods. Each command first
 * calls requireContext with its Tcl name and returns null, or nothing, when that check fails. Port
 * data is split: some properties live on the Port object and others are reached by port name
 * through LiveModulePointsAndPorts. The context field decides whether assignments come from the
 * class-level LiveModuleClass (GLOBAL) or the instance-level LiveModule (any other context).
 * Errors and warnings go through messageF, which puts the current command in front of the
 * arguments, and then to the optional logger.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.util.PortFieldList;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.AltString;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Tcl layer between module scripts and the rest of the model.
 * See also LiveModuleClass.
 */
public class LiveModuleScriptable
{
  /**
   * Which module file context are we in
   */
  private EContext context;

  /**
   * Each constant carries the Java type its value has on set and get, and setPortProperty casts to
   * that type; for every constant resolveAlias returns the constant itself, isFile is false and
   * isPersist is true.
   */
  public enum EPortProperty implements ILiveModulePropertyEnum<EPortProperty>
  {
    DIRECTION(IPort.Direction.class),
    WIDTH(String.class),
    WIDTH_EXPR(String.class),
    VHDL_TYPE(LiveModuleUtils.EPortVhdlType.class),
    TERMINATION(Boolean.class),
    TERMINATION_VALUE(BigInteger.class),
    /**
     * Kept as a single string: setPortProperty parses it with PortFieldList.fromString, and
     * getPublicPortProperty renders it back with toString.
     */
    _FIELD_LIST(String.class),
    DRIVEN_BY(String.class),
    ROLE(String.class),
    /**
     * An array with one string per fragment, converted with PortFragmentList.fromStrings and
     * toStrings.
     */
    FRAGMENT_LIST(String[].class);
    
    private Class<?> type;
    private EPortProperty(Class<?> cls)
    {
      this.type = cls;
    }

    public Class<?> getType()
    {
      return type;
    }

    public EPortProperty resolveAlias()
    {
      return this;
    }

    public boolean  isFile()
    {
      return false;
    }
    
    public boolean isPersist()
    {
      return true;
    }
  }

  /**
   * The phase a script is running in; getAssignmentsExtension and the WIDTH read in
   * getPortProperty both act differently in GLOBAL than in the other phases.
   */
  public static enum EContext
  {
    DISCOVER,
    GLOBAL,
    EDIT,
    ELABORATE,
    VALIDATE,
    GENERATE,
    COMPOSE,
    GENERATE2
  }

  /**
   * Read by reflection at runtime, as RUNTIME retention allows; for example getPortProperty lists
   * COMPOSE with contextsExcept set, while setPortProperty lists GLOBAL and ELABORATE without it.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  public @interface TclContext
  {
    EContext[]contexts() default {};
    boolean contextsExcept() default false;
    // Both bounds default to UNSET, so a command that gives neither sets no version range.
    LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;
    LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
  }

  /**
   * lmc holds the class-level state used in GLOBAL; lm holds the instance-level state used in the
   * other contexts.
   */
  private LiveModuleClass lmc;
  private LiveModule lm;

  /**
   * If non-null, receives the info, warning and error messages.
   */
  private IMessageLogger logger;
  
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private String baseDirectory;

  @ReflectiveTclInterpreter.TclCommand(name = "get_port_properties",
              commandType = ISimpleTclCommand.CommandType.LIST,
              object = "port",
              element = "port$property")
  @TclContext(contextsExcept = true)
  public EPortProperty[] getPortProperties()
  {
    if (!requireContext("get_port_properties"))
    {
      return null;
    }
    // Every property name, in declaration order, whether or not it can be set.
    return EPortProperty.values();
  }

  @ReflectiveTclInterpreter.TclCommand(name = "set_port_property",
              requiredArgs = 2,
              argNames = {"portName", "property", "value"},
              commandType = ISimpleTclCommand.CommandType.SET,
              object = "port",
              element = "port$property",
              xmlFlags = ReflectiveTclInterpreter.XmlFlag.ATTRIB_ON_PARENT)
  @TclContext(contexts = {EContext.GLOBAL, EContext.ELABORATE})
  public Object setPortProperty(String name, EPortProperty property, Object value)
  {
    // The reflective argNames list three names but requiredArgs is 2, so value can arrive as null;
    // a null value is handled below.
    if (!requireContext("set_port_property"))
      return null;

    LiveModulePointsAndPorts pap=findPointsAndPorts();

    Port port = pap.getPort(name);
    if (port == null)
    {
      errorF(Msgs.NO_PORT, name);
      return null;
    }
    // The port is looked up before this test, so an unknown port is reported even when no value is
    // given; with a known port and a null value nothing changes and null is returned.
    if (value == null)
      return null;
    // ROLE, DIRECTION, _FIELD_LIST and FRAGMENT_LIST are written to the Port object, and every
    // other property goes through pap by port name; each cast relies on value already having the
    // type listed in EPortProperty, or it throws ClassCastException.
    switch (property)
    {
      case ROLE:
        port.setRole((String) value);
        break;
      case DIRECTION:
        port.setDirection((IPort.Direction)value);
        break;
      case WIDTH:
      // Both names store the same string through setPortWidth, so a width can be given as a number
      // or as an expression.
      case WIDTH_EXPR:
        pap.setPortWidth(name, (String)value);
        break;
      case VHDL_TYPE:
        pap.setPortVhdlType(name, (LiveModuleUtils.EPortVhdlType)value);
        break;
      case TERMINATION:
        pap.setPortTermination(name, (Boolean)value);
        break;
      case TERMINATION_VALUE:
        pap.setPortTerminationValue(name, (BigInteger)value);
        break;
      case _FIELD_LIST:
      {
        IPortFieldList pfl = PortFieldList.fromString((String) value);
        // A parsed list whose getFields is null is stored as null, not as a list object with no
        // fields.
        port.setFieldList((pfl.getFields() == null) ? null : pfl);
        break;
      }
      case DRIVEN_BY:
        pap.setPortDrivenBy(name, (String) value);
        break;
      case FRAGMENT_LIST:
      {
        String[] fragmentStrs = (String[])value;
        IPortFragmentList ipfl = PortFragmentList.fromStrings(Arrays.asList(fragmentStrs));
        // A syntax error is reported, but the null result is still passed to setFragmentList on
        // the next line.
        if (ipfl == null)
          errorF(Msgs.PORT_FRAGMENT_SYNTAX, port.getName());
        port.setFragmentList(ipfl);
        break;
      }
      default:
        errorF(Msgs.UNIMPLEMENTED, EPortProperty.class.getSimpleName(), property.name());
        break;
    }
    // Returns the value read back through getPortProperty, so the caller sees what was stored;
    // that read runs its own requireContext check under the name get_port_property.
    return getPortProperty(name, property);
  }

  @ReflectiveTclInterpreter.TclCommand(name = "get_port_property",
              requiredArgs = 2,
              argNames = {"portName", "property"},
              commandType = ISimpleTclCommand.CommandType.GET,
              object = "port",
              element = "port$property")
  @TclContext(contextsExcept = true,
              contexts = {EContext.COMPOSE})
  public Object getPortProperty(String name, EPortProperty property)
  {
    if (!requireContext("get_port_property"))
      return null;
    LiveModulePointsAndPorts pap=findPointsAndPorts();
    Port port = pap.getPort(name);

    if (port == null)
    {
      errorF(Msgs.NO_PORT, name);
      return null;
    }

    Object result = null;

    switch (property)
    {
      case WIDTH:
        // Outside GLOBAL, a pending width expression is evaluated before the read, so WIDTH
        // returns the resolved width; in GLOBAL the stored width is returned unchanged. Either way
        // control falls through to the public read.
        if (EContext.GLOBAL != context)
        {
          // Outside the global context, resolve a pending width expression first
          lm.evaluateWidthExpressionIfNecessary(port);
        }
        //No break
      case ROLE:
      case DIRECTION:
      case WIDTH_EXPR:
      case _FIELD_LIST:
      case FRAGMENT_LIST:
        result = getPublicPortProperty(port, property);
        break;
      // The remaining properties come from pap by name rather than from the Port object, matching
      // where setPortProperty stores them.
      case VHDL_TYPE:
        result = pap.getPortVhdlType(name);
        break;
      case TERMINATION:
        result = pap.getPortTermination(name);
        break;
      case TERMINATION_VALUE:
        result = pap.getPortTerminationValue(name);
        break;
      case DRIVEN_BY:
        result = pap.getPortDrivenBy(name);
        break;
      default:
        errorF(Msgs.UNIMPLEMENTED, EPortProperty.class.getSimpleName(), property.name());
        break;
    }
    return result;
  }

  /**
   * Reads a property straight from an IPort. VHDL_TYPE is handled here even though getPortProperty
   * routes it to pap; any other property not listed, such as TERMINATION, is reported as not
   * public with its lower-case name ("termination") and gives null.
   */
  private Object getPublicPortProperty(IPort port, EPortProperty property)
  {
    Object result = null;
    switch (property)
    {
      case ROLE:
        result = port.getRole();
        break;
      case DIRECTION:
        result = port.getDirection();
        break;
      case WIDTH:
        result = port.getWidth();
        break;
      case WIDTH_EXPR:
        result = port.getVhdlWidthExpression();
        break;
      case VHDL_TYPE:
        result = port.getVhdlType();
        break;
      case _FIELD_LIST:
      {
        IPortFieldList pflExt = (IPortFieldList) port.getExtension(IPortFieldList.class);
        if (pflExt != null)
        {
          // Uses the extension as is when it is already a PortFieldList, and otherwise copies it
          // with create so that toString gives the script format; a port with no field-list
          // extension gives the empty string.
          PortFieldList pfl = (pflExt instanceof PortFieldList)
                            ? (PortFieldList) pflExt
                            : PortFieldList.create(pflExt);
          result = pfl.toString();
        }
        else
        {
          result = "";
        }
        break;
      }
      case FRAGMENT_LIST:
      {
        IPortFragmentList pfgExt = (IPortFragmentList) port.getExtension(IPortFragmentList.class);
        List<String> fragStrs = PortFragmentList.toStrings(pfgExt);
        // With no stored fragments, a fragment list is built from the port's name and width, so
        // the result is never an empty array.
        if (fragStrs.size() == 0)
          fragStrs = PortFragmentList.toStrings(PortFragmentList.create(port.getName(), port.getWidth()));
        result = fragStrs.toArray(new String[0]);
        break;
      }
      default:
        errorF(Msgs.NOT_PUBLIC_PORT_PROPERTY, property.name().toLowerCase());
        break;
    }
    return result;
  }

  /**
   * Acts only when associatedClock is being set to a non-blank value on a point that has an
   * associatedReset parameter whose value is still blank. It then picks a reset point tied to the
   * same clock; since the loop does not stop at a match, the last one wins (resets r1 and r2 both
   * on clock clk give r2). If none matches, a name is invented, and the value is written only when
   * that name is not blank.
   */
  private void maybeSetAssociatedReset(IConnectionPoint point, String parameterName,
                                       String parameterValue)
  {
    if ("associatedClock".equals(parameterName))
    {
      IParameterDescriptor<?> parameterDescriptor = 
          ElementUtils.getParameterDescriptor(point, "associatedReset");
      if (null != parameterDescriptor)
      {
        String associatedReset = ElementUtils.getValueOrNull(point, "associatedReset", 
            String.class);
        if (AltString.isBlank(associatedReset)
            && AltString.aintBlank(parameterValue))
        {
          // Look for a reset point on the same clock, otherwise invent its name
          String resetName = null;
          for (IMutableConnectionPoint maybeReset : 
            findPointsAndPorts().getConnectionPoints())
          {
            if ("reset".equals(maybeReset.getType()))
            {
              if (AltString.equals(parameterValue, ElementUtils.getValueOrNull(
                  maybeReset, "associatedClock", String.class)))
                resetName = maybeReset.getName();
            }
          }
          if (AltString.isBlank(resetName))
            resetName = inventResetPointName(parameterValue);
          if (AltString.aintBlank(resetName))
          {
            ElementUtils.setValue(point, "associatedReset", resetName);
            
          }
        }
      }
    }
  }
  
  /**
   * Applies one connection-point property and returns the value read back from the extras (the
   * false argument); returns null early only when associatedClock cannot be set.
   */
  private Object setConnectionPointProperty(IMutableConnectionPoint point,
                                            LiveModuleScriptable.EConnectionPointProperty property,
                                            String                                        value)
  {
    String name = point.getName();
    switch (property)
    {
    case _ASSOCIATED_CLOCK:
      // setValueString returns false when the point has no associatedClock to set; the message is
      // then an error from ACDS_10_0 on and a warning for older packages, and null is returned
      // either way.
      boolean did = ElementUtils.setValueString(point, 
          "associatedClock", value);
    if (!did)
    {
      errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_10_0, Msgs.CANT_SET_ASSOC_CLOCK_OF_CLOCK, name,point.getType());
      return null;
    }
    break;
    case ENABLED:
      LiveModulePointsAndPorts pap=findPointsAndPorts();
      LiveModuleUtils.ConnectionPointExtras extras = pap.getConnPointExtras(name);
      // An unknown connection point has no extras, so the value is ignored and
      // pointsAndPortsChanged is not called.
      if (extras != null)
      {
        boolean enabled = AltString.stringToBoolean(value);
        extras.setEnabled(enabled);
        // When resets were added automatically, toggling a clock point also toggles its companion
        // reset, found by appending "_reset" to the name (clk becomes clk_reset).
        if (pap.getSomeResetsAddedAutomatically()
            && "clock".equals(point.getType()))
        {
          extras = pap.getConnPointExtras(name+"_reset");
          if (extras != null)
            extras.setEnabled(enabled);
        }
        pointsAndPortsChanged();
      }
      break;
    case EXPORT_OF:
      extras = findPointsAndPorts().getConnPointExtras(name);
      if (extras != null)
      {
        extras.setInternalPointName(value);
      }
      break;
    case PORT_NAME_MAP:
      extras = findPointsAndPorts().getConnPointExtras(name);
      if (extras != null)
      {
        // The script passes the map as one string, which stringToPortMap turns into a name-to-name
        // map.
        Map<String,String> portMap = LiveModuleUtils.ConnectionPointExtras.stringToPortMap(value);
        extras.setPortNameMap(portMap);
      }
      break;
    default:
      // Any property without a case here is reported as not settable, an error from ACDS_9_1 on
      // and a warning before that.
      errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, 
          Msgs.CANT_SET_SPECIAL_CP_PROPERTY, 
          property.toString().toLowerCase(),
          name);
      break;
    }
    return getConnectionPointProperty(name, property,
                                  false /*read from extras*/);
  }

  /**
   * Chooses the class-level extension in GLOBAL and the instance-level one otherwise; the
   * assignment commands below use the result without a null check.
   */
  private BeanElementClass.AssignmentsExtension getAssignmentsExtension()
  {
    BeanElementClass.AssignmentsExtension result = null;
    if (context == EContext.GLOBAL)
    {
      result = lmc.getAssignmentsExtension();
    }
    else 
    {
      result = lm.getAssignmentsExtension();
    }
    return result;
  }
  
  @ReflectiveTclInterpreter.TclCommand(name = "set_module_assignment",
              requiredArgs = 1,
              argNames = {"name", "value"},
              commandType = ISimpleTclCommand.CommandType.SET,
              object = "module",
              element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public void setModuleAssignment(String key, String value)
  {
    if (!requireContext("set_module_assignment"))
    {
      return;
    }
    BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
    assignments.setAssignment(key, value);
    // Only a GLOBAL write fires a class-level ASSIGNMENTS change.
    if (context == EContext.GLOBAL)
    {
      lmc.fireChange(LiveModuleClass.Change.ASSIGNMENTS);
    }
  }

  @ReflectiveTclInterpreter.TclCommand(name = "get_module_assignment",
    requiredArgs = 1,
    argNames = {"name"},
    commandType = ISimpleTclCommand.CommandType.GET,
    object = "module",
    element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public String getModuleAssignment(String key)
  {
    if (!requireContext("get_module_assignment"))
    {
      return null;
    }
    BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
    String result = assignments.getAssignment(key);
    return result;
  }

  @ReflectiveTclInterpreter.TclCommand(name = "get_module_assignments",
    commandType = ISimpleTclCommand.CommandType.LIST,
    object = "module",
    element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public String[] getModuleAssignments()
  {
    if (!requireContext("get_module_assignments"))
    {
      return null;
    }
    BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
    // Names come in the order getKeys gives them; values are read one by one with
    // get_module_assignment.
    String[] result = assignments.getKeys().toArray(new String[0]);
    return result;
  }
  
  @ReflectiveTclInterpreter.TclCommand(name = "set_interface_assignment",
    requiredArgs = 2,
    argNames = {"interfaceName", "name", "value"},
    commandType = ISimpleTclCommand.CommandType.SET,
    object = "interface",
    element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public void setInterfaceAssignment(String interfaceName, String key, String value)
  {
    if (!requireContext("set_interface_assignment"))
    {
      return;
    }
    // Interface assignments live in the connection point's extras map; an unknown interface name
    // is ignored without any message.
    LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
    if (extras != null)
    {
      extras.getAssignments().put(key, value);
      // A GLOBAL write fires the class-level ASSIGNMENTS change, as setModuleAssignment does.
      if (context == EContext.GLOBAL)
      {
        lmc.fireChange(LiveModuleClass.Change.ASSIGNMENTS);
      }
      else if (context == EContext.GLOBAL)
      {
        lm.fireChangeEvent(LiveModuleClass.Change.ASSIGNMENTS);
      }
    }
  }

  @ReflectiveTclInterpreter.TclCommand(name = "get_interface_assignment",
    requiredArgs = 2,
    argNames = {"interfaceName", "name"},
    commandType = ISimpleTclCommand.CommandType.GET,
    object = "interface",
    element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public String getInterfaceAssignment(String interfaceName, String key)
  {
    if (!requireContext("get_interface_assignment"))
    {
      return null;
    }
    String result = null;
    LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
    if (extras != null)
    {
      // Null means either the interface or the key is unknown; the caller cannot tell which.
      result = extras.getAssignments().get(key);
    }
    return result;
  }
  
  @ReflectiveTclInterpreter.TclCommand(name = "get_interface_assignments",
    requiredArgs = 1,
    argNames = {"interfaceName"},
    commandType = ISimpleTclCommand.CommandType.LIST,
    object = "interface",
    element = "assignment")
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public String[] getInterfaceAssignments(String interfaceName)
  {
    if (!requireContext("get_interface_assignments"))
    {
      return null;
    }
    String[] result = null;
    LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
    if (extras != null)
    {
      Map<String,String> assignments = extras.getAssignments();
      // An unknown interface gives null rather than an empty array.
      result = assignments.keySet().toArray(new String[0]);
    }
    return result;
  }
  
  /**
   * Reports the message as an error when the package version is at least
   * errorAfter, otherwise as a warning.
   * @return true if it was reported as an error
   */
  private boolean errorFromVersion(LiveModuleClass.EPackageVersion errorAfter,
                                   Msgs message,
                                   Object... printems)
  {
    // When lmc or errorAfter is null, fail stays false and the message is a warning. Otherwise
    // compareTo uses the enum's declaration order, so a package version equal to errorAfter
    // already counts as an error.
    boolean fail = false;
    if (lmc != null && errorAfter != null)
    {
      LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
      fail = packVersion.compareTo(errorAfter) >= 0;
    }
    // The return value reflects the version check even when there is no logger and nothing is
    // reported.
    if (logger != null)
    {
      EMessageLevel level = (fail
                      ? EMessageLevel.Error
                      : EMessageLevel.Warning);
    Object[] formatted = messageF(printems);
    Message msg = MessageUtils.messageF(getCulprit(), EMessageID.Other,
                        message, level, formatted);
    logger.receiveMessage(msg);
    }
    return fail;
  }
  
  private void errorF(Msgs message, Object... printems)
  {
    // errorF, warningF, infoF and debugF each take the culprit from getCulprit and the arguments
    // from messageF, and differ only in the MessageUtils level they call.
    Object culprit = getCulprit();
    errorCF(culprit, message, printems);
  }

  private void errorCF(Object culprit, Msgs message, Object... printems)
  {
    Object[] formatted = messageF(printems);
    MessageUtils.errorF(logger, culprit, EMessageID.Other, message, formatted);
  }

  void warningF(Msgs message, Object... printems)
  {
    Object culprit = getCulprit();
    Object[] formatted = messageF(printems);
    MessageUtils.warningF(logger, culprit, EMessageID.Other, message, formatted);
  }
  
  private void infoF(Msgs message, Object... printems)
  {
    Object culprit = getCulprit();
    Object[] formatted = messageF(printems);
    MessageUtils.infoF(logger, culprit, EMessageID.Other, message, formatted);
  }

  private void debugF(Msgs message, Object... printems)
  {
    Object culprit = getCulprit();
    Object[] formatted = messageF(printems);
    MessageUtils.debugF(logger, culprit, EMessageID.Other, message, formatted);
  }

  /**
   * Prepends the current command to the message arguments.
   */
  private Object[] messageF(Object... printems)
  {
    // Builds a new array one longer than the input, so index 0 of every message's arguments is the
    // current command and the caller's arguments start at index 1; for example ("p", "q") becomes
    // (command, "p", "q").
    Object[] formatted = new Object[printems.length + 1];
    formatted[0] = getCurrentCommand();
    for (int i = 0; i < printems.length; ++i)
    {
      final Object arg = printems[i];
      formatted[i + 1] = arg;
    }
    return formatted;
  }
  
  /**
   * @param logger the logger to set
   */
  public void setLogger(IMessageLogger logger)
  {
    // A logger can be set once. Setting the same logger again or clearing it with null is allowed,
    // and after a null a new one may be set, but replacing one non-null logger with a different
    // one throws.
    if (this.logger != null && logger != null && logger != this.logger)
    {
      throw new IllegalStateException("Logger overwritten");
    }
    this.logger = logger;
  }

  public IMessageLogger getLogger()
  {
    return logger;
  }

  /**
   * @return the lm
   */
  public LiveModule getLm()
  {
    return lm;
  }

  /**
   * @return the lmc
   */
  public LiveModuleClass getLmc()
  {
    return lmc;
  }

  /**
   * @return the baseDirectory
   */
  public String getBaseDirectory()
  {
    return baseDirectory;
  }

  /**
   * @param baseDirectory the baseDirectory to set
   */
  public void setBaseDirectory(String baseDirectory)
  {
    this.baseDirectory = baseDirectory;
  }

  private static enum LoggerFlags
  {
    AUTHORING,
    TEXT;
  }

}

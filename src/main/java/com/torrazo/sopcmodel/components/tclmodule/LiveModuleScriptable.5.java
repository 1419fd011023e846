/*
 * Lets Tcl scripts set and read properties of a live module's parameters, and read properties of
 * its connection points. The set_parameter_property and get_parameter_property methods are
 * registered with a reflective Tcl interpreter through annotations. Setting a property checks the
 * current context and the value's type, then looks up the parameter descriptor and applies the
 * value. It records sets made in the GLOBAL context on the module class, notifies instances, and
 * returns the value read back through the getter. Getters either read module-specific state
 * directly or delegate to getPublicParameterProperty, which reads the descriptor and its extension
 * interfaces; allowed ranges are parsed from strings into typed Range objects and formatted back
 * the same way.
 */
package com.torrazo.sopcmodel.components.tclmodule;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.sopcmodel.extensions.IDisplayDetails;
import com.torrazo.sopcmodel.extensions.IDisplayHints;
import com.torrazo.sopcmodel.extensions.IDisplayUnits;
import com.torrazo.sopcmodel.extensions.IParameterDescriptorExtExposure;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LiveModuleScriptable {
  /**
   * _INT is an alias: resolveAlias works on its argument, not on this, so resolveAlias(_INT)
   * returns INTEGER and any other value comes back unchanged.
   */
  public static enum EParameterType {INTEGER, NATURAL, POSITIVE, BOOLEAN, STD_LOGIC, STD_LOGIC_VECTOR, STRING, STRING_LIST, INTEGER_LIST, LONG, FLOAT, _INT;
    public EParameterType resolveAlias(EParameterType t) {if (t == _INT) t = INTEGER; return t;}
  }

  public static enum EDisplayItemKind {PARAMETER, ICON, GROUP, TEXT, ACTION;
    /**
     * This enum has no aliases, so resolveAlias always returns the constant itself.
     */
    public EDisplayItemKind resolveAlias() {return this;}
  }

  /**
   * The context field holds one of these phases; several methods below behave differently when it
   * is GLOBAL.
   */
  public static enum EContext {DISCOVER, GLOBAL, EDIT, ELABORATE, VALIDATE, GENERATE, COMPOSE, GENERATE2};
  private EContext context;
  private LiveModuleClass lmc;
  private LiveModule lm;

  /**
   * Retained at runtime so the annotation can be read by reflection on command methods;
   * contextsExcept defaults to false, and both version bounds default to UNSET.
   */
  @Target(value = ElementType.METHOD) @Retention(value = RetentionPolicy.RUNTIME)
  public static @interface TclContext {EContext[] contexts() default {};
                                       boolean contextsExcept() default false;
                                       LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;
                                       LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
  }


  /**
   * The three required Tcl arguments bind in order to name, property and value.
   */
  @ReflectiveTclInterpreter.TclCommand(name = "set_parameter_property", requiredArgs = 3, argNames = {"parameterName", "property", "value"}, commandType = ISimpleTclCommand.CommandType.SET,
              object = "define$parameter", element = "param$property", xmlFlags = ReflectiveTclInterpreter.XmlFlag.ATTRIB_ON_PARENT)
  @TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
  public Object setParameterProperty(String name, EParameterProperty property, Object value) {
    // A failed context check returns null before anything is looked up or changed.
    if (!requireContext("set_parameter_property")) return null;
    property = resolveAliasWithWarning(property);
    //check context
    if (EContext.GLOBAL != context && property != EParameterProperty.ALLOWED_RANGES && property != EParameterProperty.ENABLED && property != EParameterProperty.VISIBLE) {
      errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.CAN_ONLY_SET_PARAM_PROPERTY_FROM_GLOBAL, property.toString().toLowerCase());
      return null;
    }
    // A null type from checkAndGetType aborts the command before the parameter is looked up, so
    // nothing is modified.
    Class<?> type = checkAndGetType(property, value);
    if (type == null) return null;

    ParameterDescriptor<?> pd;
    // A parameter that findParameter cannot find ends the command with null.
    if ((pd = findParameter(name, true)) == null) return null;

    switch (property) {
    case TYPE: {
      EParameterType et = (EParameterType) value;
      LiveModuleClass.setParameterType(pd, et, null);
      break;
    }
    case WIDTH: {
      ((ParameterDescriptor)pd).setParameterHDLWidth((String)value);
      break;
    }
    case DEFAULT_VALUE: {
      LiveModuleClass.setParameterDefaultValue(pd, (String)value, null);
      break;
    }
    case DISPLAY_NAME: {
      ((ParameterDescriptor)pd).setDisplayName((String)value);
      break;
    }
    case DERIVED: {
      pd.setDerived((Boolean)value);
      break;
    }
    case VISIBLE: {
      pd.setVisible((Boolean)value);
      break;
    }
    case ENABLED: {
      pd.setEnabled((Boolean)value);
      break;
    }
    case UNITS: {
      ((ParameterDescriptor)pd).setUnits((IParameterDescriptor.EUnits) value);
      break;
    }
    case DISPLAY_UNITS: {
      ((ParameterDescriptor)pd).setDisplayUnits((String) value);
      break;
    }
    case _STATUS: {
      ((ParameterDescriptor)pd).setStatus((IParameterDescriptorExtExposure.EParameterStatus) value);
      break;
    }
    case ALLOWED_RANGES: {
      // The raw string array is handed to setAllowedRanges, which does all parsing and type
      // checking.
      setAllowedRanges(pd, (String[])(String[]) value);
      break;
    }
    case AFFECTS_ELABORATION: {
      setAffectsElaboration(pd, (Boolean)value);
      break;
    }
    case HDL_PARAMETER: {
      pd.setExistsOnChildHdl((Boolean)value);
      break;
    }
    case AFFECTS_GENERATION: {
      pd.setAffectsGeneratedFiles((Boolean)value);
      break;
    }
    case GROUP: {
      // GROUP is not stored on the descriptor; the parameter is added as a PARAMETER display item
      // under the group named by value.
      addDisplayItem((String)value, name, EDisplayItemKind.PARAMETER, null);
      break;
    }
    case DESCRIPTION:
      ((ParameterDescriptor)pd).setDescription((String) value);
      break;
    case DISPLAY_HINT: {
      // Hints are stored as a list view of the given array.
      String[] displayHints = (String[]) (String[])value;
      pd.setDisplayHints(Arrays.asList(displayHints));
      break;
    }
    case SYSTEM_INFO: {
      // The first element names the system info type and any remaining elements are its arguments.
      setSystemInfo(pd, (String[])(String[])value);
      break;
    }
    case SYSTEM_INFO_TYPE: {
      ((ParameterDescriptor)pd).setSystemInfoType((IParameterRequestSystemInfo.ESystemInfoType) value);
      break;
    }
    case SYSTEM_INFO_ARG: {
      ((ParameterDescriptor)pd).setSystemInfoArg((String) value);
      break;
    }
    case NEW_INSTANCE_VALUE: {
      ((ParameterDescriptor)pd).setNewInstanceValueString((String) value);
      break;
    }
    // An unhandled property is reported, but execution still continues to the recording and
    // read-back steps below.
    default: errorF(Msgs.UNIMPLEMENTED, EParameterProperty.class.getSimpleName(), property.name()); break;
    }

    //record which properties were set in the global context
    if (EContext.GLOBAL == getContext()) {
      // Only sets made in the GLOBAL context are recorded on the module class.
      lmc.markParameterPropertySet(pd, property);
    }
    maybeGlobalChanged();
    // The result is the value read back, so the caller sees the stored form rather than the raw
    // argument.
    return getParameterProperty(name, property);
  }

  private void setSystemInfo(ParameterDescriptor<?> pd, String[] value) {
    // Null, an empty array, or a single empty string all clear both the type and the argument
    // list.
    if (value == null || value.length == 0 || (value.length == 1 && value[0].length() == 0)) {
      pd.setSystemInfoType(null);
      pd.setSystemInfoArgs(Collections.emptyList());
      return;
    }
    // The cast goes through Object because Utilities.valueOf is given the enum class and the first
    // string.
    IParameterRequestSystemInfo.ESystemInfoType type = (IParameterRequestSystemInfo.ESystemInfoType) (Object) Utilities.valueOf(IParameterRequestSystemInfo.ESystemInfoType.class, value[0]);
    pd.setSystemInfoType(type);
    // Everything after the type is copied as arguments: a value of length 3 gives a two-element
    // list of value[1] and value[2].
    List<String> args = new ArrayList<String>(value.length - 1);
    for (int i = 1 ; i < value.length; i++) {
      args.add(value[i]);
    }
    pd.setSystemInfoArgs(args);
  }

  private void maybeGlobalChanged() {
    if (context == EContext.GLOBAL) {
      // Instances are told about changes only in the GLOBAL context.
      lmc.tellInstances();
    }
  }

  /**
   * contextsExcept is true with an empty contexts list.
   */
  @ReflectiveTclInterpreter.TclCommand(name = "get_parameter_property", requiredArgs = 2, argNames = {"parameterName", "property"}, commandType = ISimpleTclCommand.CommandType.GET,
              object = "define$parameter", element = "param$property")
  @TclContext(contextsExcept = true)
  public Object getParameterProperty(String parameterName, EParameterProperty property) {
    if (!requireContext("get_parameter_property")) return null;
    property = resolveAliasWithWarning(property);
    ParameterDescriptor<?> pd;
    if ((pd = findParameter(parameterName, true)) == null) return null;
    Object result = null;
    switch (property) {
    //properties shared with the public getter
    case TYPE:
    case WIDTH:
    case DISPLAY_NAME:
    case DERIVED:
    case VISIBLE:
    case ENABLED:
    case UNITS:
    case DISPLAY_UNITS:
    case ALLOWED_RANGES:
    case SYSTEM_INFO:
    case SYSTEM_INFO_TYPE:
    case SYSTEM_INFO_ARG:
      // These properties are read the same way as public ones, using lm as the module; the null
      // kind only appears in the error for unlisted properties, and none of these are unlisted.
      result = getPublicParameterProperty(lm, pd, null, property);
      break;

    case DEFAULT_VALUE: {
      result = pd.getDefaultValueString();
      break;
    }

    case _STATUS: {
      result = pd.getStatus();
      break;
    }
    case AFFECTS_ELABORATION: {
      result = LiveModuleUtils.getParameterExtras(pd).isAffectsElaboration();
      break;
    }
    case HDL_PARAMETER: {
      result = pd.isExistsOnChildHdl();
      break;
    }
    case AFFECTS_GENERATION: {
      result = pd.isAffectsGeneratedFiles();
      break;
    }
    case GROUP: {
      // GROUP comes from the module class by parameter name, not from the module's group extension
      // as in the public getter.
      result = lmc.getParameterGroup(parameterName);
      break;
    }
    case DESCRIPTION: {
      result = pd.getDescription();
      break;
    }
    case DISPLAY_HINT: {
      // Hints are returned as an array here, whereas the public getter joins them into one string.
      result = pd.getDisplayHints().toArray(new String[0]);
      break;
    }
    case NEW_INSTANCE_VALUE: {
      result = ElementUtils.getNewInstanceValueString(pd);
      break;
    }

    default: errorF(Msgs.UNIMPLEMENTED, EParameterProperty.class.getSimpleName(), property.name()); break;
    }
    return result;
  }

  /**
   * Reads a property from a descriptor and its extensions; each extension-backed property yields
   * null when its extension is absent; kind is used only in the error message.
   */
  private Object getPublicParameterProperty(IModule module, IParameterDescriptor<?> pd, String kind, EParameterProperty property) {
    Object result = null;
    switch (property) {
    case TYPE: result = getEParameterType(pd); break;
    case WIDTH: {
      if (pd.hasExtension(IParameterHDLWidth.class)) {
        IParameterHDLWidth type = (IParameterHDLWidth) pd.getExtension(IParameterHDLWidth.class);
        result = type.getParameterHDLWidthExpr();
      }
      break;
    }
    case DEFAULT_VALUE: {result = pd.getDefaultValueString(); break;}
    case DISPLAY_NAME: {result = pd.getDisplayName(); break;}
    case DERIVED: {result = pd.isDerived(); break;}
    case VISIBLE: {result = pd.isVisible(); break;}
    case ENABLED: {result = pd.isEnabled(); break;}
    case UNITS: {result = pd.getUnits(); break;}
    case DISPLAY_UNITS: { //special because its in an extension
      if (pd.hasExtension(IDisplayUnits.class)) {
        IDisplayUnits du = (IDisplayUnits) pd.getExtension(IDisplayUnits.class);
        if (du != null) {
          result = du.getDisplayUnits();
        }
      }
      break;
    }
    case ALLOWED_RANGES: result = getAllowedRanges(pd); break;
    case GROUP: {
      // Groups are searched in order, and the first group holding a display parameter whose
      // descriptor name equals pd's name wins; the inner break leaves only the item loop, so the
      // check after it stops the group loop.
      if (module != null && module.hasExtension(IParameterGroups2.class)) {
        IParameterGroups2 type = (IParameterGroups2) module.getExtension(IParameterGroups2.class);
        List<IParameterGroups2.IParameterGroup> pdgroups = type.getGroups();
        for (IParameterGroups2.IParameterGroup ipg : pdgroups) {
          List<IParameterGroups2.IDisplayItem> ipgitems = ipg.getDisplayItems();
          for (IParameterGroups2.IDisplayItem idi : ipgitems) {
            if ((idi instanceof IParameterGroups2.IDisplayParameter)) {
              if ((pd.getName()).equals(((IParameterGroups2.IDisplayParameter)idi).getParameterDescriptor().getName())) {
                result = ipg.getName();
                break;
              }
            }
          }
          if (result != null) break;
        }
      }
      break;
    }
    case DESCRIPTION: {
      if (pd.hasExtension(IDisplayDetails.class)) {
        IDisplayDetails type = (IDisplayDetails) pd.getExtension(IDisplayDetails.class);
        result = type.getDescription();
      }
      break;
    }
    case DISPLAY_HINT: {
      if (pd.hasExtension(IDisplayHints.class)) {
        IDisplayHints type = (IDisplayHints) pd.getExtension(IDisplayHints.class);
        // Hints are joined with commas: ["a","b"] becomes "a,b".
        result = AltString.join(type.getDisplayHints(), ",");
      }
      break;
    }
    case SYSTEM_INFO: result = getSystemInfo(pd); break;
    case SYSTEM_INFO_TYPE: result = ElementUtils.getSystemInfoType(pd); break;
    case SYSTEM_INFO_ARG: result = ElementUtils.getSystemInfoArg(pd); break;
    case NEW_INSTANCE_VALUE: result = ElementUtils.getNewInstanceValueString(pd); break;

    // Properties not listed above raise NOT_PUBLIC_PARAMETER_PROPERTY and leave result null.
    default: errorF(Msgs.NOT_PUBLIC_PARAMETER_PROPERTY, kind, property.name().toLowerCase()); break;
    }
    return result;
  }

  /**
   * The HDL type extension, when present, is mapped by Utilities.valueOf onto an EParameterType.
   * If there is no extension or no match, the Java type decides, and types outside the four listed
   * return null.
   */
  public static EParameterType getEParameterType(IParameterDescriptor<?> pd) {
    EParameterType result = null;
    if (pd.hasExtension(IParameterHDLType.class)) {
      IParameterHDLType typeExtension = (IParameterHDLType) pd.getExtension(IParameterHDLType.class);
      IParameterHDLType.VHDLGenericType hdlType = typeExtension.getParameterHDLType();
      result = (EParameterType) Utilities.valueOf(EParameterType.class, hdlType);
    }
    if (result == null) { //fall back to the Java type
      Class<?> type = pd.getType();
      if (type == double.class) result = EParameterType.FLOAT;
      else if (type == long.class) result = EParameterType.LONG;
      else if (type == String[].class) result = EParameterType.STRING_LIST;
      else if (type == Integer[].class) result = EParameterType.INTEGER_LIST;
    }
    return result;
  }

  /**
   * Builds the lowercased type name followed by its argument: type CLOCK_RATE with argument "clk"
   * gives {"clock_rate","clk"}. With no type the array is empty, and a null argument is left out.
   */
  public static String[] getSystemInfo(IParameterDescriptor<?> pd) {
    IParameterRequestSystemInfo.ESystemInfoType siType = ElementUtils.getSystemInfoType(pd);
    String siArg = ElementUtils.getSystemInfoArg(pd);

    List<String> resultL = new ArrayList<String>();
    if (siType != null) {
      resultL.add(siType.name().toLowerCase());
      if (siArg != null) resultL.add(siArg);
    }
    String[] result = resultL.toArray(new String[0]);
    return result;
  }

  /**
   * Defaults complain to true, so a missing clock rate is reported as an error rather than a
   * warning.
   */
  public Object getConnectionPointProperty(String connectionPointName, EConnectionPointProperty property) {return getConnectionPointProperty(connectionPointName, property, true);}

  public Object getConnectionPointProperty(String connectionPointName, EConnectionPointProperty property, boolean complain) {
    IMutableConnectionPoint point;
    // An unknown connection point yields null for every property.
    if ((point = findConnectionPoint(connectionPointName)) == null) return null;
    Object result = null;
    switch (property) {
    case _ASSOCIATED_CLOCK:
      result = ElementUtils.getAssociatedClockName(point);
      break;
    case ENABLED: {
      LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(connectionPointName);
      // A point with no extras counts as enabled.
      result = extras != null ? extras.isEnabled() : true;
      break;
    }
    case EXPORT_OF: {
      LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(connectionPointName);
      // Without extras there is no internal point name, so the result is null.
      result = extras != null ? extras.getInternalPointName() : null;
      break;
    }
    case PORT_NAME_MAP: {
      LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(connectionPointName);
      if (extras != null) {
        Map<String, String> map = extras.getPortNameMap();
        // The port name map is rendered as a string by portMapToString; without extras the result
        // stays null.
        result = LiveModuleUtils.ConnectionPointExtras.portMapToString(map);
      }
      break;
    }
    case _CLOCK_RATE:
    case _CLOCK_RATE_KNOWN:
      // Both clock properties come back as strings from getClockRate.
      result = getClockRate(point, property, complain);
      break;
    // Any other property returns null without an error.
    default: break;
    }
    return result;
  }

  /**
   * In the GLOBAL context both properties return "0" without any lookup, so _CLOCK_RATE_KNOWN
   * gives "0" there rather than "true" or "false".
   */
  private String getClockRate(IConnectionPoint point, EConnectionPointProperty property, boolean complain) {
    if (EContext.GLOBAL == getContext()) return "0";
    String cpName = point.getName();
    // The rate is looked up as CLOCK_RATE system info on lm, keyed by the connection point's name.
    Long value = ElementUtils.findSystemInfoValueLong(lm, IParameterRequestSystemInfo.ESystemInfoType.CLOCK_RATE, cpName);
    long rate = 0;
    boolean found;
    if ((found = (value != null))) {
      rate = value;
    }
    // A missing rate is reported only when _CLOCK_RATE is requested, as an error if complain is
    // set and as a warning otherwise; "0" is still returned.
    if (found == false && property == EConnectionPointProperty._CLOCK_RATE) {
      if (complain) {
        errorF(Msgs.CANT_GET_CLOCK_RATE_OF_DYNAMIC, cpName);
      } else {
        warningF(Msgs.CANT_GET_CLOCK_RATE_OF_DYNAMIC, cpName);
      }
    }
    if (property == EConnectionPointProperty._CLOCK_RATE) return Long.toString(rate);
    // A rate is "known" only when it is positive: 50000000 gives "true", while a found rate of 0
    // gives "false".
    return Boolean.toString(rate > 0);
  }

  private void setAffectsElaboration(ParameterDescriptor<?> pd, Boolean affectsElaboration) {
    // A null flag is treated as false.
    if (affectsElaboration == null) affectsElaboration = false;
    LiveModuleUtils.ParameterExtras pe = LiveModuleUtils.getParameterExtras(pd);
    pe.setAffectsElaboration(affectsElaboration);
  }

  private <T> void setAllowedRanges(ParameterDescriptor<T> pd, String[] ranges) {
    // A null array leaves the existing ranges untouched.
    if (ranges == null) return;
    Class<?> type = pd.getType();
    //switch here if you need to support other types
    if (! (type == String.class || type == String[].class ||
           type == int.class || type == Integer[].class || type == Integer.class || type == BigInteger.class ||
           type == long.class || type == Long.class || type == Long[].class ||
           type == float.class || type == Float.class || type == Float[].class ||
           type == double.class || type == Double.class || type == Double[].class)
        ) {
      // Types outside the list raise an error and leave the existing ranges unchanged.
      errorF(Msgs.TYPE_CANT_SET_RANGES, pd.getName(), type.getName());
      return;
    }

    //a single argument may hold a comma-separated list of ranges
    if (ranges.length == 1) ranges = ranges[0].split(" *, *");

    List<ParameterDescriptor.Range<T>> pdRanges = new ArrayList<ParameterDescriptor.Range<T>>();
    for (String range : ranges) {
      range = range.trim();
      // Splits at the first colon only; a range with no colon has low equal to high, so "1:4"
      // gives 1..4 and "8" gives 8..8.
      String[] rangeA = range.split(" *: *", 2);
      String low = rangeA[0];
      String high = rangeA.length >= 2 ? rangeA[1] : rangeA[0];
      if (type == int.class || type == Integer.class || type == Integer[].class) {
        Object lowO = AltString.stringToInt(low);
        Object highO = high;
        // A high value that is not an integer, such as "*", is kept as the raw string.
        if (AltString.stringIsInt(high)) highO = AltString.stringToInt(high); //else might be asterisk
        @SuppressWarnings("unchecked") ParameterDescriptor.Range<T> pdRange = new ParameterDescriptor.Range<T>((T)lowO, (T)highO);
        pdRanges.add(pdRange);
      } else if (type == long.class || type == Long.class || type == Long[].class) {
        Object lowO = AltString.stringToLong(low);
        Object highO = high;
        // Longs reuse the integer test for the high bound before converting it.
        if (AltString.stringIsInt(high)) highO = AltString.stringToLong(high); //else might be asterisk
        @SuppressWarnings("unchecked") ParameterDescriptor.Range<T> pdRange = new ParameterDescriptor.Range<T>((T)lowO, (T)highO);
        pdRanges.add(pdRange);
      } else if (type == float.class || type == Float.class || type == Float[].class ||
                 type == double.class || type == Double.class || type == Double[].class
          ) {
        Object lowO = AltString.stringToDouble(low);
        Object highO = high;
        // A high bound that does not parse as a double is kept as the raw string.
        if (AltString.stringIsDouble(high)) highO = AltString.stringToDouble(high); //else might be asterisk
        @SuppressWarnings("unchecked") ParameterDescriptor.Range<T> pdRange = new ParameterDescriptor.Range<T>((T)lowO, (T)highO);
        pdRanges.add(pdRange);
      } else if (type == String.class || type == String[].class) {
        // String bounds are stored verbatim.
        @SuppressWarnings("unchecked") ParameterDescriptor.Range<T> pdRange = new ParameterDescriptor.Range<T>((T)low, (T)high);
        pdRanges.add(pdRange);
      } else if (type == BigInteger.class) {
        Object lowO = AltString.stringToBig(low);
        Object highO = high;
        // The high bound is converted to BigInteger only when it passes the integer test;
        // otherwise it stays a string.
        if (AltString.stringIsInt(high)) highO = AltString.stringToBig(high);
        @SuppressWarnings("unchecked") ParameterDescriptor.Range<T> pdRange = new ParameterDescriptor.Range<T>((T)lowO, (T)highO);
        pdRanges.add(pdRange);
      }
    }
    // The parsed list replaces all previous ranges on the descriptor.
    pd.setLegalRanges(pdRanges);
  }

  /**
   * Returns null for a null descriptor or when it has no ranges; otherwise it returns one string
   * per range.
   */
  public static String[] getAllowedRanges(IParameterDescriptor<?> pd) {
    if (pd == null) return null;
    List<IParameterDescriptor.Range> legalRanges = pd.getLegalRanges();
    if (legalRanges == null || legalRanges.size() == 0) return null;
    List<String> resultL = new ArrayList<String>();
    for (IParameterDescriptor.Range r : legalRanges) {
      Object low = r.getLow();
      Object high = r.getHigh();
      String range = low.toString();
      // A null high, or a high equal to low, prints only low, so a range set as "8" reads back as
      // "8"; a string high "*" with an integer low prints "1:*".
      if (high != null && low.equals(high) == false) range += ":" + high.toString();
      resultL.add(range);
    }
    String[] result = resultL.toArray(new String[0]);
    return result;
  }
}

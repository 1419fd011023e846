/*
 * Exposes Tcl commands that a module script uses to read and edit display items, parameters and
 * connection points. Every command method shown starts with requireContext, which records the
 * command name, logs one notice if no package version was set, and checks the package version and
 * current EContext against the MethodInfo stored under that Tcl name in the static methodInfos
 * map. The context field picks the target: GLOBAL works on lmc, and every other context works on
 * lm. The same split is used by the lookup helpers, the change notifier and getCulprit. When
 * USE_TCL_FMT_FOR_STRING_LISTS is set, string and integer list parameters pass through
 * space-separated Tcl list text, parsed by tclStringToList.
 */
package com.torrazo.sopcmodel.components.tclmodule;
import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class LiveModuleScriptable
{
    /**
     * Properties a script can read or write on a display item. The declared type is the Java class
     * a value is expected to have. None of them are files or persisted, and each resolves to
     * itself as an alias.
     */
    public enum EDisplayItemProperty implements ILiveModulePropertyEnum<EDisplayItemProperty>
    {
        DISPLAY_NAME(String.class),
        /**
         * Takes an array, so a hint value may be a list of strings. The setter also accepts a
         * single String and wraps it.
         */
        DISPLAY_HINT(String[].class),
        DESCRIPTION(String.class);

        private Class<?> type;

        EDisplayItemProperty(Class<?> cls)
        {
            type = cls;
        }

        public boolean isFile()
        {
            return false;
        }

        public Class<?> getType()
        {
            return type;
        }

        public boolean isPersist()
        {
            return false;
        }

        public EDisplayItemProperty resolveAlias()
        {
            return (this);
        }
    }

    /**
     * UNSET until the script declares a package version. requireContext compares each command's
     * version window against this value.
     */
    private LiveModuleClass.EPackageVersion packageVersion = LiveModuleClass.EPackageVersion.UNSET;

    public enum EDisplayItemKind
    {
        PARAMETER,
        ICON,
        GROUP,
        TEXT,
        ACTION;

        public EDisplayItemKind resolveAlias()
        {
            return (this);
        }
    }

    /**
     * Tcl name of the most recent command that passed through requireContext, set before any
     * checks fail.
     */
    private String currentCommand;

    /**
     * Contexts in which a command may run and the package version window it is valid for.
     * requireContext reads all three fields.
     */
    public static class MethodInfo
    {
        MethodInfo(Set<EContext> contexts, LiveModuleClass.EPackageVersion minVer, LiveModuleClass.EPackageVersion maxVer)
        {
            this.contexts = contexts;
            this.minVersion = minVer;
            this.maxVersion = maxVer;
        }

        final Set<EContext> contexts;
        final LiveModuleClass.EPackageVersion minVersion;
        final LiveModuleClass.EPackageVersion maxVersion;

        public Set<EContext> getContexts()
        {
            return contexts;
        }

        public LiveModuleClass.EPackageVersion getMinVersion()
        {
            return minVersion;
        }

        public LiveModuleClass.EPackageVersion getMaxVersion()
        {
            return maxVersion;
        }
    }

    public enum EContext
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
     * Keyed by Tcl command name. A command with no entry gets an empty context set, so
     * requireContext rejects it in every context.
     */
    private static Map<String, MethodInfo> methodInfos;
    /**
     * Selects whether commands act on lmc (GLOBAL) or on lm (any other value).
     */
    private EContext context;
    // we use these to ensure that there will always be a warning logged 
    // if script does not set the package version
    private boolean commandsUsed = false;
    private LiveModuleClass lmc;
    private LiveModule lm;

    // if true, string and integer list parameters are read and written
    // as Tcl lists
    public static boolean USE_TCL_FMT_FOR_STRING_LISTS = false;

    /**
     * Values other than a String become null for DISPLAY_NAME and DESCRIPTION. An unknown item
     * name is ignored without an error message.
     */
    @ReflectiveTclInterpreter.TclCommand(name = "set_display_item_property", requiredArgs = 3,
            argNames = {"name", "property", "value"}, commandType = ISimpleTclCommand.CommandType.SET,
            object = "display_item", element = "display_item$property")
    @TclContext(contexts = EContext.GLOBAL, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
    public void setDisplayItemProperty(String displayItemName, EDisplayItemProperty
            property, Object value)
    {
        if (!requireContext("set_display_item_property"))
        {
            return;
        }
        LiveModuleClass.DisplayItemInfo dii = lmc.findDisplayItem(displayItemName);
        if (dii == null)
        {
            return;
        }
        Object item = dii.getDisplayItem();
        String valueS = null;
        if (value instanceof String)
        {
            valueS = (String)value;
        }
        // For parameter items, hints are stored on the ParameterDescriptor rather than on the
        // DisplayItemInfo. A hint value that is neither String nor String[] leaves hints
        // unchanged.
        switch (property)
        {
            case DISPLAY_NAME:
                dii.setDisplayName(valueS);
                break;
            case DISPLAY_HINT:
                String[] hints = null;
                if (value instanceof String[])
                {
                    hints = (String[])value;
                }
                else if (value instanceof String)
                {
                    hints = new String[]{(String)value};
                }
                if (hints != null)
                {
                    if (dii.getKind() == EDisplayItemKind.PARAMETER)
                    {
                        if (item instanceof ParameterDescriptor)
                        {
                            ParameterDescriptor<?> pd = (ParameterDescriptor)item;
                            pd.setDisplayHints(Arrays.asList(hints));
                        }
                    }
                    else
                    {
                        dii.setHints(hints);
                    }
                }
                break;
            // Only action items carry a description, so DESCRIPTION on any other kind is silently
            // dropped.
            case DESCRIPTION:
                if (item instanceof LiveModuleClass.DisplayActionItem)
                {
                    LiveModuleClass.DisplayActionItem actionItem =
                            (LiveModuleClass.DisplayActionItem)item;
                    actionItem.setDescription(valueS);
                }
                break;
        }
    }

    /**
     * Returns null when the context check fails, the item is unknown, or DESCRIPTION is asked of a
     * non-action item. DISPLAY_HINT always reads the hints held on the DisplayItemInfo.
     */
    @ReflectiveTclInterpreter.TclCommand(name = "get_display_item_property", requiredArgs = 2,
            argNames = {"name", "property"}, commandType = ISimpleTclCommand.CommandType.GET,
            object = "display_item", element = "display_item$property")
    @TclContext(contexts = EContext.GLOBAL, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
    public Object getDisplayItemProperty(String displayItemName, EDisplayItemProperty
            property)
    {
        if (!requireContext("get_display_item_property"))
        {
            return null;
        }
        LiveModuleClass.DisplayItemInfo dii = lmc.findDisplayItem(displayItemName);
        if (dii == null)
        {
            return null;
        }
        Object item = dii.getDisplayItem();
        switch (property)
        {
            case DISPLAY_NAME:
                return dii.getDisplayName();
            case DISPLAY_HINT:
                return dii.getHints();
            case DESCRIPTION:
                if (item instanceof LiveModuleClass.DisplayActionItem)
                {
                    LiveModuleClass.DisplayActionItem actionItem =
                            (LiveModuleClass.DisplayActionItem)item;
                    return actionItem.getDescription();
                }
                break;
        }
        return null;
    }

    @ReflectiveTclInterpreter.TclCommand(name = "get_display_item_properties",
            commandType = ISimpleTclCommand.CommandType.LIST,
            element = "display_item$property",
            object = "display_item")
    @TclContext(contexts = EContext.GLOBAL, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
    public EDisplayItemProperty[] getDisplayItemProperties()
    {
        if (!requireContext("get_display_item_properties"))
        {
            return null;
        }
        // Returns every EDisplayItemProperty constant, in declaration order.
        return EDisplayItemProperty.values();
    }

    /**
     * Object blamed in messages: the class object in the GLOBAL context, otherwise the instance.
     */
    protected Object getCulprit()
    {
        Object culprit;
        if (context == EContext.GLOBAL)
        {
            culprit = lmc;
        }
        else
        {
            culprit = lm;
        }
        return (culprit);
    }

    /**
     * Looks the port up in whichever points-and-ports set findPointsAndPorts picks for the current
     * context.
     */
    public Port findPort(String name)
    {
        LiveModulePointsAndPorts pap = findPointsAndPorts();
        Port result = pap.getPort(name);
        return (result);
    }

    /**
     * A null value passes the check. On a type mismatch, reports both simple type names against
     * lmc and returns null, so callers treat null as rejection.
     */
    private Class<?> checkAndGetType(ILiveModulePropertyEnum<?> property, Object value)
    {
        Class<?> type = property.getType();
        if (value != null && !type.isInstance(value))
        {
            String typeS = type.getSimpleName();
            String valueTypeS = value.getClass().getSimpleName();
            errorCF(lmc, Msgs.WRONG_PROPERTY_TYPE, property.toString(), typeS, valueTypeS);
            return null;
        }
        return type;
    }

    /**
     * Reads a parameter as text and returns null, after reporting an error, if the element has no
     * such parameter. With the list flag set, String[] and Integer[] values become space-separated
     * lists, and a null array yields an empty string.
     */
    private String getParameter(IElement e, String name)
    {
        String result = null;
        IParameterDescriptor<?> pd = ElementUtils.getParameterDescriptor(e, name);
        if (pd != null)
        {
            if (USE_TCL_FMT_FOR_STRING_LISTS && pd.getType() == String[].class)
            {
                String[] v = e.getValue(name, String[].class);
                result = "";
                if (v != null)
                {
                    for (String s : v)
                    {
                        if (result.length() > 0)
                        {
                            result += " ";
                        }
                        // Backslash-escapes space, braces, double quote and backslash so
                        // tclStringToList can split the text back. For example, the array ["a b",
                        // "c"] becomes a\ b c.
                        s = s.replaceAll("([ {}\"\\\\])", "\\\\$1");
                        result += s;
                    }
                }
            }
            else if (USE_TCL_FMT_FOR_STRING_LISTS && pd.getType() == Integer[].class)
            {
                Integer[] v = e.getValue(name, Integer[].class);
                result = "";
                if (v != null)
                {
                    for (Integer s : v)
                    {
                        if (result.length() > 0)
                        {
                            result += " ";
                        }
                        result += "" + s;
                    }
                }
            }
            else
            {
                result = e.getValueString(name);
            }
        }
        else
        {
            errorCF(e, Msgs.NO_PARAMETER, name);
        }
        return (result);
    }

    // replaces backslash-escaped characters with placeholder tokens
    private static String mapIn(String s, Map<Character, String> q)
    {
        // For each mapped character, builds a regex matching a backslash followed by that
        // character. The characters that are special in a regex are escaped first. For example,
        // space gives the pattern \\ followed by a space, so the text \ followed by a space
        // becomes --SPACE--.
        for (Map.Entry<Character, String> e : q.entrySet())
        {
            Character c = e.getKey();
            String esc = e.getValue();
            String cs = c.toString();
            if (c == '\\' || c == '"' || c == '{')
            {
                cs = "\\" + c;
            }
            cs = "\\\\" + cs;
            s = s.replaceAll(cs, esc);
        }
        return (s);
    }

    // turns placeholder tokens back into the plain characters
    private static String mapOut(String s, Map<Character, String> q)
    {
        // Each placeholder is used as a regex, but it holds only letters and hyphens, so it
        // matches literally.
        for (Map.Entry<Character, String> e : q.entrySet())
        {
            Character c = e.getKey();
            String cs = c.toString();
            String esc = e.getValue();
            s = s.replaceAll(esc, cs);
        }
        return (s);
    }

    // splits a Tcl list string into its elements, honouring quotes, braces
    // and backslash escapes
    public static List<String> tclStringToList(String s)
    {
        List<String> result = new ArrayList<String>();
        Map<Character, String> q = new HashMap<Character, String>();
        q.put(' ', "--SPACE--");
        q.put('\\', "--backslash--");
        q.put('"', "--doublequote--");
        q.put('{', "--leftbrace--");
        q.put('}', "--rightbrace--");
        // After this step, escaped delimiters are placeholders, so the scanner below only sees
        // unescaped spaces, quotes and braces.
        s = mapIn(s, q);
        String cur = "";
        // Holds the closing character each open quote or brace is waiting for. While it is
        // non-empty, spaces do not split tokens.
        Stack<Character> quoteStack = new Stack<Character>();
        for (int i = 0; i < s.length(); ++i)
        {
            char c = s.charAt(i);
            // An unescaped space at top level ends the current token. Tokens that
            // AltString.aintBlank rejects are dropped, so repeated spaces yield no empty elements.
            if (c == ' ' && quoteStack.isEmpty())
            {
                if (AltString.aintBlank(cur))
                {
                    cur = mapOut(cur, q);
                    result.add(cur);
                }
                cur = "";
            }
            else
            {
                boolean doAdd = true;
                // The outermost pair of delimiters is not copied into the token, but nested pairs
                // are. For example, a {b c} "d e" gives [a, b c, d e], and {x {y}} gives the
                // single element x {y}.
                if (!quoteStack.isEmpty() && c == quoteStack.peek())
                {
                    quoteStack.pop();
                    doAdd = !quoteStack.isEmpty();
                }
                else if (c == '"')
                {
                    doAdd = !quoteStack.isEmpty();
                    quoteStack.push('"');
                }
                else if (c == '{')
                {
                    doAdd = !quoteStack.isEmpty();
                    quoteStack.push('}');
                }
                if (doAdd)
                {
                    cur += c;
                }
            }
        }
        // Flushes the last token. An unclosed quote or brace leaves all remaining text in this one
        // token.
        if (AltString.aintBlank(cur))
        {
            // Placeholders are restored per token, so a\ b stays one element and comes out as a b.
            result.add(mapOut(cur, q));
        }
        return (result);
    }

    /**
     * Adds a file flag to the interpreter's property enum contract.
     */
    public interface ILiveModulePropertyEnum<T extends Enum<T>> extends ReflectiveTclInterpreter.IPropertyEnum<T>
    {
        boolean isFile();
    }

    /**
     * Kept at runtime so the annotation can be read reflectively from the command methods. By
     * default it lists no contexts and leaves both version bounds UNSET.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface TclContext
    {
        EContext[] contexts() default {};

        boolean contextsExcept() default false;

        LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;

        LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
    }

    /**
     * Returns false, after reporting an error, when the element has no such parameter. An empty
     * string is stored as null when the parameter has no default value.
     */
    private boolean setParameter(IElement e, String name, String value)
    {
        IParameterDescriptor<?> pd = ElementUtils.getParameterDescriptor(e, name);
        boolean haveParam = pd != null;
        if (haveParam)
        {
            if (value != null && value.length() == 0 && pd.getDefaultValue() == null)
            {
                value = null;
            }
            Class<?> type = pd.getType();
            // With the list flag on, a String[] parameter is parsed as a Tcl list. For example, a
            // {b c} is stored as [a, b c]. Integer[] and all other types go through
            // setValueString.
            if (USE_TCL_FMT_FOR_STRING_LISTS && value != null && type == String[].class)
            {
                List<String> listValue = tclStringToList(value);
                String[] arrayValue = listValue.toArray(new String[0]);
                e.setValue(name, arrayValue);
            }
            else
            {
                e.setValueString(name, value);
            }
        }
        else
        {
            errorCF(e, Msgs.NO_PARAMETER, name);
        }
        return (haveParam);
    }

    @ReflectiveTclInterpreter.TclCommand(name = "get_display_items",
            commandType = ISimpleTclCommand.CommandType.LIST,
            object = "module", element = "display_item")
    @TclContext(contextsExcept = true, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
    public String[] getDisplayItems()
    {
        if (!requireContext("get_display_items"))
        {
            return null;
        }
        List<LiveModuleClass.DisplayItemInfo> items = lmc.getDisplayItems();
        // Returns the names of all of lmc's display items, via TclUtils.getNamesA.
        String[] result = TclUtils.getNamesA(items);
        return result;
    }

    /**
     * Returns the item name it was given. The meaning of args depends on the kind: an icon file
     * path, or the extra argument passed to the group, text or action creator.
     */
    @ReflectiveTclInterpreter.TclCommand(name = "add_display_item", commandType = ISimpleTclCommand.CommandType.ADD,
            requiredArgs = 3, object = "module", element = "display_item",
            argNames = {"group", "name", "type", "args"})
    @TclContext(contexts = EContext.GLOBAL)
    public String addDisplayItem(String parentGroup, String displayItemName,
                                 EDisplayItemKind type, String args)
    {
        if (!requireContext("add_display_item"))
        {
            return null;
        }
        switch (type)
        {
            case ICON:
                // Relative icon paths are resolved against the Tcl interpreter's current
                // directory, so the stored path does not depend on the process working directory.
                String filePath = AltFile.getAbsolutePath(getTclCurrentDir(), args);
                lmc.addIcon(parentGroup, displayItemName, filePath);
                break;
            case PARAMETER:
                // The lookup reports no error, so a missing parameter is passed on as null.
                ParameterDescriptor<?> param = findParameter(displayItemName, false);
                lmc.addDisplayParam(parentGroup, displayItemName, param, false);
                break;
            case GROUP:
                lmc.addDisplayGroup(parentGroup, displayItemName, args);
                break;
            case TEXT:
                lmc.addDisplayText(parentGroup, displayItemName, args);
                break;
            case ACTION:
                lmc.addDisplayAction(parentGroup, displayItemName, args);
                break;
        }
        return (displayItemName);
    }

    // case-insensitive lookup of a parameter descriptor on an element
    private static IParameterDescriptor<?> findParameter(IElement element, String name)
    {
        Collection<IParameterDescriptor> params = element.getParameterDescriptors();
        Map<String, IParameterDescriptor<?>> paramMap =
                new HashMap<String, IParameterDescriptor<?>>();
        for (IParameterDescriptor<?> param : params)
        {
            paramMap.put(param.getName().toLowerCase(), param);
        }
        return (paramMap.get(name.toLowerCase()));
    }

    /**
     * In GLOBAL, returns lmc's descriptor directly. Otherwise, first resolves the name on lmc,
     * then fetches lm's descriptor by the name lmc reports. An instance parameter is found only if
     * lmc declares it.
     */
    private ParameterDescriptor<?> findParameter(String name, boolean reportError)
    {
        ParameterDescriptor<?> lmcParam = lmc.getParameterDescriptor(name);
        ParameterDescriptor<?> result = null;
        if (context == EContext.GLOBAL)
        {
            result = lmcParam;
        }
        else if (lmcParam != null)
        {
            result = lm.getParameterDescriptor(lmcParam.getName());
        }
        if (result == null && reportError)
        {
            errorF(Msgs.NO_PARAM, name);
        }
        return (result);
    }

    private LiveModulePointsAndPorts findPointsAndPorts()
    {
        LiveModulePointsAndPorts result;
        if (context == EContext.GLOBAL)
        {
            result = lmc.getPointsAndPorts();
        }
        else
        {
            result = lm.getPointsAndPorts();
        }
        return (result);
    }

    /**
     * Fires the connection-points change on the object the context selects, matching
     * findPointsAndPorts.
     */
    private void pointsAndPortsChanged()
    {
        if (context == EContext.GLOBAL)
        {
            lmc.fireChange(LiveModuleClass.Change.connectionPoints);
        }
        else
        {
            lm.fireChangeEvent(LiveModuleClass.Change.connectionPoints);
        }
    }

    /**
     * Cache of kits by catalog card name. It stays null until a librarian is available.
     */
    private Map<String, IConnectionKit> connectionKits = null;

    // lazily builds the map of connection kits from the librarian catalog
    private IConnectionKit getKit(String type)
    {
        // Built once per instance when a librarian exists. With no librarian the map stays null
        // and the build is retried on the next call.
        if (connectionKits == null)
        {
            ILibrarian librarian = lmc.getLibrarian();
            if (librarian != null)
            {
                connectionKits = new HashMap<String, IConnectionKit>();
                Collection<ICatalogCard> list = librarian.getCatalog(IConnectionKit.class);
                for (ICatalogCard kitCard : list)
                {
                    // Cards whose object is not a connection kit are skipped.
                    IConnectionKit kit = (IConnectionKit)kitCard.getObject(IConnectionKit.class);
                    if (kit != null)
                    {
                        connectionKits.put(kitCard.getName(), kit);
                    }
                }
            }
        }
        if (connectionKits == null)
        {
            return null;
        }
        return (connectionKits.get(type));
    }

    /**
     * Returns null after reporting an error when there is no librarian, no kit of that type, or no
     * point class for the direction. The message lists every kit name in the catalog, joined by
     * commas.
     */
    private IMutableConnectionPoint createConnectionPoint(String name, String type, String direction)
    {
        ILibrarian librarian = lmc.getLibrarian();
        IMutableConnectionPoint point = null;
        if (librarian != null)
        {
            IConnectionKit kit = getKit(type);
            IElementClass<IMutableConnectionPoint> connectionPointClass = null;
            if (kit != null)
            {
                // The direction string picks between the kit's two point classes.
                boolean start = LiveModuleClass.isStart(direction);
                connectionPointClass = kit.getConnectionPoint(start);
            }
            if (connectionPointClass != null)
            {
                point = (IMutableConnectionPoint)connectionPointClass.newInstance();
                point.setName(name);
            }
        }
        if (point == null)
        {
            String typesList = "";
            if (librarian != null)
            {
                Collection<ICatalogCard> kitCards = librarian.getCatalog(IConnectionKit.class);
                List<String> typeNames = new ArrayList<String>();
                for (ICatalogCard kitCard : kitCards)
                {
                    String cardName = kitCard.getName();
                    typeNames.add(cardName);
                }
                typesList = AltString.join(typeNames, ", ");
            }
            errorF(Msgs.NO_NEW_POINT, type, direction, typesList);
        }
        return (point);
    }

    /**
     * Only the GLOBAL lookup uses missingOk and forceMissingType. An error is reported whenever
     * the result is null, whatever missingOk says.
     */
    protected IMutableConnectionPoint findConnectionPoint(String name, boolean missingOk, String forceMissingType)
    {
        IMutableConnectionPoint result = null;
        if (context == EContext.GLOBAL)
        {
            result = lmc.getConnectionPoint(name, missingOk, forceMissingType);
        }
        else
        {
            result = lm.findConnectionPoint(name);
        }
        if (result == null)
        {
            errorF(Msgs.NO_POINT, name);
        }
        return (result);
    }

    protected IMutableConnectionPoint findConnectionPoint(String name)
    {
        IMutableConnectionPoint result = findConnectionPoint(name, false, null);
        return result;
    }

    String getCurrentCommand()
    {
        return (currentCommand);
    }

    /**
     * Returns false when the command is outside its version window or not allowed in the current
     * context. All failing checks are reported, not just the first.
     */
    private boolean requireContext(String tclName)
    {
        // Logged once per instance, on the first command, and only if no package version was set
        // by then.
        if (!commandsUsed && packageVersion == LiveModuleClass.EPackageVersion.UNSET)
        {
            infoF(Msgs.MISSING_PACKAGE_COMMAND);
        }
        commandsUsed = true;
        currentCommand = tclName;
        MethodInfo info = methodInfos.get(tclName);
        if (info == null)
        {
            info = new LiveModuleScriptable.MethodInfo(
                    EnumSet.noneOf(EContext.class), LiveModuleClass.EPackageVersion.UNSET, LiveModuleClass.EPackageVersion.UNSET);
        }
        boolean ok = true;
        // Version names are shown without their prefix. For example, ACDS_9_1 is reported as 9.1.
        if (info.minVersion.compareTo(packageVersion) > 0)
        {
            ok = false;
            String minVer = info.minVersion.toString().replaceFirst("ACDS_", "")
                    .replace('_', '.');
            errorF(Msgs.WRONG_PACKAGE_VERSION, minVer);
        }
        // An UNSET maximum means the command has no upper version bound.
        if (info.maxVersion != LiveModuleClass.EPackageVersion.UNSET
                && info.maxVersion.compareTo(packageVersion) < 0)
        {
            ok = false;
            String maxVer = info.maxVersion.toString().replaceFirst("ACDS_", "")
                    .replace('_', '.');
            errorF(Msgs.WRONG_PACKAGE_VERSION, maxVer);
        }
        if (!info.contexts.contains(context))
        {
            ok = false;
            // A context mismatch during DISCOVER still rejects the command, but without an error
            // message.
            if (context != EContext.DISCOVER)
            {
                errorF(Msgs.WRONG_CONTEXT, context.toString());
            }
        }
        return ok;
    }

}

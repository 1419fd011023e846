/*
 * Builds the text of a Tcl script that recreates a live module class definition, reading from the
 * class itself and from a global-context scriptable view of it. getTcl joins the sections in a
 * fixed order: header comment, package require, module properties, files, documentation links,
 * parameters, display items, and connection points. The property sections look up getters by
 * reflection and go through each enum constant, skipping ones marked not persistent, ones whose
 * names start with an underscore, and ones equal to a known default. Values are turned into
 * strings, and file-valued ones are rewritten relative to the module's base directory.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.sopcmodel.extensions.IParameterDescriptorExtExposure;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveModuleTclWriter
{
    private static final String COMMENT_PIP = "# | "; //$NON-NLS-1$
    private static final String COMMENT_BAR = "# +-----------------------------------"; //$NON-NLS-1$

    /**
     * Controls every comment banner: when false, commentBannerBegin, commentBannerEnd and
     * getHeaderComments return empty strings, so only Tcl commands are written.
     */
    private boolean showComments = true;
    private LiveModuleClass lmc;
    /**
     * The object that getPropertiesTclCommands queries by reflection for module, parameter and
     * connection point property values.
     */
    private LiveModuleScriptable lms;

    private static final String CR = "\n"; //$NON-NLS-1$

    
    public static LiveModuleTclWriter create(LiveModuleClass lmc)
    {
	LiveModuleTclWriter result = new LiveModuleTclWriter();
	result.lmc = lmc;
	// The scriptable is built in the GLOBAL context from the same module class, with no instance
	// given.
	result.lms = LiveModuleScriptable.create(LiveModuleScriptable.EContext.GLOBAL, result.lmc, /*isn=*/null);
	return result;
    }


    /**
     * Opens a section banner: a blank line, the bar, the section name, and an empty pipe line. For
     * example, commentBannerBegin("files") gives "\n# +---...\n# | files\n# | \n", and
     * commentBannerEnd then closes the section with an empty pipe line and a closing bar.
     */
    private String commentBannerBegin(String name)
    {
	String s = ""; //$NON-NLS-1$
	if(false == showComments)
	    return s;

	s += CR;
	s += COMMENT_BAR + CR;
	s += COMMENT_PIP + name + CR;
	s += COMMENT_PIP + CR;
	return s;
    }
    private String commentBannerEnd()
    {
	String s = ""; //$NON-NLS-1$
	if(false == showComments)
	    return s;

	s += COMMENT_PIP + CR;
	s += COMMENT_BAR + CR;
	return s;
    }
    
    private String getHeaderComments()
    {
	String s = ""; //$NON-NLS-1$
	if(false == showComments)
	    return s;

	String name =  lmc.getName();
	String displayName =  lmc.getDisplayName();
	String description = lmc.getDescription();
        String author = lmc.getAuthorship();
        String version = Version.toString(lmc.getVersion());
        String dateTime = AltString.dateTime();

	s += CR;
	s += COMMENT_BAR + CR;
	s += COMMENT_PIP + CR;
	s += COMMENT_PIP + name + " " +  AltString.quote(displayName) + " v" + version + CR; //$NON-NLS-1$
        s += COMMENT_PIP + author + " " + dateTime + CR; //$NON-NLS-1$
        description = description == null ? "" : description; //$NON-NLS-1$
        // Description line breaks become spaces so the whole text stays on one "# | " comment
        // line, and a null description prints as empty.
        s += COMMENT_PIP + description.replaceAll("[\\r\\n]"," ")  + CR; 

	String topLevelHdlFile = lmc.getTopLevelHdlFile();
	if(topLevelHdlFile != null)
	{
	    s += COMMENT_PIP + CR;
	    s += COMMENT_PIP + topLevelHdlFile + CR;
	}

	List<LiveModuleClass.FileInfo> files = lmc.getFilesIncludingTopLevelFile();
	// The blank separator line is written only when there is at least one file to list.
	if(files.size() > 0)
	    s += COMMENT_PIP + CR;
	for(LiveModuleClass.FileInfo fi: files)
	{
	    String path = fi.getPath();
	    // Paths are made relative to the base directory, and any result not starting with "/" gets
	    // a "./" prefix, so a relative "a/b.v" is shown as "./a/b.v".
	    path = AltFile.getRelativePath(getBaseDirectory(), path);
	    if(false==path.startsWith("/")) //$NON-NLS-1$
		path = "./" + path; //$NON-NLS-1$
	    s += COMMENT_PIP + "   " + path;
	    List<LiveModuleClass.FileInfo.EFileUsage> usages = fi.getUsages();
	    List<String> usagesL = new ArrayList<String>();
	    for(LiveModuleClass.FileInfo.EFileUsage u: usages)
		usagesL.add(u.name().substring(0,3).toLowerCase());
	    s += " " + AltString.join(usagesL,  ", ") + CR; //$NON-NLS-1$
	}

	s += COMMENT_PIP + CR;
	s += COMMENT_BAR + CR;
	return s;
    }

    private String getTclPackageInfo()
    {
	String sopcPackageVersion = LiveModuleClass.EPackageVersion.newestString();

	String result = ""; //$NON-NLS-1$
	result += commentBannerBegin("request TCL package from ACDS " + sopcPackageVersion); //$NON-NLS-1$
	// Uses -exact with the newest package version string known to LiveModuleClass, so the script
	// asks for that exact version.
	result += "package require -exact sopc " + sopcPackageVersion + //$NON-NLS-1$
	    CR;	
	result += commentBannerEnd();
	return result;
    }
 

    /**
     * Get TCL commands to reproduce this component's module properties
     */
    public String getTclModuleProperties()
    {
	String result = ""; //$NON-NLS-1$

	result += commentBannerBegin("module " + lmc.getName()); //$NON-NLS-1$

	String getterName = "getProperty"; //$NON-NLS-1$
	Class<? extends LiveModuleScriptable.ILiveModulePropertyEnum<?>> propertyEnum = LiveModuleScriptable.EModuleProperty.class;
	TclCmds tclCmd = TclCmds.SET_MODULE_PROPERTY;
	// A null arg1 makes getPropertiesTclCommands look up the one-argument getter
	// getProperty(EModuleProperty) and write two-argument set_module_property lines.
	result += getPropertiesTclCommands(getterName, propertyEnum, tclCmd, /*arg1=*/null);

	result += commentBannerEnd();
	return result;
    }
    

    /**
     * Get TCL commands to reproduce this component's module files
     */
    public String getTclFiles()
    {
	String r = ""; //$NON-NLS-1$
	r += commentBannerBegin("files"); //$NON-NLS-1$

	List<LiveModuleClass.FileInfo> fis = lmc.getFilesIncludingTopLevelFile();
	for(LiveModuleClass.FileInfo fi: fis)
	{
	    String path = fi.getPath();
	    // With isFile true, a String path is made relative when a base directory exists, otherwise
	    // returned as is; a String input always comes back as a String.
	    path = (String) makePathsRelativeMaybe(path,true);

	    String tclLine = TclUtils.tclLine(TclCmds.ADD_FILE, path, fi.getUsages());
	    r += tclLine;
	}

	r += commentBannerEnd();
	return r;
    }

    public String getTclDocumentationLinks()
    {
	String r = ""; //$NON-NLS-1$
	
	List<IElementClassDocumentationInfo.IDocumentUrl> links = lmc.getDocumentationLinks();
	// Unlike the other sections, this one writes nothing at all, not even a banner, when there are
	// no links or the list is null.
	if(links == null || links.size() == 0)
	    return r;
	
	r += commentBannerBegin("documentation links"); //$NON-NLS-1$
	for(IElementClassDocumentationInfo.IDocumentUrl link: links)
	{
	    String title = link.getTitle();
	    String url = link.getUrl();
	    String tclLine = TclUtils.tclLine(TclCmds.ADD_DOCUMENTATION_LINK, title, url);
	    r += tclLine;
	}
	r += commentBannerEnd();
	return r;
    }

    public String getTclModuleParameters()
    {
	String result = ""; //$NON-NLS-1$

	result += commentBannerBegin("parameters"); //$NON-NLS-1$

	List<ParameterDescriptor> parameterDescriptors = lmc.getParameterDescriptors();
	for(ParameterDescriptor<?> pd: parameterDescriptors)
	{
	    LiveModuleUtils.ParameterExtras extras = LiveModuleUtils.getParameterExtras(pd);
	    // Parameters marked automatic are left out of the script.
	    if(extras.isAutomatic())
		continue;

	    String name = pd.getName();
	    LiveModuleScriptable.EParameterType parameterType = LiveModuleScriptable.getEParameterType(pd);
	    // A parameter whose type cannot be mapped is written as INTEGER.
	    if(parameterType == null)
		parameterType = LiveModuleScriptable.EParameterType.INTEGER;

	    String defaultValue = pd.getDefaultValueString();
	    String description = pd.getDescription();
	    String tclLine = TclUtils.tclLine(2, TclCmds.ADD_PARAMETER, name, parameterType, defaultValue, description);
	    result += tclLine;
	    // Passing the parameter name as arg1 selects getParameterProperty(String,
	    // EParameterProperty), so each set_parameter_property line names the parameter first and
	    // then the key and value.
	    result += getPropertiesTclCommands("getParameterProperty", LiveModuleScriptable.EParameterProperty.class, TclCmds.SET_PARAMETER_PROPERTY, name); //$NON-NLS-1$
	}

	result += commentBannerEnd();
	return result;
    }
    
    public String getTclModuleDisplayItems()
    {
	String result = ""; //$NON-NLS-1$

	result += commentBannerBegin("display items"); //$NON-NLS-1$

	List<LiveModuleClass.DisplayItemInfo> displayItems = lmc.getDisplayItems();
	for(LiveModuleClass.DisplayItemInfo dii: displayItems)
	{
	    String group = dii.getGroupName();
    	    String name = dii.getName();
    	    LiveModuleScriptable.EDisplayItemKind kind = dii.getKind();
    	    List<String> args = Arrays.asList(dii.getArgs());
    	    
    	    // Items with a blank group name are skipped unless they are GROUP items themselves.
    	    if(AltString.isBlank(group) && kind != LiveModuleScriptable.EDisplayItemKind.GROUP)
    	        continue;
    	    
    	    String tclLine = TclUtils.tclLine(3, TclCmds.ADD_DISPLAY_ITEM, group, name, kind, args);
    	    result += tclLine;
    	    
	}

	result += commentBannerEnd();
	return result;
    }
    
    /**
     * Get TCL commands to add all connection points, ports and pt-pt properties
     */
    public String getTclConnectionPoints()
    {
	String result = ""; //$NON-NLS-1$
	List<IMutableConnectionPoint> points = lmc.getConnectionPoints(); 
	// Each connection point gets its own banner-wrapped section, written in the order the class
	// returns them.
	for(IConnectionPoint point : points)
	    result += getTclConnectionPoint(point);
	return result; 
    }
    
    /**
     * Get TCL commands to add a given connection point and associated pt-pt properties
     */
    private String getTclConnectionPoint(IConnectionPoint point)
    {
	String result = ""; //$NON-NLS-1$
	
	String name = point.getName();
	result += commentBannerBegin("connection point "+name);

	String kind = point.getType();

	// The interface direction argument is "start" or "end", taken from isStart.
	String dir = point.isStart() ? /*start=*/"start" //$NON-NLS-1$
		                     : /*end=*/"end"; //$NON-NLS-1$

	result += TclUtils.tclLine(TclCmds.ADD_INTERFACE, name, kind, dir);
	

// point-to-point properties
	Collection<IParameterDescriptor> parameterDescriptors = point.getParameterDescriptors();
	for(IParameterDescriptor<?> pd : parameterDescriptors)
	{
	    String parameterName = pd.getName(); 
	    String parameterValue = point.getValueString(parameterName);

	    // Derived parameters are never written; invisible ones are written only when their value
	    // differs from the default, with null and "" treated as equal.
	    if(pd.isDerived()) continue;

	    boolean visible = pd.isVisible(); 
	    if(false == visible)
	    {
		String defaultValueString = pd.getDefaultValueString();
		if(equivalent(parameterValue, defaultValueString))
		    continue;
	    }

	    String tclLine = TclUtils.tclLine(TclCmds.SET_INTERFACE_PROPERTY, name, parameterName, parameterValue);
	    result += tclLine;
	}

// properties
	String propertiesTclCommands = getPropertiesTclCommands("getConnectionPointProperty", LiveModuleScriptable.EConnectionPointProperty.class, TclCmds.SET_INTERFACE_PROPERTY, Utilities.nonNull(name)); //$NON-NLS-1$
	// A blank line separates the property lines only when there are any.
	if(propertiesTclCommands.length() > 0) result += CR;
	result += propertiesTclCommands;
		
// ports
	Collection<IPort> ports = point.getPorts();
	if(ports.size() > 0) result += CR;
	for(IPort port : ports)
	{
	    String portName = port.getName();
	    String portRole = port.getRole();
	    IPort.Direction portDirection = port.getDirection();
	    
	    String portWidth = port.getVhdlWidthExpression();
	    int w = port.getWidth();
	    // The width expression is preferred, and the numeric width is used only when the
	    // expression is blank and the width is positive; for example, no expression and width 8
	    // gives "8", while width 0 leaves the blank expression.
	    if(AltString.isBlank(portWidth) && w > 0) portWidth = Integer.toString(w);

	    result += TclUtils.tclLine(TclCmds.ADD_INTERFACE_PORT, name, portName, portRole, portDirection, portWidth);
	}

	result += commentBannerEnd();
	return result;
    }
    
 // Compares a value against its default value. Either value can be
 // null; null is treated as equivalent to the empty string.

    private boolean equivalent(String one, String two)
    {
	if(one == null)
	    one = ""; //$NON-NLS-1$

	if(two == null)
	    two = ""; //$NON-NLS-1$

	return one.equals(two);
    }

    @SuppressWarnings("unchecked")
    private <T extends LiveModuleScriptable.ILiveModulePropertyEnum<?>> String getPropertiesTclCommands(String getterName, Class<T> propertyEnum, TclCmds tclCmd, String arg1) throws Error
    {
	String result = ""; //$NON-NLS-1$

	// Prepare arguments

	final Object[] getterArgs;
	final Class<?>[] signature;
	final Object[] tclArgs;

	// With arg1 the getter signature is (String, enum), its arguments are [arg1, p] and the Tcl
	// arguments are [arg1, key, value]; without it they are (enum), [p] and [key, value]. The
	// arrays are reused, and the last slots are overwritten on each pass.
	if(arg1 != null)
	{
	    getterArgs = new Object[2];
	    getterArgs[0] = arg1;
	    signature = new Class<?>[] { String.class, propertyEnum };
	    tclArgs = new Object[3];
	    tclArgs[0] = arg1;
	}
	else
	{
	    getterArgs = new Object[1];
	    signature = new Class<?>[] { propertyEnum };
	    tclArgs = new Object[2];
	}

	// Generate TCL commands

	try
	{
	    // The getter must be a public method on the scriptable's runtime class whose parameter
	    // type is exactly the enum class passed in, or getMethod throws.
	    Method propertyGetter = lms.getClass().getMethod(getterName,signature);
	    for(T p : propertyEnum.getEnumConstants())
	    {
		if(false == p.isPersist())
		    continue;

		String key = ((Enum<?>)p).name();
		// Enum constants whose names start with an underscore are skipped before their value is
		// read.
		if(key.startsWith("_")) //$NON-NLS-1$
		    continue;

		// get property value

		getterArgs[getterArgs.length-1] = p;
		Object value = propertyGetter.invoke(lms, getterArgs);
		
		// check against default value

		if(false == needToShow(p,value))
		    continue;

		// Convert to TCL string

		value = convertValueToStringMaybe(value);
		// A null value, or an empty collection turned into null, means no line is written for this
		// property.
		if(value == null)
		    continue;

		// Rebase path names

		boolean isFile = p.isFile();
		value = makePathsRelativeMaybe(value, isFile);


		// output a TCL line

		tclArgs[tclArgs.length-2] = key;
		tclArgs[tclArgs.length-1] = value;
		String tclLine = TclUtils.tclLine(tclCmd.toString(), tclArgs);
		result += tclLine;
	    }
	}
	catch (Throwable t)
	{
            // Any failure, such as a missing getter or an exception from the invoked getter, is
            // rethrown wrapped in an unchecked Error.
            throw new Error(t);
	}

	return result;
    }


    
    /**
     * A static map built on the first call and shared by all writers; only the parameter
     * properties listed have defaults, so any other property is always shown.
     */
    static Map<Enum<?>,Object> gPropertyDefaults = null;
    private boolean needToShow(LiveModuleScriptable.ILiveModulePropertyEnum<?> someProperty, Object someValue)
    {
	if(gPropertyDefaults == null)
	{
	    gPropertyDefaults = new HashMap<Enum<?>,Object>();
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.DERIVED,               /*defualt=*/false);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.ENABLED,               /*defualt=*/true);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.VISIBLE,               /*defualt=*/true);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty._STATUS,               /*defualt=*/IParameterDescriptorExtExposure.EParameterStatus.ACTIVE);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.AFFECTS_ELABORATION,   /*defualt=*/true);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.AFFECTS_GENERATION,    /*defualt=*/true);
	    gPropertyDefaults.put(LiveModuleScriptable.EParameterProperty.HDL_PARAMETER,         /*defualt=*/false);
	}

	
	Object defaultValue = gPropertyDefaults.get(someProperty);

	boolean result = true;
	// A property is left out only when its value equals the stored default; for example, VISIBLE
	// true is left out, while VISIBLE false is written.
	if(defaultValue != null && defaultValue.equals(someValue))
	    result = false;

	return result;
    }
   

    
    
    /**
     * Convert a possible collection of random value into a simple one
     * that is suitable for being put in a string.
     */
    @SuppressWarnings("unchecked")
    private Object convertValueToStringMaybe(Object value)
    {
	
	// A String array is copied into a list so it goes through the collection branch below.
	if(value instanceof String[])
	    value = new ArrayList<String>(Arrays.asList((String[])value));

	// Collections are converted element by element through recursion; an empty collection becomes
	// null so the caller drops it, while null elements stay null inside the list.
	if(value instanceof Collection< ? >)
	{
	    Collection<?> collection = (Collection<?>)value;
	    int k = collection.size();
	    if(k == 0)
		return null;

	    List<Object> result = new ArrayList<Object>();
	    for(Object e : collection)
	    {
		Object ePrime = convertValueToStringMaybe(e);
		result.add(ePrime);
	    }
	    return result;
	}

	if(value == null)
	    return null;

	// Connection points are written by their full name as given by ElementUtils.
	if(value instanceof IConnectionPoint)
	{
	    IConnectionPoint point = (IConnectionPoint)value;
	    return ElementUtils.getConnectionPointFullName(point);
	}

	Converter basicConverter = Converter.getBasicConverter();
	// Values the basic converter cannot turn into a String are returned unchanged.
	if(basicConverter.canConvert(value.getClass(), String.class))
	    value = basicConverter.convert(value, value.getClass(),String.class);

	return value;
    }
    
    private Object makePathsRelativeMaybe(Object value, boolean isFile)
    {
	String baseDir = getBaseDirectory();
	// Nothing is rewritten for non-file values or when the module has no base directory; for
	// files, strings are made relative and collections are rebuilt element by element, and any
	// other type passes through unchanged.
	if(isFile == false || baseDir == null)
	    return value;

	if(value instanceof String)
	    value = AltFile.getRelativePath(baseDir, (String)value);
	else if (value instanceof Collection< ? >)
	{
	    List<Object> result = new ArrayList<Object>();
	    for(Object x: (Collection<?>)value)
	    {
		x = makePathsRelativeMaybe(x, /*isFile=*/isFile);
		result.add(x);
	    }
	    return result;
	}

	return value;
    }

    public static String getTcl(LiveModuleClass lmc)
    {
	LiveModuleTclWriter w = LiveModuleTclWriter.create(lmc); 
	
	String result = ""; //$NON-NLS-1$
	// The order of these calls sets the order of the sections in the script, with the package
	// require coming before any command that uses the package.
	result += w.getHeaderComments();
	result += w.getTclPackageInfo();
	result += w.getTclModuleProperties();
	result += w.getTclFiles();
	result += w.getTclDocumentationLinks();
	result += w.getTclModuleParameters();
	result += w.getTclModuleDisplayItems();
	result += w.getTclConnectionPoints();    
	return result;
    }

    public String getBaseDirectory()
    {
	// A null result turns off path rebasing in makePathsRelativeMaybe, although getHeaderComments
	// passes it to getRelativePath without checking it.
	return lmc.getBaseDirectory();
    }
}

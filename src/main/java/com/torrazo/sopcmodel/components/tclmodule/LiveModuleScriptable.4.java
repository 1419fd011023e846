/*
 * Implements the Tcl commands that list, read and write a component's module properties. Each
 * command returns early with no effect when requireContext refuses it. Writes go to the catalog
 * card during DISCOVER and to the module class lmc in the other contexts. Reads come from lmc,
 * except synthesis and simulation file lists, which come from lmc in GLOBAL and from the module lm
 * otherwise. The shared context and packageVersion fields steer both of these paths.
 */
package com.torrazo.sopcmodel.components.tclmodule;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl.EDocType;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.ECallback;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPackageVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo.EFileUsage;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleUtils.IFileInfoListThingie;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclCommand;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LiveModuleScriptable {
	/**
	 * Current callback phase. It picks where setProperty writes (card in DISCOVER) and which file
	 * list getFileInfoListThingie returns (lmc in GLOBAL).
	 */
	private EContext context;

	public static enum EContext {
		DISCOVER,
		GLOBAL,
		EDIT,
		ELABORATE,
		VALIDATE,
		GENERATE,
		COMPOSE,
		GENERATE2,
	}

	/**
	 * Compared against ACDS_9_1 when ANALYZE_HDL is set, so the accepted values depend on it.
	 */
	private EPackageVersion packageVersion = EPackageVersion.UNSET;
	private LiveModuleClass lmc;
	private LiveModule lm;
	/**
	 * Receives property values set in the DISCOVER context instead of lmc.
	 */
	private CatalogCard card;
	/**
	 * Relative ICON_PATH values are resolved against this directory, while HDL file paths use the
	 * Tcl current directory.
	 */
	private String baseDirectory;

	/**
	 * Marks the phases in which a Tcl command may run. The get and list commands here set
	 * contextsExcept with no contexts listed.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface TclContext {
		public EContext[] contexts() default { };
		/** Reverses the selection. */
		public boolean contextsExcept() default false;
		public EPackageVersion minVersion() default EPackageVersion.UNSET;
		public EPackageVersion maxVersion() default EPackageVersion.UNSET;
	}

	//////////////////////////////////////
	///// get_module_properties
	////

	@TclCommand(
		name = "get_module_properties",
		commandType = ISimpleTclCommand.CommandType.LIST,
		object = "module",
		element = "module$property")
	@TclContext(contextsExcept = true)
	public EModuleProperty[] getProperties() {
		// A refused context yields null rather than the property list.
		if (!requireContext("get_module_properties")) {
			return null;
		}
		return EModuleProperty.values();
	}

	//////////////////////////////////////
	///// set_module_property
	////

	@TclCommand(
		name = "set_module_property",
		requiredArgs = 2,
		argNames = { "property", "value" },
		commandType = ISimpleTclCommand.CommandType.SET,
		object = "module",
		element = "module$property",
		xmlFlags = { ReflectiveTclInterpreter.XmlFlag.ATTRIB_ON_PARENT })
	@TclContext(contexts = { EContext.DISCOVER, EContext.GLOBAL })
	public void setProperty(EModuleProperty property, Object value) {
		if (!requireContext("set_module_property")) {
			return;
		}
		// The alias is resolved first so the type check and the switch see only the canonical
		// property.
		property = resolveAliasWithWarning(property);

		// Sanitize.
		Class<?> type = checkAndGetType(property, value);
		if (type == null) {
			return;
		}

		// DISCOVER only fills the catalog card, and lmc is left unchanged.
		if (context == EContext.DISCOVER) {
			setPropertyDiscover(property, value);
			return;
		}

		// A null value becomes "", and valueB is that string read as a boolean for the flag
		// properties below.
		String valueS = (value == null) ? "" : value.toString();
		boolean valueB = AltString.stringToBoolean(valueS);
		switch (property) {
		case DATASHEET_URL: lmc.setDatasheetUrl(valueS); break;
		case AUTHOR: lmc.setAuthorship(valueS); break;
		case DISPLAY_NAME: lmc.setDisplayName(valueS); break;
		// The display name copies the name only when it is still null or empty. Setting NAME to
		// "foo" with no display name gives display name "foo", but an earlier DISPLAY_NAME is
		// kept.
		case NAME:
		case _CLASS_NAME:
			lmc.setName(valueS);
			String dn = lmc.getDisplayName();
			if (dn != null && dn.length() != 0) {
				break;
			}
			lmc.setDisplayName(valueS);
			break;
		case DESCRIPTION: lmc.setDescription(valueS); break;
		case VERSION: lmc.setVersion(Version.create(valueS)); break;
		case INTERNAL:
			// Only the exact string "true" marks the component internal. Values such as "TRUE" or
			// "1" give false, unlike the valueB conversion used elsewhere.
			if (valueS != null) {
				lmc.setInternalComponent(Boolean.TRUE.toString().equals(valueS));
			}
			break;
		// Outside DISCOVER these are accepted and ignored, since the HIDE_FROM flags are recorded
		// only on the catalog card.
		case HIDE_FROM_QSYS:
		case HIDE_FROM_SOPC:
		case _DEBUG_DUMP_DIRECTORY:
			break;
		// Existing categories are cleared and the whole string becomes one category. The DISCOVER
		// path splits on commas instead.
		case GROUP:
			lmc.setCategories(null);
			lmc.addCategory(valueS);
			break;
		case EDITABLE: lmc.setEditable((Boolean) value); break;
		case EDITOR_CALLBACK:
		case VALIDATION_CALLBACK:
		case ELABORATION_CALLBACK:
		case GENERATION_CALLBACK:
		case COMPOSE_CALLBACK:
		case _PREVIEW_GENERATE_VERILOG_SIMULATION_CALLBACK:
		case _PREVIEW_GENERATE_VHDL_SIMULATION_CALLBACK:
		case _SIMGEN_FIXUP_CALLBACK: {
			// Each callback property maps to an ECallback by name, and the string value is stored
			// against it.
			ECallback callback = propertyToCallback(property);
			lmc.setCallback(callback, valueS);
			break;
		}
		// Setting the module clears the legacy flag, so _TOP_LEVEL_HDL_MODULE_LEGACY must be set
		// after it to stick.
		case TOP_LEVEL_HDL_MODULE: {
			lmc.setTopLevelHdlModule(valueS);
			lmc.setTopLevelHdlModuleIsLegacy(false);
			break;
		}
		case _TOP_LEVEL_HDL_MODULE_LEGACY: {
			lmc.setTopLevelHdlModuleIsLegacy(valueB);
			break;
		}
		case TOP_LEVEL_HDL_FILE:
		case _MODULE_FILE_NAME: {
			// Relative paths are resolved against the Tcl current directory at the moment of the
			// call.
			valueS = AltFile.getAbsolutePath(getTclCurrentDir(), valueS);
			lmc.setTopLevelHdlFile(valueS);
			break;
		}
		case ICON_PATH: {
			valueS = AltFile.getAbsolutePath(baseDirectory, valueS);
			lmc.setIconPath(valueS);
			break;
		}
		case OPAQUE_ADDRESS_MAP:
			lmc.setOpaqueAddressMap(valueB);
			break;
		case _SYNTHESIS_FILES: {
			// The value must already be a String array; these three file properties are cast, not
			// converted.
			setSynthesisFiles((String[])(String[]) value);
			break;
		}
		case _SIMULATION_FILES: {
			setSimulationFiles((String[])(String[]) value);
			break;
		}
		case _LIBRARIES: {
			setLibraryFiles((String[])(String[])value);
			break;
		}
		case INSTANTIATE_IN_SYSTEM_MODULE: {
			lmc.setInstantiateInSystemModule((Boolean) value);
			break;
		}
		case _DDR91_EXCEPTION_MODE: {
			lmc.setDdr91ExceptionMode((Boolean) value);
			break;
		}
		case _CACHE_QUARTUS_MAP: {
			lmc.setCacheQuartusMap(valueB);
			break;
		}
		case ANALYZE_HDL: {
			TrueFalseAuto valueTfa = (TrueFalseAuto) value;
			// AUTO is refused for packages ordered before ACDS_9_1. An error is reported and the
			// previous setting stays.
			if (packageVersion.compareTo(EPackageVersion.ACDS_9_1) < 0 && valueTfa == TrueFalseAuto.AUTO) {
				errorF(Msgs.ANALYZE_HDL_IS_91PLUS);
				break;
			}
			lmc.setUseQuartusMap(valueTfa);
			break;
		}
		case _VARIATION_MODE: {
			lmc.setVariationMode(valueB);
			break;
		}
		case _HELPER_JAR: {
			lmc.setHelperJar((String) value);
			break;
		}
		case _SIMULATION_MODEL_HAS_TULIPS: {
			lmc.setSimulationModelHasTulips(valueB);
			break;
		}
		case _SIMULATION_MODEL_IN_VERILOG: {
			lmc.setSimulationModelInVerilog(valueB);
			break;
		}
		case _SIMULATION_MODEL_IN_VHDL: {
			lmc.setSimulationModelInVhdl(valueB);
			break;
		}
		case _SIMULATION_MODEL_IS_OBFUSCATED: {
			lmc.setSimulationModelIsObfuscated(valueB);
			break;
		}
		case _CPRI_SPR331359: {
			lmc.setCpriSpr331359(valueB);
			break;
		}
		default:
			// Properties with no case here only produce a warning, whereas getProperty reports an
			// error.
			warningF(Msgs.UNIMPLEMENTED, EModuleProperty.class.getSimpleName(), property.name());
			break;
		}
	}

	/**
	 * Records only the properties the catalog card can hold. Any other property falls to the empty
	 * default case.
	 */
	private void setPropertyDiscover(EModuleProperty property, Object value) {
		String valueS = null;
		// Unlike setProperty, a null value stays null here rather than becoming "".
		if (value != null) {
			valueS = value.toString();
		}
		property = resolveAliasWithWarning(property);
		switch (property) {
		case DATASHEET_URL:
			card.addDocumentUrl(
					EDocType.DATASHEET.name(), EDocType.DATASHEET, valueS);
			break;
		case DISPLAY_NAME: card.setDisplayName(valueS); break;
		case NAME:
		case _CLASS_NAME: card.setName(valueS); break;
		case DESCRIPTION: card.setDescription(valueS); break;
		case VERSION: card.setVersion(Version.create(valueS)); break;
		case INTERNAL: {
			if (valueS != null) {
				// Existing tags are copied into a new map before INTERNAL_COMPONENT is added, so
				// the other tags survive the setTags call.
				Map<ECatalogCardTag, String> tagMap = new EnumMap<ECatalogCardTag, String>(ECatalogCardTag.class);
				Map<ECatalogCardTag, String> prevTags = Utilities.nonNull(card.getTags());
				for (Entry<ECatalogCardTag,String> tag : prevTags.entrySet()) {
					tagMap.put(tag.getKey(), tag.getValue());
				}
				tagMap.put(ECatalogCardTag.INTERNAL_COMPONENT, valueS);
				card.setTags(tagMap);
			}
			break;
		}
		case HIDE_FROM_QSYS: {
			boolean b = AltString.stringToBoolean(valueS);
			card.setTag2(ElementUtils.ECommonTags.COMPONENT_HIDE_FROM_QSYS, b);
			break;
		}
		case HIDE_FROM_SOPC: {
			boolean b = AltString.stringToBoolean(valueS);
			card.setTag2(ElementUtils.ECommonTags.COMPONENT_HIDE_FROM_SOPC, b);
			break;
		}
		case GROUP: {
			// If no category, stamp out existing categories.
			List<String> categories = Collections.emptyList();
			if (AltString.aintBlank(valueS)) {
				// The trimmed value is split on commas with optional spaces around them, so " a ,
				// b,c " becomes [a, b, c]. A blank value clears the categories.
				categories = Arrays.asList(valueS.trim().split(" *, *"));
			}
			card.setCategories(categories);
			break;
		}
		case EDITABLE:
			card.setTag2(ElementUtils.ECommonTags.COMPONENT_EDITABLE, (Boolean) value);
			break;
		// Any callback property marks the card not editable, whatever its value.
		case EDITOR_CALLBACK:
		case VALIDATION_CALLBACK:
		case ELABORATION_CALLBACK:
		case GENERATION_CALLBACK:
		case COMPOSE_CALLBACK:
		case _PREVIEW_GENERATE_VERILOG_SIMULATION_CALLBACK:
		case _PREVIEW_GENERATE_VHDL_SIMULATION_CALLBACK:
		case _SIMGEN_FIXUP_CALLBACK:
			card.setTag2(ElementUtils.ECommonTags.COMPONENT_EDITABLE, false);
			break;
		default: break;
		}
	}

	/**
	 * Adds an interface type to the comma-separated CONNECTION_TYPES tag, sorted and without
	 * duplicates. For example, "avalon,clock" plus "reset" gives "avalon,clock,reset", and a
	 * missing tag becomes just the new type.
	 */
	private void addInterfaceDiscover(String interfaceType) {
		Map<ECatalogCardTag, String> tags = card.getTags();
		String connectionTypes = tags.get(ECatalogCardTag.CONNECTION_TYPES);
		if (connectionTypes == null) {
			connectionTypes = interfaceType;
		}
		List<String> typesList = new ArrayList<String>(Arrays.asList(connectionTypes.trim().split(" *, *")));
		// When the type is already present, the original string is written back unchanged and
		// unsorted.
		if (!typesList.contains(interfaceType)) {
			typesList.add(interfaceType);
			Collections.sort(typesList);
			connectionTypes = AltString.join(typesList, ",");
		}
		tags.put(ECatalogCardTag.CONNECTION_TYPES, connectionTypes);
	}

	public void setProperty(String property, Object value) {
		// Looks the name up among the EModuleProperty constants. An unknown name reports
		// NO_PROPERTY against lmc and sets nothing.
		EModuleProperty e = (EModuleProperty) Utilities.valueOf(EModuleProperty.class, property);
		if (e == null) {
			errorCF(lmc, Msgs.NO_PROPERTY, property);
		} else {
			setProperty(e, value);
		}
	}

	/**
	 * The result feeds LiveModuleUtils.findFilePaths for the synthesis and simulation file
	 * properties.
	 */
	private LiveModuleUtils.IFileInfoListThingie getFileInfoListThingie() {
		LiveModuleUtils.IFileInfoListThingie result;
		// The global context uses the module class's file list; the other contexts use the module's.
		if (context == EContext.GLOBAL) {
			result = lmc;
		} else {
			result = lm;
		}
		return result;
	}

	//////////////////////////////////////
	///// get_module_property
	////

	@TclCommand(
		name = "get_module_property",
		requiredArgs = 1,
		argNames = { "property" },
		commandType = ISimpleTclCommand.CommandType.GET,
		object = "module",
		element = "module$property")
	@TclContext(contextsExcept = true)
	public Object getProperty(EModuleProperty property) {
		property = resolveAliasWithWarning(property);

		// MODULE_DIRECTORY is answered before the context check, so it is returned even where
		// requireContext would refuse.
		if (property == EModuleProperty.MODULE_DIRECTORY) {
			return getBaseDirectory();
		}
		if (!requireContext("get_module_property")) {
			return null;
		}

		Object result = null;
		// Used only by _SYNTHESIS_FILES and _SIMULATION_FILES, while _LIBRARIES is always read
		// from lmc.
		IFileInfoListThingie filt = getFileInfoListThingie();

		switch (property) {
		case DATASHEET_URL: result = lmc.getDatasheetUrl(); break;
		case AUTHOR: result = lmc.getAuthorship(); break;
		case DISPLAY_NAME: result = lmc.getDisplayName(); break;
		case NAME: case _CLASS_NAME: result = lmc.getName(); break;
		case DESCRIPTION: result = lmc.getDescription(); break;
		case VERSION: {
			IVersion version = lmc.getVersion();
			// The version is returned as a string, matching the string form that
			// set_module_property parses with Version.create.
			result = Version.toString(version);
			break;
		}
		case INTERNAL: result = lmc.isInternalComponent(); break;
		case GROUP: result = lmc.getCategory(); break;
		case EDITABLE: result = lmc.isEditable(); break;
		case EDITOR_CALLBACK:
		case VALIDATION_CALLBACK:
		case ELABORATION_CALLBACK:
		case GENERATION_CALLBACK:
		case COMPOSE_CALLBACK:
		case _PREVIEW_GENERATE_VERILOG_SIMULATION_CALLBACK:
		case _PREVIEW_GENERATE_VHDL_SIMULATION_CALLBACK:
		case _SIMGEN_FIXUP_CALLBACK: {
			ECallback callback = propertyToCallback(property);
			result = lmc.getCallback(callback);
			break;
		}
		case TOP_LEVEL_HDL_MODULE: {
			result = lmc.getTopLevelHdlModule();
			break;
		}
		case TOP_LEVEL_HDL_FILE:
		case _MODULE_FILE_NAME: {
			result = lmc.getTopLevelHdlFile();
			break;
		}
		case ICON_PATH: result = lmc.getIconPath(); break;
		case OPAQUE_ADDRESS_MAP: result = lmc.isOpaqueAddressMap(); break;
		case _SYNTHESIS_FILES:
			result = LiveModuleUtils.findFilePaths(filt, EFileUsage.SYNTHESIS);
			break;
		case _SIMULATION_FILES:
			result = LiveModuleUtils.findFilePaths(filt, EFileUsage.SIMULATION);
			break;
		case _LIBRARIES:
			result = lmc.getLibraries();
			break;
		case INSTANTIATE_IN_SYSTEM_MODULE:
			result = lmc.isInstantiateInSystemModule();
			break;
		case _DDR91_EXCEPTION_MODE:
			result = lmc.isDdr91ExceptionMode();
			break;
		case _CACHE_QUARTUS_MAP:
			result = lmc.isCacheQuartusMap();
			break;
		case ANALYZE_HDL:
			result = lmc.getUseQuartusMap();
			break;
		case _VARIATION_MODE:
			result = lmc.isVariationMode();
			break;
		case _HELPER_JAR:
			result = lmc.getHelperJar();
			break;
		case _SIMULATION_MODEL_HAS_TULIPS:
			result = lmc.isSimulationModelHasTulips();
			break;
		case _SIMULATION_MODEL_IN_VERILOG:
			result = lmc.isSimulationModelInVerilog();
			break;
		case _SIMULATION_MODEL_IN_VHDL:
			result = lmc.isSimulationModelInVhdl();
			break;
		case _SIMULATION_MODEL_IS_OBFUSCATED:
			result = lmc.isSimulationModelIsObfuscated();
			break;
		case _CPRI_SPR331359:
			result = lmc.getCpriSpr331359();
			break;
		case MODULE_TCL_FILE:
			result = lmc.getTclFilePath();
			break;
		default:
			// An unsupported property reports an error and the command returns null.
			errorF(Msgs.UNIMPLEMENTED, EModuleProperty.class.getSimpleName(), property.name());
			break;
		}
		return result;
	}

	/**
	 * Finds the ECallback corresponding to a callback property.
	 *
	 * @param property the callback property
	 * @return the callback
	 */
	static ECallback propertyToCallback(EModuleProperty property) {
		// For example, "_PREVIEW_GENERATE_VERILOG_SIMULATION_CALLBACK" becomes
		// "GENERATE_VERILOG_SIMULATION", "_SIMGEN_FIXUP_CALLBACK" becomes "SIMGEN_FIXUP" and
		// "EDITOR_CALLBACK" becomes "EDITOR". The name must end in "_CALLBACK" for the substring
		// to be right.
		String propName = property.name();
		// Strip the prefix and the "_CALLBACK" suffix to get the name.
		int prefixLen = propName.startsWith("_PREVIEW_") ? "_PREVIEW_".length()
				: propName.startsWith("_") ? 1 : 0;
		String callbackName = propName.substring(prefixLen, propName.length() - "_CALLBACK".length());
		// The stripped name must match an ECallback constant name exactly.
		ECallback callback = (ECallback) Utilities.valueOf(LiveModuleClass.ECallback.class, callbackName);
		return callback;
	}

	//////////////////////////////////////
	///// get_parameter_properties
	////

	@TclCommand(
		name = "get_parameter_properties",
		commandType = ISimpleTclCommand.CommandType.LIST,
		object = "define$parameter",
		element = "param$property")
	@TclContext(contextsExcept = true)
	public EParameterProperty[] getParameterProperties() {
		// A refused context yields null rather than the parameter property list.
		if (!requireContext("get_parameter_properties")) {
			return null;
		}
		return EParameterProperty.values();
	}

}

/*
 * Defines the Tcl-facing vocabulary of live modules and a scripting object bound to one run
 * context. Each property enum reports a value type, a file flag, whether the value is persisted,
 * and an alias through resolveAlias. The TclContext annotation on command methods is read once by
 * reflection into shared static tables keyed by Tcl command name. Those tables give each command
 * its allowed contexts and version bounds. The tables are built lazily on the first lookup or
 * construction. Instances come only from the create factories, which fix the context, package
 * version and associated objects.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl.EDocType;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFeature;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileAttribute;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileKind;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileSetKind;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLWidth;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcdocument.Document;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.ECallback;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPackageVersion;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.EPreviewTransformName;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.FileInfo.EFileUsage;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.LeafFile;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass.LmcFileSet;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleUtils.IFileInfoListThingie;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.extensions.IDisplayDetails;
import com.torrazo.sopcmodel.extensions.IDisplayHints;
import com.torrazo.sopcmodel.extensions.IDisplayUnits;
import com.torrazo.sopcmodel.extensions.IParameterDescriptorExtExposure;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.transforms.avalon.AvalonTransform;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.util.PortFieldList;
import com.torrazo.sopcmodel.util.PortFragmentList;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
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
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * The constructor is private, so instances come only from the create factories, and every instance
 * shares the static command tables.
 */
public class LiveModuleScriptable {

	/**
	 * RUNTIME retention is required because addContexts reads this annotation with getAnnotation
	 * while running; with a weaker retention the command tables would stay empty.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = { ElementType.METHOD })
	public @interface TclContext {
		// An empty list with contextsExcept false gives a command that no context allows; with
		// contextsExcept true, the same empty list allows every context except DISCOVER.
		public EContext[] contexts() default {};

		// When true, the listed contexts are inverted by getAllowedContexts rather than used as
		// given.
		public boolean contextsExcept() default false;

		// Copied unchanged into MethodInfo together with maxVersion; UNSET is the value when the
		// annotation leaves it out.
		public LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;

		public LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
	}

	// Tcl property enums
	public interface ILiveModulePropertyEnum<T extends Enum<T>> extends ReflectiveTclInterpreter.IPropertyEnum<T> {
		/**
		 * Returns the flag passed as isFile at construction; only the module, file, generation and
		 * project enums store it, and the other enums return false fixed.
		 */
		boolean isFile();
	}

	// -------------------------------------------------------------
	// Module enums

	public enum EModuleProperty implements ILiveModulePropertyEnum<EModuleProperty>,
			ReflectiveTclInterpreter.IPropertyPresentOnXml {
		/**
		 * Constants without arguments get String type and are not files; a class argument sets the
		 * value type, and a true second argument sets the file flag.
		 */
		DESCRIPTION,
		NAME,
		VERSION,
		MODULE_TCL_FILE(String.class, true),
		MODULE_DIRECTORY(String.class, true),
		INTERNAL(Boolean.class),
		HIDE_FROM_SOPC(Boolean.class),
		HIDE_FROM_QSYS(Boolean.class),
		OPAQUE_ADDRESS_MAP,
		GROUP,
		AUTHOR,
		ICON_PATH(String.class, true),
		DISPLAY_NAME,
		_LIBRARIES(String[].class),
		DATASHEET_URL,
		TOP_LEVEL_HDL_FILE(String.class, true),
		TOP_LEVEL_HDL_MODULE,
		INSTANTIATE_IN_SYSTEM_MODULE(Boolean.class),
		EDITABLE(Boolean.class),
		_DDR91_EXCEPTION_MODE(Boolean.class),
		_HELPER_JAR(String.class, true),
		VALIDATION_CALLBACK,
		EDITOR_CALLBACK,
		ELABORATION_CALLBACK,
		GENERATION_CALLBACK,
		COMPOSE_CALLBACK,
		_SIMULATION_MODEL_IN_VERILOG(Boolean.class),
		_SIMULATION_MODEL_IN_VHDL(Boolean.class),
		_SIMULATION_MODEL_HAS_TULIPS(Boolean.class),
		_SIMULATION_MODEL_IS_OBFUSCATED(Boolean.class),
		_DEBUG_DUMP_DIRECTORY(String.class, true),
		_CACHE_QUARTUS_MAP(Boolean.class),
		ANALYZE_HDL(TrueFalseAuto.class),
		/**
		 * resolveAlias maps this constant to ANALYZE_HDL, which has the same TrueFalseAuto type.
		 */
		_USE_QUARTUS_MAP(TrueFalseAuto.class),
		_VARIATION_MODE(Boolean.class),

		// -------------------------------------------------------------
		// Preview callbacks
		_PREVIEW_VALIDATION_CALLBACK,
		_PREVIEW_EDITOR_CALLBACK,
		_PREVIEW_GENERATION_CALLBACK,
		_PREVIEW_ELABORATION_CALLBACK,
		_PREVIEW_GENERATE_VERILOG_SIMULATION_CALLBACK,
		_PREVIEW_GENERATE_VHDL_SIMULATION_CALLBACK,

		_SIMGEN_FIXUP_CALLBACK,

		_PREVIEW_COMPOSE_CALLBACK,

		// -------------------------------------------------------------
		// File set
		_SYNTHESIS_FILES(String[].class, true),
		_SIMULATION_FILES(String[].class, true),

		// -------------------------------------------------------------
		// Aliases
		_CLASS_NAME,
		_MODULE_FILE_NAME,

		/**
		 * Excluded from persistence by the static block below.
		 */
		_TOP_LEVEL_HDL_MODULE_LEGACY(Boolean.class),

		_CPRI_SPR331359(Boolean.class),

		;
		static {
			// Runs after every constant has been constructed, so these assignments override the
			// per-constant defaults of true for isPersist and isOnXml.
			EModuleProperty.MODULE_TCL_FILE.isPersist = false;
			EModuleProperty.MODULE_DIRECTORY.isPersist = false;
			EModuleProperty._LIBRARIES.isPersist = false;
			EModuleProperty._DEBUG_DUMP_DIRECTORY.isPersist = false;

			EModuleProperty._SYNTHESIS_FILES.isPersist = false;
			EModuleProperty._SIMULATION_FILES.isPersist = false;
			EModuleProperty._TOP_LEVEL_HDL_MODULE_LEGACY.isPersist = false;

			// These descriptive properties stay persisted but are marked as not present on the XML
			// form.
			EModuleProperty.NAME.isOnXml = false;
			EModuleProperty.VERSION.isOnXml = false;
			EModuleProperty.DISPLAY_NAME.isOnXml = false;
			EModuleProperty.DESCRIPTION.isOnXml = false;
			EModuleProperty.INTERNAL.isOnXml = false;
			EModuleProperty.GROUP.isOnXml = false;
			EModuleProperty.EDITABLE.isOnXml = false;

			// Every name ending in _CALLBACK is kept off the XML, including the preview variants
			// and _SIMGEN_FIXUP_CALLBACK, so a new callback constant gets this from its name
			// alone.
			for (EModuleProperty prop : EModuleProperty.values()) {
				if (prop.name().endsWith("_CALLBACK")) {
					prop.isOnXml = false;
				}
			}
		}

		/**
		 * Chains to the one-argument constructor with String type, and from there to the
		 * two-argument one with isFile false.
		 */
		private EModuleProperty() {
			this(String.class);
		}

		private EModuleProperty(Class<?> type) {
			this(type, false);
		}

		private EModuleProperty(Class<?> type, boolean isFile) {
			this.type = type;
			this.isFile = isFile;
		}

		private Class<?> type;
		private boolean isFile;
		/**
		 * Both flags start true for each constant and are only cleared by the static block.
		 */
		private boolean isPersist = true;
		private boolean isOnXml = true;

		public Class<?> getType() {
			return type;
		}

		@Override
		public EModuleProperty resolveAlias() {
			// The lookup uses the name with this prefix removed, and only a non-null match is
			// returned; otherwise the fixed aliases below are checked, and any other constant maps
			// to itself.
			String stripThis = "_PREVIEW_";
			String n = name();
			if (n.startsWith(stripThis)) {
				n = n.substring(stripThis.length());
				EModuleProperty result = Utilities.valueOf(EModuleProperty.class, n);
				if (result != null) {
					return result;
				}
			}
			if (this == _CLASS_NAME) {
				return NAME;
			}
			if (this == _MODULE_FILE_NAME) {
				return TOP_LEVEL_HDL_FILE;
			}
			if (this == _USE_QUARTUS_MAP) {
				return ANALYZE_HDL;
			}

			return this;
		}

		@Override
		public boolean isFile() {
			return isFile;
		}

		@Override
		public boolean isPersist() {
			return isPersist;
		}

		public boolean isPresentOnXml() {
			return isOnXml;
		}
	}

	public enum EParameterType {
		INTEGER,
		NATURAL,
		POSITIVE,
		BOOLEAN,
		STD_LOGIC,
		STD_LOGIC_VECTOR,
		STRING,
		STRING_LIST,
		INTEGER_LIST,
		LONG,
		FLOAT,

		// alias of INTEGER
		_INT,;

		/**
		 * Ignores the constant it is called on and works on its argument: _INT becomes INTEGER and
		 * any other value comes back unchanged, so X.resolveAlias(_INT) gives INTEGER for any X.
		 */
		public EParameterType resolveAlias(EParameterType t) {
			if (t == _INT) {
				t = INTEGER;
			}
			return t;
		}

	}

	// -------------------------------------------------------------
	// File enums

	public enum EFileProperty implements ILiveModulePropertyEnum<EFileProperty> {
		/**
		 * Every constant uses the one-argument constructor, so isFile is false for all of them;
		 * isPersist is never cleared, so all are persisted.
		 */
		SYNTHESIS(Boolean.class),
		SIMULATION(Boolean.class),
		SDC(Boolean.class),
		_EXAMPLE(Boolean.class),
		PLUGIN_API(String.class),;

		private Class<?> type;
		private boolean isFile;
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

		public Class<?> getType() {
			return type;
		}

		@Override
		public EFileProperty resolveAlias() {
			return this;
		}

		@Override
		public boolean isFile() {
			return isFile;
		}

		@Override
		public boolean isPersist() {
			return isPersist;
		}
	}

	public enum EGenerationProperty implements ILiveModulePropertyEnum<EGenerationProperty> {
		_LANGUAGE,
		HDL_LANGUAGE,
		OUTPUT_DIRECTORY(String.class, true),
		OUTPUT_NAME,
		_SIMULATION_DIRECTORY(String.class, true),;

		private Class<?> type;
		private boolean isFile;

		private EGenerationProperty() {
			this(String.class);
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public EGenerationProperty resolveAlias() {
			// _LANGUAGE is the only alias here and is handled as HDL_LANGUAGE.
			if (this == _LANGUAGE) {
				return HDL_LANGUAGE;
			}

			return this;
		}

		private EGenerationProperty(Class<?> type) {
			this(type, false);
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
		 * Generation properties are never persisted, whatever the constant.
		 */
		@Override
		public boolean isPersist() {
			return false;
		}
	}

	public enum EProjectProperty implements ILiveModulePropertyEnum<EProjectProperty> {
		_QUARTUS_ROOTDIR(String.class, true),
		_QUARTUS_PROJECT_DIRECTORY(String.class, true),
		_QUARTUS_PROJECT_NAME,
		_DEVICE_FAMILY_FEATURES(IDeviceFamily.EDeviceFeature[].class),
		_DEVICE_FAMILY_NAME(IDeviceFamily.EDeviceFamily.class),;

		private Class<?> type;
		private boolean isFile;

		private EProjectProperty() {
			this(String.class);
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public EProjectProperty resolveAlias() {
			return this;
		}

		private EProjectProperty(Class<?> type) {
			this(type, false);
		}

		private EProjectProperty(Class<?> type, boolean isFile) {
			this.type = type;
			this.isFile = isFile;
		}

		@Override
		public boolean isFile() {
			return isFile;
		}

		/**
		 * Project properties are always persisted.
		 */
		@Override
		public boolean isPersist() {
			return true;
		}
	}

	public enum EConnectionPointProperty implements ILiveModulePropertyEnum<EConnectionPointProperty> {
		/**
		 * Uses the constructor whose boolean is not stored; it records associatedClock as the
		 * hidden parameter, an empty onCps list and no hiddenFromVer.
		 */
		_ASSOCIATED_CLOCK(String.class, true, "associatedClock"),
		ENABLED(Boolean.class),
		/**
		 * Hidden as clockRate from ACDS_10_1 on, and limited to clock/end connection points, so
		 * isPersist is false for it.
		 */
		_CLOCK_RATE(String.class, "clockRate", LiveModuleClass.EPackageVersion.ACDS_10_1, "clock/end"),
		_CLOCK_RATE_KNOWN(String.class, "clock/end"),
		EXPORT_OF(String.class),
		PORT_NAME_MAP(String[].class),;

		private final Class<?> type;
		private final String hiddenParam;
		private final String[] onCps;
		private LiveModuleClass.EPackageVersion hiddenFromVer;

		/**
		 * Used by constants given only a type, or a type plus connection point names; hiddenParam
		 * and hiddenFromVer both stay null.
		 */
		private EConnectionPointProperty(Class<?> type, String... onCps) {
			this.type = type;
			this.hiddenParam = null;
			this.onCps = onCps;
		}

		private EConnectionPointProperty(Class<?> type, boolean flag, String hiddenParam) {
			this.type = type;
			this.hiddenParam = hiddenParam;
			this.onCps = new String[] {};
		}

		private EConnectionPointProperty(Class<?> type, String hiddenParam,
				LiveModuleClass.EPackageVersion hiddenFromVer, String... onCps) {
			this.type = type;
			this.hiddenParam = hiddenParam;
			this.hiddenFromVer = hiddenFromVer;
			this.onCps = onCps;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		public String getHiddenParam() {
			return hiddenParam;
		}

		/**
		 * With no starting version recorded the answer is true for any version; otherwise it is
		 * true when ver is declared at or after hiddenFromVer, so _CLOCK_RATE answers true for
		 * ACDS_10_1 and false for any constant declared before it.
		 */
		public boolean isHiddenParamForVersion(LiveModuleClass.EPackageVersion ver) {
			if (hiddenFromVer == null) {
				return true;
			}
			return hiddenFromVer.compareTo(ver) <= 0;
		}

		public String[] getOnCps() {
			return onCps;
		}

		@Override
		public EConnectionPointProperty resolveAlias() {
			return this;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public boolean isPersist() {
			// Persisted only when not limited to named connection points: _ASSOCIATED_CLOCK,
			// ENABLED, EXPORT_OF and PORT_NAME_MAP have empty lists, while _CLOCK_RATE and
			// _CLOCK_RATE_KNOWN list clock/end.
			return onCps.length == 0;
		}

	}

	public enum EParameterProperty implements ILiveModulePropertyEnum<EParameterProperty> {
		DEFAULT_VALUE,
		/**
		 * A lone true keeps String type and marks the property public; a type followed by true
		 * sets both.
		 */
		DISPLAY_NAME(true),
		WIDTH(true),
		DERIVED(Boolean.class, true),
		TYPE(EParameterType.class, true),
		VISIBLE(Boolean.class, true),
		ENABLED(Boolean.class, true),
		UNITS(IParameterDescriptor.EUnits.class, true),
		DISPLAY_UNITS(String.class),
		ALLOWED_RANGES(String[].class, true),
		_STATUS(IParameterDescriptorExtExposure.EParameterStatus.class),
		GROUP,
		DESCRIPTION,
		DISPLAY_HINT(String[].class),
		AFFECTS_ELABORATION(Boolean.class),
		_AFFECTS_PORT_WIDTHS(Boolean.class),
		AFFECTS_GENERATION(Boolean.class),
		_IS_HDL_PARAMETER(Boolean.class),
		HDL_PARAMETER(Boolean.class),
		SYSTEM_INFO(String[].class, true),
		SYSTEM_INFO_TYPE(IParameterRequestSystemInfo.ESystemInfoType.class, true),
		SYSTEM_INFO_ARG(String.class, true),
		NEW_INSTANCE_VALUE,;

		static {
			// GROUP and SYSTEM_INFO are the only parameter properties left out of persistence; the
			// others keep the default of true.
			EParameterProperty.GROUP.isPersist = false;
			EParameterProperty.SYSTEM_INFO.isPersist = false;
		}

		private EParameterProperty() {
			this(String.class);
		}

		private EParameterProperty(Class<?> type) {
			this(type, false);
		}

		private EParameterProperty(boolean isPublic) {
			this(String.class, isPublic);
		}

		private EParameterProperty(Class<?> type, boolean isPublic) {
			this.type = type;
			this.isPublic = isPublic;
		}

		private Class<?> type;
		private boolean isPersist = true;
		private boolean isPublic = false;

		public Class<?> getType() {
			return type;
		}

		@Override
		public EParameterProperty resolveAlias() {
			// Two names map onto others: _AFFECTS_PORT_WIDTHS to AFFECTS_ELABORATION and
			// _IS_HDL_PARAMETER to HDL_PARAMETER.
			if (this == _AFFECTS_PORT_WIDTHS) {
				return AFFECTS_ELABORATION;
			}
			if (this == _IS_HDL_PARAMETER) {
				return HDL_PARAMETER;
			}
			return this;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public boolean isPersist() {
			return isPersist;
		}

		public boolean isPublic() {
			return isPublic;
		}
	}

	public enum EPortProperty implements ILiveModulePropertyEnum<EPortProperty> {
		DIRECTION(IPort.Direction.class),
		WIDTH(String.class),
		WIDTH_EXPR(String.class),
		VHDL_TYPE(LiveModuleUtils.EPortVhdlType.class),
		TERMINATION(Boolean.class),
		TERMINATION_VALUE(BigInteger.class),
		_FIELD_LIST(String.class),
		DRIVEN_BY(String.class),
		ROLE(String.class),
		FRAGMENT_LIST(String[].class),;

		private Class<?> type;

		private EPortProperty(Class<?> type) {
			this.type = type;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public EPortProperty resolveAlias() {
			return this;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		/**
		 * Every port property is persisted and none has an alias.
		 */
		@Override
		public boolean isPersist() {
			return true;
		}

	}

	public enum EFilesetProperty implements ILiveModulePropertyEnum<EFilesetProperty> {
		TOP_LEVEL(String.class),;

		private Class<?> type;

		private EFilesetProperty(Class<?> type) {
			this.type = type;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public EFilesetProperty resolveAlias() {
			return this;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public boolean isPersist() {
			return true;
		}
	}

	public enum EDisplayItemKind {
		PARAMETER,
		ICON,
		GROUP,
		TEXT,
		ACTION,;

		public EDisplayItemKind resolveAlias() {
			return this;
		}
	}

	public enum EDisplayItemProperty implements ILiveModulePropertyEnum<EDisplayItemProperty> {
		DISPLAY_NAME(String.class),
		DISPLAY_HINT(String[].class),
		DESCRIPTION(String.class),;

		private Class<?> type;

		EDisplayItemProperty(Class<?> type) {
			this.type = type;
		}

		@Override
		public boolean isFile() {
			return false;
		}

		@Override
		public Class<?> getType() {
			return type;
		}

		@Override
		public boolean isPersist() {
			// Display item properties are never persisted.
			return false;
		}

		@Override
		public EDisplayItemProperty resolveAlias() {
			return this;
		}
	}

	public enum EFileSource {
		PATH,
		TEXT,
		TEMP
	}

	// -------------------------------------------------------------
	// Context

	private static final String INVENTED_RESET_SUFFIX = "_reset";
	static final String PREVIEW_PREFIX = "_PREVIEW_";

	/**
	 * DISCOVER is the context given to catalog-card instances, and it is removed from any inverted
	 * context set.
	 */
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
	 * Keyed by Tcl command name and shared by all instances; stays null until the first lookup or
	 * construction calls initContexts.
	 */
	private static Map<String, MethodInfo> methodInfos;

	/**
	 * Holds one annotated command's allowed contexts and version bounds exactly as read from its
	 * TclContext annotation.
	 */
	public static class MethodInfo {
		MethodInfo(Set<EContext> contexts, LiveModuleClass.EPackageVersion minVer,
				LiveModuleClass.EPackageVersion maxVer) {
			this.contexts = contexts;
			this.minVersion = minVer;
			this.maxVersion = maxVer;
		}

		final Set<EContext> contexts;
		final LiveModuleClass.EPackageVersion minVersion;
		final LiveModuleClass.EPackageVersion maxVersion;

		public Set<EContext> getContexts() {
			return contexts;
		}

		public LiveModuleClass.EPackageVersion getMinVersion() {
			return minVersion;
		}

		public LiveModuleClass.EPackageVersion getMaxVersion() {
			return maxVersion;
		}
	}

	/**
	 * Maps the Java method name of each annotated command to its Tcl command name; filled in the
	 * same pass as methodInfos.
	 */
	private static Map<String, String> commandNames = null;
	private EContext context;

	/**
	 * Both maps are replaced by new empty ones and then filled from this class's public methods.
	 */
	private static void initContexts() {
		methodInfos = new HashMap<String, MethodInfo>();
		commandNames = new HashMap<String, String>();
		addContexts(LiveModuleScriptable.class);
	}

	private static void addContexts(Class<?> clazz) {
		// getMethods also returns inherited public methods. Only methods carrying TclContext are
		// recorded, and ann.name() is read without a null check, so such a method is expected to
		// carry TclCommand as well.
		for (Method method : clazz.getMethods()) {
			ReflectiveTclInterpreter.TclCommand ann = method.getAnnotation(ReflectiveTclInterpreter.TclCommand.class);
			TclContext ctx = method.getAnnotation(TclContext.class);

			if (ctx != null) {
				String methodName = method.getName();
				Set<EContext> contexts = getAllowedContexts(ctx);
				String tclName = ann.name();
				commandNames.put(methodName, tclName);

				MethodInfo info = new MethodInfo(contexts, ctx.minVersion(), ctx.maxVersion());
				// If two methods share a Tcl name, the later one in getMethods order replaces the
				// earlier entry.
				methodInfos.put(tclName, info);
			}
		}
	}

	static EnumSet<EContext> getAllowedContexts(TclContext ann) {
		EContext[] ac = ann.contexts();
		EnumSet<EContext> allowed;
		// EnumSet.copyOf throws on an empty collection, so an empty list takes noneOf instead.
		if (ac.length == 0) {
			allowed = EnumSet.noneOf(EContext.class);
		} else {
			allowed = EnumSet.copyOf(Arrays.asList(ac));
		}
		// For example, contexts {EDIT} with contextsExcept true gives GLOBAL, ELABORATE, VALIDATE,
		// GENERATE, COMPOSE and GENERATE2: the complement, minus DISCOVER.
		if (ann.contextsExcept()) {
			allowed = EnumSet.complementOf(allowed);
			allowed.remove(EContext.DISCOVER);
		}
		return allowed;
	}

	public static Set<EContext> getAllowedContexts(String tclName) {
		// Builds the shared tables on first use, so this lookup can run before any instance is
		// created.
		if (methodInfos == null) {
			initContexts();
		}
		MethodInfo methodInfo = methodInfos.get(tclName);
		if (methodInfo == null) {
			// no command with a context annotation has this name
			return null;
		}
		return methodInfo.contexts;
	}

	/**
	 * Returns null when no annotated command has this Tcl name.
	 */
	public static MethodInfo getMethodInfo(String tclName) {
		if (methodInfos == null) {
			initContexts();
		}
		return methodInfos.get(tclName);
	}

	/**
	 * Stays UNSET unless create is given a non-null class or gets one from its module argument.
	 */
	private LiveModuleClass.EPackageVersion packageVersion = LiveModuleClass.EPackageVersion.UNSET;
	private String currentCommand;
	private boolean commandsUsed = false;
	private boolean allowMissingModule = false;
	private LiveModuleClass lmc;
	private LiveModule lm;
	private CatalogCard card;
	private IMessageLogger logger;
	private String baseDirectory;

	// -------------------------------------------------------------
	// static factory methods

	private LiveModuleScriptable() {
		// Makes sure the shared tables exist before an instance is used.
		if (methodInfos == null) {
			initContexts();
		}
	}

	/**
	 * Same as the three-argument factory, with the logger attached afterward.
	 */
	public static LiveModuleScriptable create(EContext context, LiveModuleClass lmc, LiveModule lm, IMessageLogger logger) {
		LiveModuleScriptable result = create(context, lmc, lm);
		result.setLogger(logger);
		return result;
	}

	public static LiveModuleScriptable create(EContext context, LiveModuleClass lmc, LiveModule lm) {
		LiveModuleScriptable result = new LiveModuleScriptable();
		// When lm is given, its element class replaces the lmc argument, so the stored class and
		// package version always come from the module in that case.
		if (lm != null) {
			lmc = (LiveModuleClass) lm.getElementClass();
		}
		result.context = context;
		if (lmc != null) {
			result.packageVersion = lmc.getSopcPackageVersion();
		}
		result.lmc = lmc;
		result.lm = lm;
		result.card = null;
		return result;
	}

	/**
	 * Catalog-card instances run in DISCOVER with no class or module, so packageVersion stays
	 * UNSET.
	 */
	static LiveModuleScriptable create(CatalogCard card) {
		LiveModuleScriptable result = new LiveModuleScriptable();
		result.context = EContext.DISCOVER;
		result.lmc = null;
		result.lm = null;
		result.card = card;
		return result;
	}

	/**
	 * Set the SOPC package version to use. In practice, this version defines what
	 * warnings will be emitted for older scripts.
	 * @param version the version to set. This can be null, in which case nothing is done.
	 */
	void setPackageVersion(LiveModuleClass.EPackageVersion version) {
		// Null is ignored, so both this object and lmc keep their previous version.
		if(version == null) {
			return;
		}
		packageVersion = version;
		// Copied into lmc because addConnectionPointPort, setParameterValue and the property
		// lookups read the version from lmc.getSopcPackageVersion, not from this field.
		if(lmc != null) {
			lmc.setSopcPackageVersion(packageVersion);
		}
	}

	
	@ReflectiveTclInterpreter.TclCommand(name="sopc::set_package_version", argNames={"fileVersion"}, requiredArgs=1,
			commandType=ISimpleTclCommand.CommandType.OTHER, object="", element="module") 
	@TclContext(contexts={}) 
		/* we can always call this, but it is an error to call it after other commands have been used */
	public String setPackageVersion(String versionString) {
		if(commandsUsed) {
			errorF(Msgs.PACKAGE_VERSION_SET_LATE);
			return null;
		}
		// Dots become underscores under an ACDS_ prefix, so "9.1" becomes "ACDS_9_1" before it is
		// looked up among the EPackageVersion constants.
		String ver = "ACDS_"+versionString.replace('.','_');
		LiveModuleClass.EPackageVersion version = Utilities.valueOf(LiveModuleClass.EPackageVersion.class, ver);
		setPackageVersion(version);
		return null;
	}

	/**
	 * Set whether the module file is allowed to be missing.
	 * @param allow is a missing module allowed?
	 */
	void setAllowMissingModule(boolean allow) {
		allowMissingModule = allow;
	}

	/**
	 * Is a missing module allowed?
	 * @return true if a missing module is allowed
	 */
	boolean isAllowMissingModule() {
		return allowMissingModule;
	}

	
	/**
	 * Is this module in variation mode with a composed ensemble holding exactly one module?
	 * @return true if so
	 */
	boolean isVariationModule() {
		// Returns true only when all four checks pass: variation mode, a composed ensemble,
		// exactly one element, and that element an IModule. An ensemble holding two modules gives
		// false.
		if(!lmc.isVariationMode()) {
			return false;
		}
		Ensemble ensemble = lmc.getComposedEnsemble(false);
		if(ensemble == null) {
			return false;
		}
		List<IElement> elements = ensemble.getElements(null);
		if(elements.size() != 1) {
			return false;
		}
		if(!(elements.get(0) instanceof IModule)) {
			return false;
		}
		return true;
	}

	/**
	 * Add a new interface (i.e. a connection point). Equivalent to
	 * <pre>
	 * add_interface "intfName" intfType $direction
	 * </pre>
	 * For EXAMPLE:  
	 * <pre>
	 * add_interface MM3 avalon start
	 * add_interface CLK clock $direction
	 * </pre>
	 * @param name the interface name
	 * @param type the interface type
	 * @param direction the direction is 'start' or 'end'
	 */
	public void addConnectionPoint(String name, String type, String direction) {
		// Passes a null associated clock, so no clock property is set; addConnectionPointPort uses
		// this form for the reset interfaces it invents.
		addConnectionPoint(name, type, direction, null);
	}

	@ReflectiveTclInterpreter.TclCommand(name="add_interface", requiredArgs=3, argNames={"name", "type", "direction", "associatedClock"},
			commandType=ISimpleTclCommand.CommandType.ADD,object="module", element="interface")
	@TclContext(contexts={EContext.DISCOVER, EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public String addConnectionPoint(String name, String type, String direction, String associatedClock) {
		if(!requireContext("add_interface")) {
			return null;
		}
		// In DISCOVER only the interface type is recorded; no point is created and null is
		// returned instead of the name.
		if(context == EContext.DISCOVER) {
			addInterfaceDiscover(type);
			return null;
		}
		// When createConnectionPoint returns null nothing is added, yet the name is still
		// returned.
		IMutableConnectionPoint point = createConnectionPoint(name, type, direction);
		if(point != null) {
			findPointsAndPorts().addConnectionPoint(point);
			// The clock is applied only when it is non-empty and not "asynchronous" in any letter
			// case; "clk" sets _ASSOCIATED_CLOCK through set_interface_property, while
			// "ASYNCHRONOUS" is skipped.
			if(associatedClock != null && associatedClock.length()>0 && !associatedClock.equalsIgnoreCase("asynchronous")) {
				setConnectionPointParameter(name, EConnectionPointProperty._ASSOCIATED_CLOCK.name(), associatedClock);
			}
		}
		return name;
	}

	/**
	 * Remove an interface. The actual tcl command is sopc::preview_remove_interface.
	 */
	@ReflectiveTclInterpreter.TclCommand(name="sopc::preview_remove_interface", requiredArgs=1, argNames={"name"},
			commandType=ISimpleTclCommand.CommandType.REMOVE, object="module", element="interface")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public void removeConnectionPoint(String name) {
		if(!requireContext("sopc::preview_remove_interface")) {
			return;
		}
		// Removal is passed to the points-and-ports holder without a separate lookup here.
		findPointsAndPorts().removeConnectionPoint(name);
	}

	/**
	 * Add a port to a given interface (connection point)
	 * For EXAMPLE:
	 * add_interface_port MM1 MD writedata dataIn 8
	 * The width can be defaulted or assigned.
	 * @param connectionPointName the interface name
	 * @param portName the port name
	 * @param role the port role
	 * @param direction the port direction
	 * @param widthS the port width
	 */
	@ReflectiveTclInterpreter.TclCommand(name="add_interface_port", requiredArgs=2,
		argNames={"interface","name","role","direction","width"},
		commandType=ISimpleTclCommand.CommandType.ADD, object="interface", element="port")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE})
	@SuppressWarnings("unchecked")
	public String addConnectionPointPort(String connectionPointName, String portName, String role, IPort.Direction direction, String widthS) {
		if(!requireContext("add_interface_port")) {
			return null;
		}

		// An unknown interface name ends the command with null and no port is added.
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null) {
			return null;
		}
		if(role == null) {
			// When errorFromVersion returns true the command stops; otherwise the port is created
			// with a null role.
			if(errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.PORT_ADDED_WITHOUT_ROLE, portName)) {
				return null;
			}
		}

		/* Remove any existing port with the same name before adding it again. */
		findPointsAndPorts().removePort(portName);
		/*
		 * Reset roles on clock or avalon interfaces get a reset-style connection point invented for them.
		 */
		List<String> resetRedirectTypes = Arrays.asList("clock", "avalon");
		// Only these four roles on a clock or avalon interface are moved onto an invented reset
		// interface; on other interface types they are added as given.
		List<String> resetRoles = Arrays.asList("reset", "reset_n", "resetrequest", "resetrequest_n");
		String pointType = point.getType();
		// Example: role reset_n on clock interface "clk" creates interface "clk_reset" of type
		// reset and attaches the port there instead of to "clk".
		if(resetRedirectTypes.contains(pointType) && resetRoles.contains(role)) {
			// Invent a connection point
			String resetPointName = inventResetPointName(connectionPointName);
			// The invented reset interface takes the direction of the interface the port was aimed
			// at, unless the role below overrides it.
			boolean pointStart = point.isStart();
			String resetInterfaceDirection;
			if(pointStart) {
				resetInterfaceDirection = "start";
			} else {
				resetInterfaceDirection = "end";
			}
			// Request roles become plain reset roles on a start interface whatever the original
			// direction, so resetrequest_n on an avalon end interface gives role reset_n on a
			// start reset interface.
			if("resetrequest".equals(role)) {
				role = "reset";
				resetInterfaceDirection = "start";
			}
			if("resetrequest_n".equals(role)) {
				role = "reset_n";
				resetInterfaceDirection = "start";
			}
			// The three-argument form runs its own add_interface context check before creating the
			// point.
			addConnectionPoint(resetPointName, "reset", resetInterfaceDirection);
			// Records on the points-and-ports holder that at least one reset interface was added
			// automatically.
			findPointsAndPorts().setSomeResetsAddedAutomatically(true);
			String associatedClock;
			// A clock interface is its own clock source; for an avalon interface its
			// associatedClock value is carried over to the reset interface.
			if("clock".equals(pointType)) {
				associatedClock = connectionPointName;
			} else {
				associatedClock = ElementUtils.getValueOrNull(point, "associatedClock", String.class);
			}
			setConnectionPointParameter(resetPointName, "associatedClock", associatedClock);
			// Run again with this command's name after the nested add_interface and
			// set_interface_property calls ran their own checks; its result is ignored.
			requireContext("add_interface_port");
			debugF(Msgs.INVENTED_RESET, role, resetPointName, connectionPointName);
			// The port is attached to the reset interface, and its name becomes the return value
			// for older package versions.
			point = findConnectionPoint(resetPointName);
			if(point == null) {
				return null;
			}
			connectionPointName = point.getName();
		}

		/*
		 * For versions before 9.1, the value returned is the name of the resolved connection point and not the port name.
		 * From 9.1 on, the value returned when an interface port is added is the port name.
		 */
		LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
		// compareTo follows enum declaration order, so this is true for every constant declared
		// before ACDS_9_1.
		boolean version90orBefore=packVersion.compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1)<0;

		IPort mdPort = null;

		// The module description is consulted only for package versions before 9.1.
		if(version90orBefore) {
			/*
			 * If the port is listed in the module description then retrieve the port info.
			 */
			ModuleDescription md = lmc.getModuleDescription();
			if(md!=null)
				mdPort = md.getPort(portName);

		}
		if(mdPort!=null) {
			// A direction listed in the module description replaces the one given by the script; a
			// null description direction keeps the argument.
			IPort.Direction portDirection = mdPort.getDirection();
			//
			// If possible, ignore the supplied direction argument and use the one
			// that's listed in the module description.
			//
			if(portDirection!=null)
				direction = portDirection;

		}

		// Created with width 0; the real width is applied afterwards through setPortWidth.
		Port port = Port.create(portName, role, direction, 0);
		LiveModulePointsAndPorts po = findPointsAndPorts();
		po.addPort(port, point);
		if(version90orBefore) {
			// For older versions a width of zero or less is taken from the module description and
			// clamped at 0: width "0" with a described width of 8 gives "8", and with no described
			// port it stays "0".
			int width = AltString.stringToInt(widthS);
			if(width <= 0) {
				if(mdPort!=null)
					width = mdPort.getWidth();
				//
				// If for some reason, it wasn't possible to retrieve
				// the width from the module description, or if it is
				// less then 0 then assume a width of 0.
				//
				if(width < 0)
						width=0;

				widthS=Integer.toString(width);
			}
		}
		// For 9.1 and later the width string is passed on exactly as the script gave it.
		po.setPortWidth(portName, widthS);
		// Older versions return the resolved interface name, e.g. "clk_reset" for an invented
		// reset; 9.1 and later return the port name.
		return version90orBefore?connectionPointName:portName;

	}

	private String inventResetPointName(String clockPointName) {
		// The copied name always equals the input, so the result is always the input plus
		// "_reset", e.g. "clk" becomes "clk_reset".
		String resetPointName = clockPointName;
		if(resetPointName.equals(clockPointName)) {
			resetPointName += "_reset";
		}
		return resetPointName;
	}

	public List<IMutableConnectionPoint> getConnectionPoints() {
		// GLOBAL lists the class-level points from lmc; every other context lists those of the
		// instance lm.
		if(context == EContext.GLOBAL) {
			return lmc.getConnectionPoints();
		} else {
			return lm.getAllConnPoints();
		}
	}

	/**
	 * Get a list of the .tcl interface names. Equivalent to the Tcl:
	 * get_interfaces
	 * For EXAMPLE: set intsList [ get_interfaces ]
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interfaces", commandType=ISimpleTclCommand.CommandType.LIST, object="module", element="interface")
	@TclContext(contextsExcept=true)
	public String[] getConnectionPointNames() {
		if(!requireContext("get_interfaces")) {
			return null;
		}
		List<IMutableConnectionPoint> points = getConnectionPoints();
		return TclUtils.getNamesArray(points);
	}

	/**
	 * List the ports available to a given interface name
	 * @param name is the specific interface name
	 * @return the interface's ports, or an empty list if there are no points and ports
	 */
	public List<IPort> getConnectionPointPorts(String name) {
		// A missing points-and-ports holder gives an empty list rather than null, so callers can
		// iterate directly.
		LiveModulePointsAndPorts po = findPointsAndPorts();
		if (po == null) {
			return Collections.emptyList();
		}
		// getPorts passes a null name here to ask for the module's ports.
		return po.getInterfacePorts(name);
	}

	/**
	 * Get a list of the ports associated with an interface. Equivalent to the Tcl:
	 * get_interface_ports
	 * For EXAMPLE: set intfPorts [ get_interface_ports GE3 ]
	 * @param interfaceName is the specific interface name
	 * @return the port names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_ports", argNames={"interfaceName"},
			commandType=ISimpleTclCommand.CommandType.LIST, object="interface", element="port")
	@TclContext(contextsExcept=true, contexts=EContext.COMPOSE)
	public String[] getConnectionPointPortNames(String interfaceName) {
		// The annotation permits every context except COMPOSE.
		if(!requireContext("get_interface_ports")) {
			return null;
		}
		List<IPort> ports = getConnectionPointPorts(interfaceName);
		return TclUtils.getNamesArray(ports);
	}

	/**
	 * Get the ports for the entire module.
	 * @return the module's ports
	 */
	public List<IPort> getPorts() {
		return getConnectionPointPorts(null);
	}

	/**
	 * Get a list of the ports available to the module. Equivalent to the Tcl:
	 * get_module_ports
	 * For EXAMPLE: set ports [ get_module_ports ]
	 * @return the port names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_module_ports", commandType=ISimpleTclCommand.CommandType.OTHER, object="module")
	@TclContext(contextsExcept=true, contexts=EContext.COMPOSE)
	public String[] getPortNames() {
		if(!requireContext("get_module_ports")) {
			return null;
		}
		// Delegates with a null interface name, which runs the get_interface_ports check too; both
		// annotations exclude only COMPOSE.
		return getConnectionPointPortNames(null);
	}

	/** 
	 * Add a parameter to the list of module parameters. It does not set the value of the parameter, merely creates the slot.
	 * See setParameterValue for the way to set the value.
	 * @param name is the name of the parameter
	 * @param parameterType is the type of the parameter
	 * @param defaultValue is the parameter's default value, which might be null
	 * @param description is a string describing the nature of this parameter
	 */
	@ReflectiveTclInterpreter.TclCommand(name="add_parameter", requiredArgs=2,
			argNames={"name", "type", "defaultValue", "description"},
			commandType=ISimpleTclCommand.CommandType.ADD, object="module", element="define$parameter")
	@TclContext(contexts=EContext.GLOBAL)
	public String addParameter(String name,
								EParameterType parameterType,
								String defaultValue,
								String description
	) {
		if(!requireContext("add_parameter")) {
			return null;
		}
		// Skipped unless USE_TCL_FMT_FOR_STRING_LISTS has been turned on; then the default is
		// split as a Tcl list and rejoined with commas.
		if (parameterType == EParameterType.STRING_LIST && USE_TCL_FMT_FOR_STRING_LISTS) {
			List<String> defaultListValue = tclStringToList(defaultValue);
			defaultValue = AltString.join(defaultListValue,",");
		}
		ParameterDescriptor pd = 
			LiveModuleClass.createParameterDescriptor (	name,
														parameterType,
														defaultValue,
														description );
		// A descriptor without a type is handled like a failed creation: both report
		// BAD_PARAMETER_TYPE and return null, and only typed descriptors reach lmc.
		if(pd != null) {
			// A parameter without a type is rejected
			if(pd.getType() != null) {
				lmc.addParameter(pd);
			} else {
				pd = null;
			}
		}
		if(pd == null) {
			errorF(Msgs.BAD_PARAMETER_TYPE, parameterType, name);
			return null;
		}
		return name;
	}

	/**
	 * Gets the value of an existing parameter.
	 * @param name is the name used to access the parameter
	 * @return is the parameter's value or null if it may not be read in this context
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_parameter_value",
			requiredArgs=1,
			argNames={"name"},
			commandType=ISimpleTclCommand.CommandType.OTHER, object="module")
	@TclContext(contextsExcept=true, contexts=EContext.GLOBAL)
	public String getParameterValue(String name) {
		if(!requireContext("get_parameter_value")) {
			return null;
		}
		// Both checks below can run; in COMPOSE the parameter must pass both, so one that affects
		// elaboration but not generated files is refused there, with an error for each failed
		// check.
		boolean contextOk = true;
		//
		// Check if it's legal to get the value of this parameter during elaboration.
		//
		if(EContext.ELABORATE == context || EContext.COMPOSE == context) {
			ParameterDescriptor<?> pd = findParameter(name, true);
			if(!LiveModuleUtils.getParameterExtras(pd).isAffectsElaboration()) {
				errorF(Msgs.CANT_GET_PARAM_VALUE_FROM_ELABORATION, name, context.toString().toLowerCase());
				contextOk = false;
			}
		}
		//
		// Check if it is legal to get the value during generation: the parameter must
		// be declared as affecting the generated files.
		//
		if(EContext.GENERATE == context || EContext.COMPOSE == context) {
			// During generation a parameter that cannot be found is refused as well as one not
			// marked as affecting generated files.
			ParameterDescriptor<?> pd = findParameter(name, true);
			if(pd==null || pd.isAffectsGeneratedFiles()==false) {
				errorF(Msgs.CANT_GET_PARAM_VALUE_FROM_GENERATION, name, context.toString().toLowerCase());
				contextOk = false;
			}
		}
		if(!contextOk)
			return null;
		// The value is read from the instance lm, not from the class-level lmc.
		return getParameter(lm, name);
	}

	/**
	 * Set the value of a parameter. See addParameter.
	 * @param name is the name used to access the parameter
	 * @param value is the parameter's new value
	 */
	@ReflectiveTclInterpreter.TclCommand(name="set_parameter_value",
			requiredArgs=2,
			argNames={"name", "value"},
			commandType=ISimpleTclCommand.CommandType.OTHER, object="module" )
	@TclContext(contexts={EContext.EDIT, EContext.ELABORATE, EContext.COMPOSE, EContext.VALIDATE})
	public void setParameterValue(String name, String value) {
		if(!requireContext("set_parameter_value")) {
			return;
		}
		// The descriptor comes from the instance, and its system-info, derived and version rules
		// decide whether the value may be written.
		ParameterDescriptor<?> parameter = lm.getParameterDescriptor(name);
        
		// Assignments to system info parameters are not allowed.
		if (parameter.getSystemInfoType() != null) {
			// A system-info parameter is never written, whatever errorFromVersion returns.
			errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_SYSINFO, name);
			return;
		}
		switch (context) {
		//
		// During EDIT, derived parameters may not be set.
		//
		case EDIT :
			// In EDIT only non-derived parameters may be set.
			if(parameter.isDerived()) {
				errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_EDIT_DERIVED, name);
				return;
			}
			break;
		//
		// During ELABORATE, VALIDATE and COMPOSE only derived parameters may be set,
		// for package version 9.1 and later.
		//
		case ELABORATE:
		case VALIDATE:
		case COMPOSE: {
				LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
				// For package 9.1 and later a non-derived parameter is refused in these phases;
				// e.g. version ACDS_9_1 in VALIDATE rejects it, while an earlier version lets it
				// through.
				boolean tooLate = packVersion.compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1)>=0;
				if(parameter.isDerived()==false && tooLate) {
					errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_VALIDATE_NON_DERIVED, name, context.toString().toLowerCase());
					return;
				}		
			}
			break;
		// Other contexts add no rule here beyond the system-info check above.
		default:
			break;
		}
		setParameter(lm, name, value);
	}

	/**
	 * Return a list of the interface properties associated with a given interface 
	 * See get_interface_property for info on a particular property
	 * @param interfaceName the interface name
	 * @return the parameter names and special property names of the interface
	 */
	@SuppressWarnings("deprecation")
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_properties", requiredArgs=1, argNames={"interfaceName"},
			commandType=ISimpleTclCommand.CommandType.LIST, object="interface", element="iface$property")
	@TclContext(contextsExcept=true)
	public String[] getInterfaceProperties(String interfaceName) {
		if(!requireContext("get_interface_properties")) {
			return null;
		}
		// Parameter names come first, then the special properties that apply to the interface's
		// type and direction.
		List<String> result = new ArrayList<String>();
		Set<String> names = new HashSet<String>(); // parameter names, used to skip properties hidden by a parameter
		IConnectionPoint cp = findConnectionPoint(interfaceName);
		if (cp != null) {
			@SuppressWarnings("rawtypes")
			Collection<IParameterDescriptor> descs = cp.getParameterDescriptors();
			for (@SuppressWarnings("rawtypes") IParameterDescriptor pd : descs) {
				String paramName = pd.getName();
				result.add(paramName);
				names.add(paramName);
			}
		}
		for (EConnectionPointProperty p : EConnectionPointProperty.values()) {
			String hiddenParam = p.getHiddenParam();
			// Without lmc every hidden parameter is treated as in use.
			boolean useHiddenParam = lmc == null ? true : p.isHiddenParamForVersion(lmc.getSopcPackageVersion());
			// A special property is left out when its hidden parameter is already listed and this
			// version uses it; with an unknown interface cp is null, isPropertyOnCp returns false,
			// and the result is empty.
			if ((!useHiddenParam || !names.contains(hiddenParam)) && isPropertyOnCp(p, cp)) {
				result.add(p.name());
			}
		}
		return result.toArray(new String[0]);
	}

	
	/**
	 * Static and off by default; only addParameter reads it, for STRING_LIST defaults.
	 */
	public static boolean USE_TCL_FMT_FOR_STRING_LISTS = false;

	/**
	 * Set the parameter associated with a particular interface name.
	 * To see what is permitted look at get_interface_properties and get_interface_property. 
	 * 
	 * @param connectionPointName the interface name
	 * @param parameterName the property or parameter name
	 * @param value the new value
	 * @return the resulting value
	 */
	@ReflectiveTclInterpreter.TclCommand(name="set_interface_property", requiredArgs=3, argNames={"iface", "name", "value"},
			commandType=ISimpleTclCommand.CommandType.SET, object="interface", element="iface$property")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public String setConnectionPointParameter(String connectionPointName, String parameterName, String value) {
		if(!requireContext("set_interface_property")) {
			return null;
		}
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null) {
			return null;
		}
		// A name first resolves to a special property valid on this interface; when that property
		// maps to a hidden parameter present on the interface for this version, the parameter is
		// written instead.
		EConnectionPointProperty e = getSpecialConnectionPointParameter(point, parameterName);
		String hidden = getHiddenParamForPoint(e, point);
		if (hidden != null) {
			e = null;
			parameterName = hidden;
		}
		if (e != null) {
			setConnectionPointProperty(point, e, value);
			// The property is read back after the write; concatenation with "" turns a null result
			// into the text "null".
			return getConnectionPointProperty(connectionPointName, e, false) + "";
		} else {
			setParameter(point, parameterName, value);
			// Plain parameter writes also go through maybeSetAssociatedReset before the stored
			// value is read back.
			maybeSetAssociatedReset(point, parameterName, value);
			return getParameter(point, parameterName);
		}
	}

	/**
	 * Get the value of an interface property: either a special connection point property
	 * or a parameter of the connection point.
	 * @param parameterName is the specific name of the property we are looking for, as advertised by get_interface_properties
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_property", requiredArgs=2, argNames={"interfaceName", "interfaceProperty"},
			commandType=ISimpleTclCommand.CommandType.GET, object="interface", element="iface$property")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public Object getConnectionPointParameter(String connectionPointName, String parameterName) {
		if(!requireContext("get_interface_property")) {
			return null;
		}
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null) {
			return null;
		}
		Object value = null;
		// Resolution matches set_interface_property, so a name that writes a hidden parameter also
		// reads that parameter.
		EConnectionPointProperty e = getSpecialConnectionPointParameter(point, parameterName);
		String hidden = getHiddenParamForPoint(e, point);
		if (hidden != null) {
			e = null;
			parameterName = hidden;
		}
		if (e != null) {
			value = getConnectionPointProperty(connectionPointName, e, true);
		} else {
			value = getParameter(point, parameterName);
		}
		return value;
	}

	
	/**
	 * See if the given property corresponding to the string makes sense in our CP context.
	 * If not we assume we are working with a parameter name. */
	private EConnectionPointProperty getSpecialConnectionPointParameter(IConnectionPoint point, String paramName) {
		// A matching enum constant counts only if it applies to this interface; otherwise the name
		// is treated as a parameter.
		EConnectionPointProperty e = Utilities.valueOf(EConnectionPointProperty.class, paramName);
		if(e != null && isPropertyOnCp(e, point)) {
			return e;
		}
		return null;
	}

	private boolean isPropertyOnCp(EConnectionPointProperty e, IConnectionPoint point) {
		if(point == null) {
			return false;
		}
		// A property with an empty getOnCps list applies to every interface.
		if(e.getOnCps().length == 0) {
			return true;
		}
		for(String cpType : e.getOnCps()) {
			// The key is type plus direction, e.g. an avalon start interface gives "avalon/start",
			// compared with each entry of getOnCps.
			String type = point.getType()+(point.isStart()?"/start":"/end");
			if(cpType.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the hidden parameter name only when the property has one, lmc exists, the package
	 * version uses it, and the interface has a parameter with that name; otherwise null keeps the
	 * special property.
	 */
	private String getHiddenParamForPoint(EConnectionPointProperty prop, IConnectionPoint point) {
		if(prop == null) {
			return null;
		}
		String name = prop.getHiddenParam();
		if(name == null) {
			return null;
		}
		if(lmc == null) {
			return null;
		}
		boolean useHiddenParam = prop.isHiddenParamForVersion(lmc.getSopcPackageVersion());
		if(!useHiddenParam) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Collection<IParameterDescriptor> params = point.getParameterDescriptors();
		for(@SuppressWarnings("unchecked")
		IParameterDescriptor param : params) {
			if (name.equals(param.getName())) {
				return name;
			}
		}
		return null;
	}

	
	/**
	 * Get a list of the parameter names available to the module, leaving out automatic parameters.
	 * For EXAMPLE: set parameters [ get_parameters ]
	 * @return the parameter names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_parameters",
			commandType=ISimpleTclCommand.CommandType.LIST, object="module", element="define$parameter")
	@TclContext(contextsExcept=true)
	public String[] getParameters() {
		if(!requireContext("get_parameters")) {
			return null;
		}
		// Parameters come from the class-level lmc in its order, with automatic parameters
		// filtered out.
		List<ParameterDescriptor> rawParams = lmc.getParameterDescriptors();
		List<IParameterDescriptor<?>> params = new ArrayList<IParameterDescriptor<?>>(rawParams.size());
		for(ParameterDescriptor<?> rawParam : rawParams) {
			if(!LiveModuleUtils.getParameterExtras(rawParam).isAutomatic()) {
				params.add(rawParam);
			}
		}
		return TclUtils.getNamesArray(params);
	}

	/**
	 * Values other than a String become null for DISPLAY_NAME and DESCRIPTION. An unknown item
	 * name is ignored without an error message.
	 */
	@ReflectiveTclInterpreter.TclCommand(name = "set_display_item_property", requiredArgs = 3,
			argNames = {"name", "property", "value"}, commandType = ISimpleTclCommand.CommandType.SET,
			object = "display_item", element = "display_item$property")
	@TclContext(contexts = EContext.GLOBAL, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public void setDisplayItemProperty(String displayItemName, EDisplayItemProperty
			property, Object value) {
		if (!requireContext("set_display_item_property")) {
			return;
		}
		LiveModuleClass.DisplayItemInfo dii = lmc.findDisplayItem(displayItemName);
		if (dii == null) {
			return;
		}
		Object item = dii.getDisplayItem();
		String valueS = null;
		if (value instanceof String) {
			valueS = (String)value;
		}
		// For parameter items, hints are stored on the ParameterDescriptor rather than on the
		// DisplayItemInfo. A hint value that is neither String nor String[] leaves hints
		// unchanged.
		switch (property) {
			case DISPLAY_NAME:
				dii.setDisplayName(valueS);
				break;
			case DISPLAY_HINT:
				String[] hints = null;
				if (value instanceof String[]) {
					hints = (String[])value;
				} else if (value instanceof String) {
					hints = new String[]{(String)value};
				}
				if (hints != null) {
					if (dii.getKind() == EDisplayItemKind.PARAMETER) {
						if (item instanceof ParameterDescriptor) {
							ParameterDescriptor<?> pd = (ParameterDescriptor)item;
							pd.setDisplayHints(Arrays.asList(hints));
						}
					} else {
						dii.setHints(hints);
					}
				}
				break;
			// Only action items carry a description, so DESCRIPTION on any other kind is silently
			// dropped.
			case DESCRIPTION:
				if (item instanceof LiveModuleClass.DisplayActionItem) {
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
			property) {
		if (!requireContext("get_display_item_property")) {
			return null;
		}
		LiveModuleClass.DisplayItemInfo dii = lmc.findDisplayItem(displayItemName);
		if (dii == null) {
			return null;
		}
		Object item = dii.getDisplayItem();
		switch (property) {
			case DISPLAY_NAME:
				return dii.getDisplayName();
			case DISPLAY_HINT:
				return dii.getHints();
			case DESCRIPTION:
				if (item instanceof LiveModuleClass.DisplayActionItem) {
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
	public EDisplayItemProperty[] getDisplayItemProperties() {
		if (!requireContext("get_display_item_properties")) {
			return null;
		}
		// Returns every EDisplayItemProperty constant, in declaration order.
		return EDisplayItemProperty.values();
	}

	/**
	 * Object blamed in messages: the class object in the GLOBAL context, otherwise the instance.
	 */
	protected Object getCulprit() {
		Object culprit;
		if (context == EContext.GLOBAL) {
			culprit = lmc;
		} else {
			culprit = lm;
		}
		return (culprit);
	}

	/**
	 * Looks the port up in whichever points-and-ports set findPointsAndPorts picks for the current
	 * context.
	 */
	public Port findPort(String name) {
		LiveModulePointsAndPorts pap = findPointsAndPorts();
		Port result = pap.getPort(name);
		return (result);
	}

	/**
	 * A null value passes the check. On a type mismatch, reports both simple type names against
	 * lmc and returns null, so callers treat null as rejection.
	 */
	private Class<?> checkAndGetType(ILiveModulePropertyEnum<?> property, Object value) {
		Class<?> type = property.getType();
		if (value != null && !type.isInstance(value)) {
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
	private String getParameter(IElement e, String name) {
		String result = null;
		IParameterDescriptor<?> pd = ElementUtils.getParameterDescriptor(e, name);
		if (pd != null) {
			if (USE_TCL_FMT_FOR_STRING_LISTS && pd.getType() == String[].class) {
				String[] v = e.getValue(name, String[].class);
				result = "";
				if (v != null) {
					for (String s : v) {
						if (result.length() > 0) {
							result += " ";
						}
						// Backslash-escapes space, braces, double quote and backslash so
						// tclStringToList can split the text back. For example, the array ["a b",
						// "c"] becomes a\ b c.
						s = s.replaceAll("([ {}\"\\\\])", "\\\\$1");
						result += s;
					}
				}
			} else if (USE_TCL_FMT_FOR_STRING_LISTS && pd.getType() == Integer[].class) {
				Integer[] v = e.getValue(name, Integer[].class);
				result = "";
				if (v != null) {
					for (Integer s : v) {
						if (result.length() > 0) {
							result += " ";
						}
						result += "" + s;
					}
				}
			} else {
				result = e.getValueString(name);
			}
		} else {
			errorCF(e, Msgs.NO_PARAMETER, name);
		}
		return (result);
	}

	// replaces backslash-escaped characters with placeholder tokens
	private static String mapIn(String s, Map<Character, String> q) {
		// For each mapped character, builds a regex matching a backslash followed by that
		// character. The characters that are special in a regex are escaped first. For example,
		// space gives the pattern \\ followed by a space, so the text \ followed by a space
		// becomes --SPACE--.
		for (Map.Entry<Character, String> e : q.entrySet()) {
			Character c = e.getKey();
			String esc = e.getValue();
			String cs = c.toString();
			if (c == '\\' || c == '"' || c == '{') {
				cs = "\\" + c;
			}
			cs = "\\\\" + cs;
			s = s.replaceAll(cs, esc);
		}
		return (s);
	}

	// turns placeholder tokens back into the plain characters
	private static String mapOut(String s, Map<Character, String> q) {
		// Each placeholder is replaced literally, so a backslash comes back as itself.
		for (Map.Entry<Character, String> e : q.entrySet()) {
			Character c = e.getKey();
			String cs = c.toString();
			String esc = e.getValue();
			s = s.replace(esc, cs);
		}
		return (s);
	}

	// splits a Tcl list string into its elements, honouring quotes, braces
	// and backslash escapes
	public static List<String> tclStringToList(String s) {
		List<String> result = new ArrayList<String>();
		// Backslash comes first, so the second half of an escaped backslash is not read as an
		// escape of the character after it.
		Map<Character, String> q = new LinkedHashMap<Character, String>();
		q.put('\\', "--backslash--");
		q.put(' ', "--SPACE--");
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
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			// An unescaped space at top level ends the current token. Tokens that
			// AltString.aintBlank rejects are dropped, so repeated spaces yield no empty elements.
			if (c == ' ' && quoteStack.isEmpty()) {
				if (AltString.aintBlank(cur)) {
					cur = mapOut(cur, q);
					result.add(cur);
				}
				cur = "";
			} else {
				boolean doAdd = true;
				// The outermost pair of delimiters is not copied into the token, but nested pairs
				// are. For example, a {b c} "d e" gives [a, b c, d e], and {x {y}} gives the
				// single element x {y}.
				if (!quoteStack.isEmpty() && c == quoteStack.peek()) {
					quoteStack.pop();
					doAdd = !quoteStack.isEmpty();
				} else if (c == '"') {
					doAdd = !quoteStack.isEmpty();
					quoteStack.push('"');
				} else if (c == '{') {
					doAdd = !quoteStack.isEmpty();
					quoteStack.push('}');
				}
				if (doAdd) {
					cur += c;
				}
			}
		}
		// Flushes the last token. An unclosed quote or brace leaves all remaining text in this one
		// token.
		if (AltString.aintBlank(cur)) {
			// Placeholders are restored per token, so a\ b stays one element and comes out as a b.
			result.add(mapOut(cur, q));
		}
		return (result);
	}

	/**
	 * Returns false, after reporting an error, when the element has no such parameter. An empty
	 * string is stored as null when the parameter has no default value.
	 */
	private boolean setParameter(IElement e, String name, String value) {
		IParameterDescriptor<?> pd = ElementUtils.getParameterDescriptor(e, name);
		boolean haveParam = pd != null;
		if (haveParam) {
			if (value != null && value.length() == 0 && pd.getDefaultValue() == null) {
				value = null;
			}
			Class<?> type = pd.getType();
			// With the list flag on, a String[] parameter is parsed as a Tcl list. For example, a
			// {b c} is stored as [a, b c]. Integer[] and all other types go through
			// setValueString.
			if (USE_TCL_FMT_FOR_STRING_LISTS && value != null && type == String[].class) {
				List<String> listValue = tclStringToList(value);
				String[] arrayValue = listValue.toArray(new String[0]);
				e.setValue(name, arrayValue);
			} else {
				e.setValueString(name, value);
			}
		} else {
			errorCF(e, Msgs.NO_PARAMETER, name);
		}
		return (haveParam);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_display_items",
			commandType = ISimpleTclCommand.CommandType.LIST,
			object = "module", element = "display_item")
	@TclContext(contextsExcept = true, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getDisplayItems() {
		if (!requireContext("get_display_items")) {
			return null;
		}
		List<LiveModuleClass.DisplayItemInfo> items = lmc.getDisplayItems();
		// Returns the names of all of lmc's display items, via TclUtils.getNamesArray.
		return TclUtils.getNamesArray(items);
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
								 EDisplayItemKind type, String args) {
		if (!requireContext("add_display_item")) {
			return null;
		}
		switch (type) {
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
	private static IParameterDescriptor<?> findParameter(IElement element, String name) {
		Collection<IParameterDescriptor> params = element.getParameterDescriptors();
		Map<String, IParameterDescriptor<?>> paramMap =
				new HashMap<String, IParameterDescriptor<?>>();
		for (IParameterDescriptor<?> param : params) {
			paramMap.put(param.getName().toLowerCase(), param);
		}
		return (paramMap.get(name.toLowerCase()));
	}

	/**
	 * In GLOBAL, returns lmc's descriptor directly. Otherwise, first resolves the name on lmc,
	 * then fetches lm's descriptor by the name lmc reports. An instance parameter is found only if
	 * lmc declares it.
	 */
	private ParameterDescriptor<?> findParameter(String name, boolean reportError) {
		ParameterDescriptor<?> lmcParam = lmc.getParameterDescriptor(name);
		ParameterDescriptor<?> result = null;
		if (context == EContext.GLOBAL) {
			result = lmcParam;
		} else if (lmcParam != null) {
			result = lm.getParameterDescriptor(lmcParam.getName());
		}
		if (result == null && reportError) {
			errorF(Msgs.NO_PARAM, name);
		}
		return (result);
	}

	private LiveModulePointsAndPorts findPointsAndPorts() {
		LiveModulePointsAndPorts result;
		if (context == EContext.GLOBAL) {
			result = lmc.getPointsAndPorts();
		} else {
			result = lm.getPointsAndPorts();
		}
		return (result);
	}

	/**
	 * Fires the connection-points change on the object the context selects, matching
	 * findPointsAndPorts.
	 */
	private void pointsAndPortsChanged() {
		if (context == EContext.GLOBAL) {
			lmc.fireChange(LiveModuleClass.Change.connectionPoints);
		} else {
			lm.fireChangeEvent(LiveModuleClass.Change.connectionPoints);
		}
	}

	/**
	 * Cache of kits by catalog card name. It stays null until a librarian is available.
	 */
	private Map<String, IConnectionKit> connectionKits = null;

	// lazily builds the map of connection kits from the librarian catalog
	private IConnectionKit getKit(String type) {
		// Built once per instance when a librarian exists. With no librarian the map stays null
		// and the build is retried on the next call.
		if (connectionKits == null) {
			ILibrarian librarian = lmc.getLibrarian();
			if (librarian != null) {
				connectionKits = new HashMap<String, IConnectionKit>();
				Collection<ICatalogCard> list = librarian.getCatalog(IConnectionKit.class);
				for (ICatalogCard kitCard : list) {
					// Cards whose object is not a connection kit are skipped.
					IConnectionKit kit = kitCard.getObject(IConnectionKit.class);
					if (kit != null) {
						connectionKits.put(kitCard.getName(), kit);
					}
				}
			}
		}
		if (connectionKits == null) {
			return null;
		}
		return (connectionKits.get(type));
	}

	/**
	 * Returns null after reporting an error when there is no librarian, no kit of that type, or no
	 * point class for the direction. The message lists every kit name in the catalog, joined by
	 * commas.
	 */
	private IMutableConnectionPoint createConnectionPoint(String name, String type, String direction) {
		ILibrarian librarian = lmc.getLibrarian();
		IMutableConnectionPoint point = null;
		if (librarian != null) {
			IConnectionKit kit = getKit(type);
			IElementClass<IMutableConnectionPoint> connectionPointClass = null;
			if (kit != null) {
				// The direction string picks between the kit's two point classes.
				boolean start = LiveModuleClass.isStart(direction);
				connectionPointClass = kit.getConnectionPoint(start);
			}
			if (connectionPointClass != null) {
				point = connectionPointClass.newInstance();
				point.setName(name);
			}
		}
		if (point == null) {
			String typesList = "";
			if (librarian != null) {
				Collection<ICatalogCard> kitCards = librarian.getCatalog(IConnectionKit.class);
				List<String> typeNames = new ArrayList<String>();
				for (ICatalogCard kitCard : kitCards) {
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
	protected IMutableConnectionPoint findConnectionPoint(String name, boolean missingOk, String forceMissingType) {
		IMutableConnectionPoint result = null;
		if (context == EContext.GLOBAL) {
			result = lmc.getConnectionPoint(name, missingOk, forceMissingType);
		} else {
			result = lm.findConnectionPoint(name);
		}
		if (result == null) {
			errorF(Msgs.NO_POINT, name);
		}
		return (result);
	}

	protected IMutableConnectionPoint findConnectionPoint(String name) {
		return findConnectionPoint(name, false, null);
	}

	String getCurrentCommand() {
		return (currentCommand);
	}

	/**
	 * Returns false when the command is outside its version window or not allowed in the current
	 * context. All failing checks are reported, not just the first.
	 */
	private boolean requireContext(String tclName) {
		// Logged once per instance, on the first command, and only if no package version was set
		// by then.
		if (!commandsUsed && packageVersion == LiveModuleClass.EPackageVersion.UNSET) {
			infoF(Msgs.MISSING_PACKAGE_COMMAND);
		}
		commandsUsed = true;
		currentCommand = tclName;
		MethodInfo info = methodInfos.get(tclName);
		if (info == null) {
			info = new LiveModuleScriptable.MethodInfo(
					EnumSet.noneOf(EContext.class), LiveModuleClass.EPackageVersion.UNSET, LiveModuleClass.EPackageVersion.UNSET);
		}
		boolean ok = true;
		// Version names are shown without their prefix. For example, ACDS_9_1 is reported as 9.1.
		if (info.minVersion.compareTo(packageVersion) > 0) {
			ok = false;
			String minVer = info.minVersion.toString().replaceFirst("ACDS_", "")
					.replace('_', '.');
			errorF(Msgs.WRONG_PACKAGE_VERSION, minVer);
		}
		// An UNSET maximum means the command has no upper version bound.
		if (info.maxVersion != LiveModuleClass.EPackageVersion.UNSET
				&& info.maxVersion.compareTo(packageVersion) < 0) {
			ok = false;
			String maxVer = info.maxVersion.toString().replaceFirst("ACDS_", "")
					.replace('_', '.');
			errorF(Msgs.WRONG_PACKAGE_VERSION, maxVer);
		}
		if (!info.contexts.contains(context)) {
			ok = false;
			// A context mismatch during DISCOVER still rejects the command, but without an error
			// message.
			if (context != EContext.DISCOVER) {
				errorF(Msgs.WRONG_CONTEXT, context.toString());
			}
		}
		return ok;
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
			setSynthesisFiles((String[]) value);
			break;
		}
		case _SIMULATION_FILES: {
			setSimulationFiles((String[]) value);
			break;
		}
		case _LIBRARIES: {
			setLibraryFiles((String[])value);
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
		EModuleProperty e = Utilities.valueOf(EModuleProperty.class, property);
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
		return Utilities.valueOf(LiveModuleClass.ECallback.class, callbackName);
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
			pd.setParameterHDLWidth((String)value);
			break;
		}
		case DEFAULT_VALUE: {
			LiveModuleClass.setParameterDefaultValue(pd, (String)value, null);
			break;
		}
		case DISPLAY_NAME: {
			pd.setDisplayName((String)value);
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
			pd.setUnits((IParameterDescriptor.EUnits) value);
			break;
		}
		case DISPLAY_UNITS: {
			pd.setDisplayUnits((String) value);
			break;
		}
		case _STATUS: {
			pd.setStatus((IParameterDescriptorExtExposure.EParameterStatus) value);
			break;
		}
		case ALLOWED_RANGES: {
			// The raw string array is handed to setAllowedRanges, which does all parsing and type
			// checking.
			setAllowedRanges(pd, (String[]) value);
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
			pd.setDescription((String) value);
			break;
		case DISPLAY_HINT: {
			// Hints are stored as a list view of the given array.
			String[] displayHints = (String[])value;
			pd.setDisplayHints(Arrays.asList(displayHints));
			break;
		}
		case SYSTEM_INFO: {
			// The first element names the system info type and any remaining elements are its arguments.
			setSystemInfo(pd, (String[])value);
			break;
		}
		case SYSTEM_INFO_TYPE: {
			pd.setSystemInfoType((IParameterRequestSystemInfo.ESystemInfoType) value);
			break;
		}
		case SYSTEM_INFO_ARG: {
			pd.setSystemInfoArg((String) value);
			break;
		}
		case NEW_INSTANCE_VALUE: {
			pd.setNewInstanceValueString((String) value);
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
				IParameterHDLWidth type = pd.getExtension(IParameterHDLWidth.class);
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
				IDisplayUnits du = pd.getExtension(IDisplayUnits.class);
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
				IParameterGroups2 type = module.getExtension(IParameterGroups2.class);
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
				IDisplayDetails type = pd.getExtension(IDisplayDetails.class);
				result = type.getDescription();
			}
			break;
		}
		case DISPLAY_HINT: {
			if (pd.hasExtension(IDisplayHints.class)) {
				IDisplayHints type = pd.getExtension(IDisplayHints.class);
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
			IParameterHDLType typeExtension = pd.getExtension(IParameterHDLType.class);
			IParameterHDLType.VHDLGenericType hdlType = typeExtension.getParameterHDLType();
			result = Utilities.valueOf(EParameterType.class, hdlType);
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
		return resultL.toArray(new String[0]);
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
		return resultL.toArray(new String[0]);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_port_properties",
							commandType = ISimpleTclCommand.CommandType.LIST,
							object = "port",
							element = "port$property")
	@TclContext(contextsExcept = true)
	public EPortProperty[] getPortProperties() {
		if (!requireContext("get_port_properties")) {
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
	public Object setPortProperty(String name, EPortProperty property, Object value) {
		// The reflective argNames list three names but requiredArgs is 2, so value can arrive as null;
		// a null value is handled below.
		if (!requireContext("set_port_property"))
			return null;

		LiveModulePointsAndPorts pap=findPointsAndPorts();

		Port port = pap.getPort(name);
		if (port == null) {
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
		switch (property) {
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
			case _FIELD_LIST: {
				IPortFieldList pfl = PortFieldList.fromString((String) value);
				// A parsed list whose getFields is null is stored as null, not as a list object with no
				// fields.
				port.setFieldList((pfl.getFields() == null) ? null : pfl);
				break;
			}
			case DRIVEN_BY:
				pap.setPortDrivenBy(name, (String) value);
				break;
			case FRAGMENT_LIST: {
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
	public Object getPortProperty(String name, EPortProperty property) {
		if (!requireContext("get_port_property"))
			return null;
		LiveModulePointsAndPorts pap=findPointsAndPorts();
		Port port = pap.getPort(name);

		if (port == null) {
			errorF(Msgs.NO_PORT, name);
			return null;
		}

		Object result = null;

		switch (property) {
			case WIDTH:
				// Outside GLOBAL, a pending width expression is evaluated before the read, so WIDTH
				// returns the resolved width; in GLOBAL the stored width is returned unchanged. Either way
				// control falls through to the public read.
				if (EContext.GLOBAL != context) {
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
	private Object getPublicPortProperty(IPort port, EPortProperty property) {
		Object result = null;
		switch (property) {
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
			case _FIELD_LIST: {
				IPortFieldList pflExt = port.getExtension(IPortFieldList.class);
				if (pflExt != null) {
					// Uses the extension as is when it is already a PortFieldList, and otherwise copies it
					// with create so that toString gives the script format; a port with no field-list
					// extension gives the empty string.
					PortFieldList pfl = (pflExt instanceof PortFieldList)
														? (PortFieldList) pflExt
														: PortFieldList.create(pflExt);
					result = pfl.toString();
				} else {
					result = "";
				}
				break;
			}
			case FRAGMENT_LIST: {
				IPortFragmentList pfgExt = port.getExtension(IPortFragmentList.class);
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
																			 String parameterValue) {
		if ("associatedClock".equals(parameterName)) {
			IParameterDescriptor<?> parameterDescriptor = 
					ElementUtils.getParameterDescriptor(point, "associatedReset");
			if (null != parameterDescriptor) {
				String associatedReset = ElementUtils.getValueOrNull(point, "associatedReset", 
						String.class);
				if (AltString.isBlank(associatedReset)
						&& AltString.aintBlank(parameterValue)) {
					// Look for a reset point on the same clock, otherwise invent its name
					String resetName = null;
					for (IMutableConnectionPoint maybeReset : 
						findPointsAndPorts().getConnectionPoints()) {
						if ("reset".equals(maybeReset.getType())) {
							if (AltString.equals(parameterValue, ElementUtils.getValueOrNull(
									maybeReset, "associatedClock", String.class)))
								resetName = maybeReset.getName();
						}
					}
					if (AltString.isBlank(resetName))
						resetName = inventResetPointName(parameterValue);
					if (AltString.aintBlank(resetName)) {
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
																						String                                        value) {
		String name = point.getName();
		switch (property) {
		case _ASSOCIATED_CLOCK:
			// setValueString returns false when the point has no associatedClock to set; the message is
			// then an error from ACDS_10_0 on and a warning for older packages, and null is returned
			// either way.
			boolean did = ElementUtils.setValueString(point, 
					"associatedClock", value);
		if (!did) {
			errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_10_0, Msgs.CANT_SET_ASSOC_CLOCK_OF_CLOCK, name,point.getType());
			return null;
		}
		break;
		case ENABLED:
			LiveModulePointsAndPorts pap=findPointsAndPorts();
			LiveModuleUtils.ConnectionPointExtras extras = pap.getConnPointExtras(name);
			// An unknown connection point has no extras, so the value is ignored and
			// pointsAndPortsChanged is not called.
			if (extras != null) {
				boolean enabled = AltString.stringToBoolean(value);
				extras.setEnabled(enabled);
				// When resets were added automatically, toggling a clock point also toggles its companion
				// reset, found by appending "_reset" to the name (clk becomes clk_reset).
				if (pap.getSomeResetsAddedAutomatically()
						&& "clock".equals(point.getType())) {
					extras = pap.getConnPointExtras(name+"_reset");
					if (extras != null)
						extras.setEnabled(enabled);
				}
				pointsAndPortsChanged();
			}
			break;
		case EXPORT_OF:
			extras = findPointsAndPorts().getConnPointExtras(name);
			if (extras != null) {
				extras.setInternalPointName(value);
			}
			break;
		case PORT_NAME_MAP:
			extras = findPointsAndPorts().getConnPointExtras(name);
			if (extras != null) {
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
	private BeanElementClass.AssignmentsExtension getAssignmentsExtension() {
		BeanElementClass.AssignmentsExtension result = null;
		if (context == EContext.GLOBAL) {
			result = lmc.getAssignmentsExtension();
		} else {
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
	public void setModuleAssignment(String key, String value) {
		if (!requireContext("set_module_assignment")) {
			return;
		}
		BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
		assignments.setAssignment(key, value);
		// Only a GLOBAL write fires a class-level ASSIGNMENTS change.
		if (context == EContext.GLOBAL) {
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
	public String getModuleAssignment(String key) {
		if (!requireContext("get_module_assignment")) {
			return null;
		}
		BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
		return assignments.getAssignment(key);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_module_assignments",
		commandType = ISimpleTclCommand.CommandType.LIST,
		object = "module",
		element = "assignment")
	@TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
	public String[] getModuleAssignments() {
		if (!requireContext("get_module_assignments")) {
			return null;
		}
		BeanElementClass.AssignmentsExtension assignments = getAssignmentsExtension();
		// Names come in the order getKeys gives them; values are read one by one with
		// get_module_assignment.
		return assignments.getKeys().toArray(new String[0]);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "set_interface_assignment",
		requiredArgs = 2,
		argNames = {"interfaceName", "name", "value"},
		commandType = ISimpleTclCommand.CommandType.SET,
		object = "interface",
		element = "assignment")
	@TclContext(contexts = {EContext.GLOBAL, EContext.VALIDATE, EContext.ELABORATE, EContext.COMPOSE})
	public void setInterfaceAssignment(String interfaceName, String key, String value) {
		if (!requireContext("set_interface_assignment")) {
			return;
		}
		// Interface assignments live in the connection point's extras map; an unknown interface name
		// is ignored without any message.
		LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
		if (extras != null) {
			extras.getAssignments().put(key, value);
			// A GLOBAL write fires the class-level ASSIGNMENTS change, as setModuleAssignment does;
			// a write in any other phase fires the instance's.
			if (context == EContext.GLOBAL) {
				lmc.fireChange(LiveModuleClass.Change.ASSIGNMENTS);
			} else {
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
	public String getInterfaceAssignment(String interfaceName, String key) {
		if (!requireContext("get_interface_assignment")) {
			return null;
		}
		String result = null;
		LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
		if (extras != null) {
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
	public String[] getInterfaceAssignments(String interfaceName) {
		if (!requireContext("get_interface_assignments")) {
			return null;
		}
		String[] result = null;
		LiveModuleUtils.ConnectionPointExtras extras = findPointsAndPorts().getConnPointExtras(interfaceName);
		if (extras != null) {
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
																	 Object... printems) {
		// When lmc or errorAfter is null, fail stays false and the message is a warning. Otherwise
		// compareTo uses the enum's declaration order, so a package version equal to errorAfter
		// already counts as an error.
		boolean fail = false;
		if (lmc != null && errorAfter != null) {
			LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
			fail = packVersion.compareTo(errorAfter) >= 0;
		}
		// The return value reflects the version check even when there is no logger and nothing is
		// reported.
		if (logger != null) {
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

	private void errorF(Msgs message, Object... printems) {
		// errorF, warningF, infoF and debugF each take the culprit from getCulprit and the arguments
		// from messageF, and differ only in the MessageUtils level they call.
		Object culprit = getCulprit();
		errorCF(culprit, message, printems);
	}

	private void errorCF(Object culprit, Msgs message, Object... printems) {
		Object[] formatted = messageF(printems);
		MessageUtils.errorF(logger, culprit, EMessageID.Other, message, formatted);
	}

	void warningF(Msgs message, Object... printems) {
		Object culprit = getCulprit();
		Object[] formatted = messageF(printems);
		MessageUtils.warningF(logger, culprit, EMessageID.Other, message, formatted);
	}

	private void infoF(Msgs message, Object... printems) {
		Object culprit = getCulprit();
		Object[] formatted = messageF(printems);
		MessageUtils.infoF(logger, culprit, EMessageID.Other, message, formatted);
	}

	private void debugF(Msgs message, Object... printems) {
		Object culprit = getCulprit();
		Object[] formatted = messageF(printems);
		MessageUtils.debugF(logger, culprit, EMessageID.Other, message, formatted);
	}

	/**
	 * Prepends the current command to the message arguments.
	 */
	private Object[] messageF(Object... printems) {
		// Builds a new array one longer than the input, so index 0 of every message's arguments is the
		// current command and the caller's arguments start at index 1; for example ("p", "q") becomes
		// (command, "p", "q").
		Object[] formatted = new Object[printems.length + 1];
		formatted[0] = getCurrentCommand();
		for (int i = 0; i < printems.length; ++i) {
			final Object arg = printems[i];
			formatted[i + 1] = arg;
		}
		return formatted;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(IMessageLogger logger) {
		// A logger can be set once. Setting the same logger again or clearing it with null is allowed,
		// and after a null a new one may be set, but replacing one non-null logger with a different
		// one throws.
		if (this.logger != null && logger != null && logger != this.logger) {
			throw new IllegalStateException("Logger overwritten");
		}
		this.logger = logger;
	}

	public IMessageLogger getLogger() {
		return logger;
	}

	/**
	 * @return the lm
	 */
	public LiveModule getLm() {
		return lm;
	}

	/**
	 * @return the lmc
	 */
	public LiveModuleClass getLmc() {
		return lmc;
	}

	/**
	 * @return the baseDirectory
	 */
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/**
	 * @param baseDirectory the baseDirectory to set
	 */
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	private static enum LoggerFlags {
		AUTHORING,
		TEXT;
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
		return result.toArray(new String[0]);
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
	 * Looks up the catalog card for a module class by name and version and builds a fresh module
	 * from it. Returns null when there is no card or the card yields no element class; the raw
	 * cast to IElementClass is unchecked.
	 */
	private IModule createModule(String name, IVersion ver) {
		ICatalogCard moduleCard = lmc.getLibrarian().findCatalogCard(IElementClass.class, IModule.class, name, ver, logger);
		if (moduleCard == null) {
			return null;
		}
		IElementClass<IModule> ec = moduleCard.getObject(IElementClass.class);
		if (ec == null) {
			return null;
		}
		return ec.newInstance();
	}

	/**
	 * Create a safe lower case name for the entity.
	 * <ul>
	 * <li>New name is lower case
	 * <li>New name starts with a letter
	 * <li>Uses only [a-z0-9_]
	 * <li>Replaces sequences of other characters with '_'
	 * <li>New name always ends with '_'
	 * </ul>
	 */
	static String makeSafeName(String entityName) {
		// Appending '_' first makes the result end in '_': any trailing run of other characters
		// merges with it into a single '_'. Example: "My Module-2" becomes "my module-2_", then
		// "my_module_2_".
		String baseName = entityName.toLowerCase() + "_"; //$NON-NLS-1$
		// A name whose first character is not an ASCII letter gets a prefix. Example: "2cpu"
		// becomes "inst_2cpu_". A lowercased non-ASCII letter such as "é" is not matched either.
		if(!baseName.matches("[a-z].*")) { //$NON-NLS-1$
			baseName = "inst_" + baseName; //$NON-NLS-1$
		}
		// '_' is outside [a-z0-9], so existing underscores are merged too: "a__b" gives "a_b_".
		baseName = baseName.replaceAll("[^a-z0-9]+", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		return baseName;
	}

	/**
	 * Check that the instance name is safe.
	 * <ul>
	 * <li>Name starts with a letter
	 * <li>Uses only [A-Za-z0-9_]
	 * <li>Must not end in '_', must not contain a sequence of underscores ('__')
	 * </ul>
	 */
	static boolean checkSafeName(String instanceName) {
		if(instanceName == null) {
			return false;
		}
		// Without the UNICODE_CHARACTER_CLASS flag, \w means [A-Za-z0-9_]. Examples: "cpu_0"
		// passes, "0cpu" and "cpu-0" fail here, "cpu__0" fails on the next check and "cpu_" on the
		// one after.
		if(!instanceName.matches("[A-Za-z]\\w*")) { //$NON-NLS-1$
			return false;
		} else if(instanceName.contains("__")) { //$NON-NLS-1$
			return false;
		} else if(instanceName.endsWith("_")) { //$NON-NLS-1$
			return false;
		}
		return true;
	}

	/*
	 * ==========================================================================
	 * C o n n e c t i o n s
	 * ==========================================================================
	 */

	@ReflectiveTclInterpreter.TclCommand(name = "get_connections", commandType = ISimpleTclCommand.CommandType.LIST, object = "module", element = "connection")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getConnections() {
		if(!requireContext("get_connections")) {
			return null;
		}
		// Lists every connection in the ensemble by its full name, in the order getElements
		// returns them.
		Ensemble ensemble = findComposedEnsemble(false);
		List<String> connNames = new ArrayList<String>();
		List<IConnection> conns = ensemble.getElements(IConnection.class, true);
		for(IConnection conn : conns) {
			connNames.add(ElementUtils.getConnectionFullName(conn));
		}
		return connNames.toArray(new String[connNames.size()]);
	}

	/**
	 * Two-argument form for Java callers; kind and name are left for the full overload to derive.
	 */
	public String addConnection(String startName, String endName) {
		return addConnection(startName, endName, null, null);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "add_connection", requiredArgs = 1, argNames = {
			"start", "end", "kind", "name"
	}, commandType = ISimpleTclCommand.CommandType.ADD, object = "module", element = "connection")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String addConnection(String startName, String endName, String kind, String connectionName) {
		if(!requireContext("add_connection")) {
			return null;
		}
		// With no end given, a single "start/end" argument is split. Example:
		// "cpu.data_master/ram.s1" gives start "cpu.data_master" and end "ram.s1". Input with no
		// slash, or with more than one, is left as it is.
		if(AltString.isBlank(endName)) {
			String[] parts = startName.split("/");
			if(parts.length == 2) {
				startName = parts[0];
				endName = parts[1];
			}
		}
		startName = Utilities.nonNull(startName);
		endName = Utilities.nonNull(endName);
		if(AltString.isBlank(connectionName)) {
			// The default name reuses the start/end form, so "cpu.m0" and "ram.s1" produce
			// "cpu.m0/ram.s1".
			connectionName = startName + "/" + endName; //$NON-NLS-1$
		}
		Ensemble ensemble = findComposedEnsemble(false);
		// The duplicate check matches case-insensitively, so "CPU.m0/ram.s1" collides with an
		// existing "cpu.m0/ram.s1".
		IConnection existingConnection = findConnection(ensemble, connectionName);
		if(existingConnection != null) {
			errorF(Msgs.CONNECTION_NAME_EXISTS, connectionName);
			return null;
		}
		String connectionKind = kind;
		if(AltString.isBlank(connectionKind)) {
			// Without an explicit kind, the connection takes the type of its start connection
			// point. If no such point exists, the next check reports NO_CONNECTION_TYPE.
			IConnectionPoint startConnectionPoint = EnsembleUtils.findConnectionPoint(ensemble, startName);
			if(startConnectionPoint != null) {
				connectionKind = startConnectionPoint.getType();
			}
		}
		if(AltString.isBlank(connectionKind)) {
			errorF(Msgs.NO_CONNECTION_TYPE, connectionName);
			return null;
		}
		IConnection connection = Document.instantiateConnection(lmc.getLibrarian(), ensemble, connectionKind, startName, endName, null, false);
		if(connection == null) {
			errorF(Msgs.COULD_NOT_INSTANTIATE_CONNECTION, connectionName, connectionKind);
			return null;
		}
		// The name is set before the connection is added to the ensemble. The return value is the
		// name the script can use in later parameter commands.
		connection.setName(connectionName);
		ensemble.addElement(connection);
		return connectionName;
	}

	/**
	 * Linear scan over the ensemble's connections that returns the first one whose full name
	 * equals the given name, ignoring case. Returns null when none matches; the connection
	 * parameter commands rely on this.
	 */
	private IConnection findConnection(Ensemble ensemble, String name) {
		for(IConnection conn : ensemble.getConnections()) {
			String fullName = ElementUtils.getConnectionFullName(conn);
			if(fullName.equalsIgnoreCase(name)) {
				return conn;
			}
		}
		return null;
	}

	/*
	 * ==========================================================================
	 * P a r a m e t e r
	 * ==========================================================================
	 */

	@ReflectiveTclInterpreter.TclCommand(name = "get_instance_parameters", requiredArgs = 1, argNames = "instance", commandType = ISimpleTclCommand.CommandType.LIST, object = "instance", element = "instance$parameter")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getInstanceParameters(String instanceName) {
		if(!requireContext("get_instance_parameters")) {
			return null;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		// A placeholder module has no descriptors, so its stored parameter map keys are returned
		// as they are. A null map counts as empty.
		if(module instanceof MissingModule) {
			MissingModule mm = (MissingModule) module;
			Map<String, String> mps = Utilities.nonNull(mm.getModuleParameters());
			return mps.keySet().toArray(new String[mps.size()]);
		}
		// Also covers a module that was not found: getElementParameters reports ELEMENT_NOT_FOUND
		// and returns null.
		return getElementParameters(module, Msgs.INSTANCE, instanceName);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "set_instance_parameter_value", requiredArgs = 3, argNames = {
			"instance", "name", "value"
	}, commandType = ISimpleTclCommand.CommandType.SET, object = "instance", element = "instance$parameter", xmlFlags = ReflectiveTclInterpreter.XmlFlag.LAST_ARG_DATA)
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public void setInstanceParameter(String instanceName, String paramName, String value) {
		if(!requireContext("set_instance_parameter_value")) {
			return;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		if(module instanceof MissingModule) {
			MissingModule mm = (MissingModule) module;
			Map<String, String> mps = Utilities.nonNull(mm.getModuleParameters());
			// The new value goes into a copy that keeps the original order, and the copy is stored
			// back. Placeholder instance keys keep the case the script used.
			Map<String, String> params = new LinkedHashMap<String, String>(mps);
			params.put(paramName, value);
			mm.setModuleParameters(params);
		} else {
			setParameter(instanceName, module, Msgs.INSTANCE, paramName, value);
		}
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_instance_parameter_value", requiredArgs = 2, argNames = {
			"instance", "name"
	}, commandType = ISimpleTclCommand.CommandType.GET, object = "instance", element = "instance$parameter")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public Object getInstanceParameter(String instanceName, String paramName) {
		if(!requireContext("get_instance_parameter_value")) {
			return null;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		if(module instanceof MissingModule) {
			MissingModule mm = (MissingModule) module;
			Map<String, String> mps = Utilities.nonNull(mm.getModuleParameters());
			// Exact-case lookup, unlike the case-insensitive descriptor lookup used for real
			// modules.
			return mps.get(paramName);
		} else {
			return getComposedElementParameter(instanceName, module, Msgs.INSTANCE, paramName);
		}
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_instance_parameter_property", requiredArgs = 3, argNames = {
			"instance", "name", "property"
	}, commandType = ISimpleTclCommand.CommandType.OTHER, object = "instance")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public Object getInstanceParameterProperty(String instanceName, String paramName, EParameterProperty property) {
		if(!requireContext("get_instance_parameter_property")) {
			return null;
		}
		// The property may be an alias, so it is resolved before use.
		property = resolveAliasWithWarning(property);
		Ensemble ensemble = findComposedEnsemble(false);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		// Unlike get_instance_parameter_value, a placeholder module is rejected here because
		// property lookup needs a parameter descriptor.
		if(module == null || module instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}
		// System-info parameters are allowed for reading properties.
		IParameterDescriptor<?> param = findElementParameter(instanceName, module, Msgs.INSTANCE, paramName, true, false);
		if(param == null) {
			return null;
		}
		return getPublicParameterProperty(module, param, Msgs.INSTANCE.toString(), property);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_connection_parameters", requiredArgs = 1, argNames = "instance", commandType = ISimpleTclCommand.CommandType.LIST, object = "connection", element = "connection$parameter", xmlFlags = ReflectiveTclInterpreter.XmlFlag.LAST_ARG_DATA)
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getConnectionParameters(String instanceName) {
		if(!requireContext("get_connection_parameters")) {
			return null;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IConnection element = findConnection(ensemble, instanceName);
		if(element instanceof MissingConnection) {
			MissingConnection mc = (MissingConnection) element;
			Map<String, String> params = mc.getConnectionParameters();
			// A null or empty placeholder map yields an empty array rather than null.
			if(params == null || params.isEmpty()) {
				return new String[0];
			}
			return params.keySet().toArray(new String[params.size()]);
		}
		// A connection that was not found (null) falls through to here and is reported as
		// ELEMENT_NOT_FOUND.
		return getElementParameters(element, Msgs.CONNECTION, instanceName);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "set_connection_parameter_value", requiredArgs = 3, argNames = {
			"conn", "name", "value"
	}, commandType = ISimpleTclCommand.CommandType.SET, object = "connection", element = "connection$parameter", xmlFlags = ReflectiveTclInterpreter.XmlFlag.LAST_ARG_DATA)
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public void setConnectionParameter(String instanceName, String paramName, String value) {
		if(!requireContext("set_connection_parameter_value")) {
			return;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IConnection element = findConnection(ensemble, instanceName);
		if(element instanceof MissingConnection) {
			MissingConnection mc = (MissingConnection) element;
			Map<String, String> params = mc.getConnectionParameters();
			if(params == null || params.isEmpty()) {
				params = new LinkedHashMap<String, String>();
			}
			// Placeholder connection keys are lowercased so that get_connection_parameter_value,
			// which lowercases its lookup, finds them. Example: "Arbitration" is stored as
			// "arbitration".
			params.put(paramName.toLowerCase(), value);
			mc.setConnectionParameters(params);
		} else {
			setParameter(instanceName, element, Msgs.CONNECTION, paramName, value);
		}
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_connection_parameter_value", requiredArgs = 2, argNames = {
			"instance", "name"
	}, commandType = ISimpleTclCommand.CommandType.GET, object = "connection", element = "connection$parameter")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public Object getConnectionParameter(String instanceName, String paramName) {
		if(!requireContext("get_connection_parameter_value")) {
			return null;
		}
		Ensemble ensemble = findComposedEnsemble(true);
		IElement element = findConnection(ensemble, instanceName);
		if(element instanceof MissingConnection) {
			MissingConnection mc = (MissingConnection) element;
			Map<String, String> params = mc.getConnectionParameters();
			if(params == null || params.isEmpty()) {
				return null;
			}
			return params.get(paramName.toLowerCase());
		}
		// Real connections are read through the same propagate, validate and read path as
		// instances.
		return getComposedElementParameter(instanceName, element, Msgs.CONNECTION, paramName);
	}

	/**
	 * Lists the names of the element's parameter descriptors, skipping derived and system-info
	 * parameters, in descriptor order. A null element is reported and yields null.
	 */
	private String[] getElementParameters(IElement element, Msgs kind, String instanceName) {
		if(element == null) {
			errorF(Msgs.ELEMENT_NOT_FOUND, kind.toString(), instanceName);
			return null;
		}
		// Raw cast so the descriptor collection can be wrapped by Utilities.nonNull.
		Collection<IParameterDescriptor> params = Utilities.nonNull((Collection) element.getParameterDescriptors());
		List<String> paramNames = new ArrayList<String>(params.size());
		for(IParameterDescriptor<?> param : params) {
			if(param.isDerived() || isSystemInfoParam(param)) {
				continue;
			}
			paramNames.add(param.getName());
		}
		return paramNames.toArray(new String[paramNames.size()]);
	}

	/**
	 * Resolves the descriptor without allowing system-info parameters, then writes through the
	 * descriptor's own name. Example: a script's "datawidth" resolves to "dataWidth", and the
	 * write uses "dataWidth". Any exception from the write becomes a SET_PARAMETER_FAILED error
	 * and is not rethrown.
	 */
	private void setParameter(String instanceName, IElement element, Msgs kind, String paramName, String value) {
		if(element == null) {
			errorF(Msgs.ELEMENT_NOT_FOUND, kind, instanceName);
			return;
		}
		IParameterDescriptor<?> param = findElementParameter(instanceName, element, kind, paramName, false, true);
		if(param == null) {
			return;
		}
		try {
			setParameter(element, param.getName(), value);
		} catch(Exception e) {
			errorF(Msgs.SET_PARAMETER_FAILED, paramName, instanceName, value);
		}
	}

	/**
	 * Reads one parameter of an instance or connection. System-info parameters are allowed here. A
	 * null element or unknown name is reported and yields null.
	 */
	private Object getComposedElementParameter(String instanceName, IElement element, Msgs kind, String paramName) {
		if(element == null) {
			errorF(Msgs.ELEMENT_NOT_FOUND, kind, instanceName);
			return null;
		}
		IParameterDescriptor<?> param = findElementParameter(instanceName, element, kind, paramName, true, false);
		if(param == null) {
			return null;
		}
		try {
			Ensemble ensemble = findComposedEnsemble(false);
			// Propagation runs for this one element, then validation, before the value is read.
			ensemble.propagateOne(element);
			// Validation messages go to a local logger that is then dropped, so they never reach
			// this class's logger.
			MessageLogger dummy = MessageLogger.create();
			element.validate(dummy);
			return getParameter(element, param.getName());
		} catch(Exception e) {
			// Failures are printed and reported as GET_PARAMETER_FAILED; the caller gets null.
			e.printStackTrace();
			errorF(Msgs.GET_PARAMETER_FAILED, paramName, instanceName);
			return null;
		}
	}

	/**
	 * Shared resolver for all real-element parameter commands. Each error is reported through
	 * errorF and null is returned, so callers only need to stop on null.
	 */
	private IParameterDescriptor<?> findElementParameter(String instanceName, IElement element, Msgs kind, String paramName, boolean allowSysInfo, boolean allowDerived) {
		// The lowercase-keyed map is rebuilt on every call. If two descriptors differ only in
		// case, the one iterated later replaces the earlier one.
		Map<String, IParameterDescriptor<?>> paramNames = new HashMap<String, IParameterDescriptor<?>>();
		for(IParameterDescriptor<?> param : element.getParameterDescriptors()) {
			paramNames.put(param.getName().toLowerCase(), param);
		}
		IParameterDescriptor<?> param = paramNames.get(paramName.toLowerCase());
		if(param == null) {
			errorF(Msgs.ELEMENT_PARAM_NOT_FOUND, paramName, kind, instanceName);
			return null;
		}
		if(param.isDerived() && allowDerived) {
			errorF(Msgs.ELEMENT_PARAM_IS_DERIVED, paramName, kind, instanceName);
			return null;
		}
		// With allowSysInfo false (the write path), parameters that carry a system-info type are
		// refused.
		if(!allowSysInfo && isSystemInfoParam(param)) {
			errorF(Msgs.ELEMENT_PARAM_IS_SYSINFO, paramName, kind, instanceName);
			return null;
		}
		return param;
	}

	/**
	 * A parameter counts as system-info whenever ElementUtils finds a system-info type for it.
	 */
	private boolean isSystemInfoParam(IParameterDescriptor<?> param) {
		return ElementUtils.getSystemInfoType(param) != null;
	}

	/*
	 * ===========================================================================
	 * I n t e r f a c e
	 * ===========================================================================
	 */

	@ReflectiveTclInterpreter.TclCommand(name = "get_instance_interfaces", requiredArgs = 1, argNames = "instance", commandType = ISimpleTclCommand.CommandType.OTHER, object = "instance")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getInstanceInterfaces(String instanceName) {
		if(!requireContext("get_instance_interfaces")) {
			return null;
		}
		// Placeholder and unknown modules are both refused, since only real modules have
		// connection points.
		Ensemble ensemble = findComposedEnsemble(true);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		if(module == null || module instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}
		// Interface names are returned in the module's own connection-point order; a null list
		// gives an empty array.
		List<IConnectionPoint> points = Utilities.nonNull(module.getConnectionPoints());
		List<String> pointNames = new ArrayList<String>(points.size());
		for(IConnectionPoint point : points) {
			pointNames.add(point.getName());
		}
		return pointNames.toArray(new String[pointNames.size()]);
	}

	@ReflectiveTclInterpreter.TclCommand(name = "get_instance_interface_properties", requiredArgs = 2, argNames = {
			"instance", "interface"
	}, commandType = ISimpleTclCommand.CommandType.OTHER, object = "instance")
	@TclContext(contexts = { EContext.GLOBAL, EContext.COMPOSE, EContext.VALIDATE }, minVersion = LiveModuleClass.EPackageVersion.ACDS_9_1)
	public String[] getInstanceInterfaceProperties(String instanceName, String ifaceName) {
		if(!requireContext("get_instance_interface_properties")) {
			return null;
		}
		Ensemble ensemble = findComposedEnsemble(false);
		IModule module = EnsembleUtils.findModule(ensemble, instanceName);
		if(module == null || module instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}
		// The interface must exist on the resolved module; otherwise INSTANCE_IFACE_NOT_FOUND
		// names both the interface and the instance.
		IConnectionPoint point = ElementUtils.getConnectionPoint(module, ifaceName);
		if(point == null) {
			errorF(Msgs.INSTANCE_IFACE_NOT_FOUND, ifaceName, instanceName);
			return null;
		}
		List<String> result = new ArrayList<String>();
		// Only the names of the interface's parameter descriptors are collected, not their values,
		// in descriptor order.
		Collection<IParameterDescriptor> descs = point.getParameterDescriptors();
		for(IParameterDescriptor<?> pd : descs) {
			String paramName = pd.getName();
			result.add(paramName);
		}
		return result.toArray(new String[0]);
	}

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
	public String getInstanceInterfaceProperty(String instanceName, String ifaceName, String property) {
		if(!requireContext("get_instance_interface_property"))
			return null;

		// Passing false skips validation, so values are read from the ensemble as it was last
		// composed.
		Ensemble ensemble = findComposedEnsemble(false);
		IModule m = EnsembleUtils.findModule(ensemble, instanceName);
		// A MissingModule placeholder counts as not found, just like an absent instance.
		if(m == null || m instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}

		IConnectionPoint ifs = ElementUtils.getConnectionPoint(m, ifaceName);
		if(ifs == null) {
			errorF(Msgs.INSTANCE_IFACE_NOT_FOUND, ifaceName, instanceName);
			return null;
		}

		IParameterDescriptor<?> param = findParameter(ifs, property);
		if(param == null) {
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
	public String[] getInstanceInterfacePorts(String instanceName, String ifaceName) {
		if(!requireContext("get_instance_interface_ports"))
			return null;
		Ensemble ensemble = findComposedEnsemble(false);
		IModule m = EnsembleUtils.findModule(ensemble, instanceName);
		if(m == null || m instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}

		IConnectionPoint ifs = ElementUtils.getConnectionPoint(m, ifaceName);
		if(ifs == null) {
			errorF(Msgs.INSTANCE_IFACE_NOT_FOUND, ifaceName, instanceName);
			return null;
		}
		Collection<IPort> ports = Utilities.nonNull(ifs.getPorts());
		// Sized to the port count; an interface with no ports gives an empty array, not null.
		List<String> resultL = new ArrayList<String>(ports.size());
		for(IPort p: ports) {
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
	public Object getInstancePortProperty(String instanceName, String portName, EPortProperty property) {
		if(!requireContext("get_instance_port_property"))
			return null;

		Ensemble ensemble = findComposedEnsemble(false);
		IModule m = EnsembleUtils.findModule(ensemble, instanceName);
		if(m == null || m instanceof MissingModule) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return null;
		}

		IPort p = ElementUtils.getPort(m, portName);
		if(p == null) {
			errorF(Msgs.INSTANCE_IFACE_PORT_NOT_FOUND, portName, instanceName);
			return null;
		}

		return getPublicPortProperty(p, property);
	}

	// ------------------------- Module properties ---------------


	@TclCommand(name = "add_documentation_link", requiredArgs = 2,
							argNames = {"title", "fileOrUrl"},
							commandType = CommandType.OTHER,
							object = "documentation",
							element = "link")
	@TclContext(contexts = {EContext.GLOBAL, EContext.DISCOVER})
	public void addDocumentationLink(String title, String fileOrUrl) {
		if(!requireContext("add_documentation_link"))
			return;
		// The card's method takes its arguments as title, type and URL, while the class's method takes
		// type, title and URL; the document type is always OTHER.
		if(this.context == EContext.DISCOVER) {
			card.addDocumentUrl(title, EDocType.OTHER, fileOrUrl);
		} else {
			lmc.addDocumentationLink(EDocType.OTHER, title, fileOrUrl);
		}
	}

	// The composed ensemble of the class in the global context, otherwise of the instance.
	private Ensemble findComposedEnsemble(boolean validated) {
		Ensemble result;
		// GLOBAL uses the class's composed ensemble and any other context uses the instance's. With
		// validation on, the class path validates the ensemble while the instance path updates borders
		// and propagates system info. Every caller in this file passes false.
		if(this.context == EContext.GLOBAL) {
			result = lmc.getComposedEnsemble(true);
			if(validated)
				result.validate(null);
		} else {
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
	public String callHelper(String methodName, List<String> args) {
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

	public String getTclCurrentDir() {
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
	public String[] getTransforms() {
		if(!requireContext("sopc::preview_get_transforms"))
			return null;
		List<String> transformNames = new ArrayList<String>();
		// At most one transform is stored, so the list holds either nothing or the fixed name
		// "transform", whatever id was used when it was added.
		EPreviewTransformName transform = lmc.getTransform();
		// There is only one possible transform!
		if(transform != null) {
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
	public String addTransform(String id, String typeStr) {
		if(!requireContext("sopc::preview_add_transform"))
			return null;
		EPreviewTransformName newTransform;
		EPreviewTransformName transform;

		// The type string is turned into an EPreviewTransformName through Utilities.valueOf.
		newTransform = Utilities.valueOf(EPreviewTransformName.class, typeStr);
		transform = lmc.getTransform();
		// There is only one possible transform!
		if(transform != null) {
			if(transform != newTransform) {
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
	public void runTransform(String transformType) {
		if(!requireContext("sopc::preview_run_transform"))
			return;
		EPreviewTransformName newTransform = Utilities.valueOf(EPreviewTransformName.class, transformType);
		// Only the Avalon MM preview transform has an action here; any other type is accepted and does
		// nothing.
		if(newTransform == EPreviewTransformName.PREVIEW_AVALON_MM_TRANSFORM) {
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
	public void removeInstance(String instanceName) {
		if(!requireContext("sopc::preview_remove_instance"))
			return;

		Ensemble ensemble = findComposedEnsemble(false);
		IModule m = EnsembleUtils.findModule(ensemble, instanceName);
		// Unlike the query commands, a MissingModule is not rejected here, so placeholders can be
		// removed too.
		if(m == null) {
			errorF(Msgs.ELEMENT_NOT_FOUND, Msgs.INSTANCE.toString(), instanceName);
			return;
		}

		// Remove element now that we have checked
		ensemble.removeElement(m);
	}

	//--------------------- Callbacks ------

	public enum ScriptLanguage {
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
	public Object[] getScripts() {
		if(!requireContext("sopc::get_scripts"))
			return null;
		List<Object> scripts = new ArrayList<Object>();
		// Collects, in ECallback declaration order, each callback whose script text is not blank.
		for(ECallback callback : ECallback.values()) {
			if(AltString.isNotBlank(lmc.getCallback(callback))) {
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
	public String addScript(ECallback when, ScriptLanguage type, String code) {
		if(!requireContext("sopc::add_script"))
			return null;
		ScriptLanguage mytype = type;
		String script = code;

		// Anything other than TCL returns null without storing the code or reporting an error.
		if(mytype != ScriptLanguage.TCL) {
			return null;
		}
		// Replaces any callback already set for the same point; the constant's name in lower case is
		// returned.
		lmc.setCallback(when, script);
		return when.name().toLowerCase();
	}

	public boolean isCommandsUsed() {
		return commandsUsed;
	}

	public void setCommandsUsed(boolean commandsUsed) {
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
	public String addFileSet(String name, EFileSetKind kind, String callback, String displayName) {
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
														 EFileAttribute... attributes) {
		// An empty string is returned on failure and from the PATH and TEXT branches; only TEMP
		// returns a value from the instance.
		String result = "";
		if(!requireContext("add_fileset_file"))
					 return result;
		List<EFileAttribute> attributesL = null;
		// A call with no attributes still leaves attributesL as a list; it stays null only if the
		// array itself is null.
		if (attributes != null) {
			attributesL = Arrays.asList(attributes);
		}
		if(source == EFileSource.PATH) {
			// A path source is taken relative to the class's Tcl file path; if no file exists there, an
			// error is reported and nothing is added.
			String path = AltFile.append(lmc.getTclFilePath(), contentsOrPath);
			if (!AltFile.isExistingFile(path)) {
				errorF(Msgs.CMD_NO_FILE, path);
				return result;
			}
			byte[] contents = AltFile.readFileBytes(path);
			lm.addFileSetFile(filePath, kind, contents, attributesL);
		} else if (source == EFileSource.TEXT) {
			String contents = contentsOrPath;   
			// String.getBytes() encodes the text with the platform default charset.
			lm.addFileSetFile(filePath, kind, contents.getBytes(), attributesL);
		} else if (source == EFileSource.TEMP) {
			String tempFileName = contentsOrPath;
			// For TEMP the last argument is a temporary file name, and the instance's result is returned
			// to the script.
			result = lm.addFileSetTempFile(filePath, tempFileName);
		}
			return result;
	}

	@TclCommand(name = "get_fileset_properties",
							commandType = CommandType.LIST,
							object = "fileset",
							element = "fileset$property")
	@TclContext(contextsExcept = true,
							minVersion = EPackageVersion.ACDS_9_1)
	// List the fileset properties.
	public EFilesetProperty[] getFilesetProperties() {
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
																	 Object value) {
		if(!requireContext("set_fileset_property"))
			return null;

		Object result = null;
		// The fileset is always looked up on the class, even in the ELABORATE and GENERATE2 contexts.
		LmcFileSet fs = lmc.getFileSet(fileset);
		if(fs == null) {
			errorF(Msgs.NO_FILESET, fileset);
		} else {
			// Only TOP_LEVEL is handled: its value is stored as a string in fixedName and returned. A
			// missing fileset reports an error and returns null.
			if(p == EFilesetProperty.TOP_LEVEL) {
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
	public Object getFilesetProperty(String fileset, EFilesetProperty p) {
		if(!requireContext("get_fileset_property"))
			return null;

		Object result = null;
		LmcFileSet fs = lmc.getFileSet(fileset);
		if(fs == null) {
			errorF(Msgs.NO_FILESET, fileset);
		} else {
			// Reads back the fixedName that set_fileset_property stored, or null if it was never set.
			if(p == EFilesetProperty.TOP_LEVEL) {
				result = fs.fixedName;
			}
		}
		return result;
	}
}

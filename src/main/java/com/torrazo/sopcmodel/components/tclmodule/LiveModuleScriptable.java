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

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.sopcmodel.extensions.IParameterDescriptorExtExposure;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
			String stripThis = "_PREVIEW";
			String n = name();
			if (n.startsWith(stripThis)) {
				n = n.substring(stripThis.length());
				EModuleProperty result = (EModuleProperty) Utilities.valueOf(EModuleProperty.class, n);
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
}

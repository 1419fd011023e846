package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionKit;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassGetChildDependencies;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.minieval2.MiniEvalExpression;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.parser.MiniEvalParseException;
import com.torrazo.minieval2.visitors.ContainsOps;
import com.torrazo.minieval2.visitors.ContainsVariables;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.MissingConnectionPoint;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.extensions.IEditableElementClass;
import com.torrazo.sopcmodel.extensions.IElementClassExtInstantiateInSystem;
import com.torrazo.sopcmodel.extensions.IExternalModuleEditor;
import com.torrazo.sopcmodel.extensions.IGetIcon;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.FileImageCreator;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.StringResource;
import com.torrazo.utilities.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The class registers itself in the constructor as its own IElementClassExtInstantiateInSystem and
 * IModuleClassSuperset extension, and getExtension decides at call time whether it also offers
 * IEditableElementClass.
 */
public class LiveModuleClass extends BeanElementClass<LiveModule> implements
		IElementClass<LiveModule>, IElementClassDocumentationInfo,
		PropertyChangeListener, IGetIcon, IModuleClassSuperset,
		IModuleClassGetChildDependencies,
		LiveModuleUtils.IFileInfoListThingie,
		IElementClassExtInstantiateInSystem {
	/**
	 * Each constant except ACTION names a script procedure stored in the callbacks map;
	 * callbackToContext gives the script context each one runs in. ACTION names are not stored but
	 * built from the arguments passed to getCallback.
	 */
	public enum ECallback
	{
		EDITOR, VALIDATION, ELABORATION, GENERATION, GENERATE_VERILOG_SIMULATION,
		GENERATE_VHDL_SIMULATION, SIMGEN_FIXUP, COMPOSE, ACTION
	}
	
	/**
	 * The mode that this has been configured for.
	 */
	enum EMode
	{
		/**
		 * getMode falls back to EXPORT when the class is not composed, has no generation callbacks
		 * or synthesis file set, and has no top-level HDL module.
		 */
		EXPORT, 
		/**
		 * Pure static files, where a top level module must be specified.
		 */
		STATIC, 
		/**
		 * Files are produced by generation callbacks or file sets.
		 */
		GENERATED, 
		/**
		 * It is a composed module.
		 */
		COMPOSED
	}
	
	/**
	 * The declaration order matters: version gates use compareTo, so ACDS_9_1 and later compare as
	 * greater than or equal to ACDS_9_1, and newest() picks the last constant, so new versions
	 * must be appended at the end.
	 */
	public enum EPackageVersion
	{
		UNSET, ACDS_9_0, ACDS_9_1, ACDS_10_0, ACDS_10_1;

		public static EPackageVersion newest() {
			EPackageVersion[] vals = EPackageVersion.values();
			return vals[vals.length-1];
		}
		
		public static String newestString()
		{
			// Same text as toString of the newest constant; with ACDS_10_1 last, "ACDS_" is
			// dropped and the underscore turned to a dot, giving "10.1".
			return newest().toString().replaceAll("ACDS_", "").replace('_', '.');
		}
		
		@Override
		public String toString()
		{
			return name().replaceAll("ACDS_", "").replace('_', '.');
		}
	}
	
	/**
	 * Something like 9.0 or 9.1.
	 */
	private EPackageVersion sopcPackageVersion = EPackageVersion.UNSET;
	
	/**
	 * Created on first use by getHdlAnalyser and reused afterwards; only its cache file is reset
	 * on each call.
	 */
	private HdlAnalyzer analyser;
	/**
	 * The list of parameters ({@link ParameterDescriptor}).
	 */
	private List<ParameterDescriptor<?>> parameters;
	/**
	 * The list order is the display order; entries are found by name, and addDisplayItem keeps at
	 * most one entry per exact name.
	 */
	private List<DisplayItemInfo> displayItems;
	/**
	 * A mapping from parameters to the set of properties that the TCL has already set.
	 */
	private Map<ParameterDescriptor<?>, Set<LiveModuleScriptable.EParameterProperty>> parameterPropertiesSet;
	
	/**
	 * Weak references so that this class does not keep instances alive; tellInstances drops
	 * references whose instance has been collected.
	 */
	private List<WeakReference<LiveModule>> instances;
	
	// Interfaces and ports
	private LiveModulePointsAndPorts pap;
	
	/**
	 * List of {@link FileInfo}
	 */
	private List<FileInfo> files;
	private String iconPath;
	/**
	 * List of files added to this module by Scripts. List of {@link String}
	 */
	private List<String> libraries;
	private Ensemble composedEnsemble;
	private String topLevelHdlFile;
	private String topLevelHdlModule;
	/**
	 * Whether the top level HDL module came from a legacy setting, which is dropped
	 * outside static mode.
	 */
	private boolean topLevelHdlModuleLegacy;
	
	/**
	 * A callback counts as present only when its entry is non-blank (hasCallback), so putting null
	 * or an empty string removes it in effect.
	 */
	private Map<ECallback,String> callbacks = new EnumMap<ECallback,String>(ECallback.class);
	private String datasheetUrl;
	private List<IElementClassDocumentationInfo.IDocumentUrl> documentationLinks;
	/**
	 * Set to true in the constructor; when false it becomes bit 0 of modeFlags in
	 * finishGlobalSection and rules out static mode there.
	 */
	private boolean instantiateInSystemModule;
	private boolean internalComponent;
	private boolean editable;
	private boolean ddr91ExceptionMode;
	private boolean opaqueAddressMap;
	private String helperJarName;
	private LiveModuleHelper helper;
	
	/*
	 * Quartus map options.
	 */
	private boolean cacheQuartusMap = false;
	/**
	 * TRUE forces HDL analysis in getModuleDescription; setSopcPackageVersion switches it to AUTO
	 * for 9.1 and later, where runQuartusMap(false) then skips the automatic run.
	 */
	private TrueFalseAuto useQuartusMap = TrueFalseAuto.TRUE;
	private boolean variationMode = false;
	
	/*
	 * Avoid redundant Quartus map runs.
	 */
	private boolean moduleDescriptionAttempted;
	/**
	 * Cached result of the last analysis; moduleDescriptionAttempted stops getModuleDescription
	 * from repeating it. Changing the top-level file or module clears both, while setFiles clears
	 * only the flag, so the old description is returned until a new analysis succeeds.
	 */
	private ModuleDescription moduleDescription;

	public enum EPreviewTransformName { _NONE, PREVIEW_AVALON_MM_TRANSFORM }
	/**
	 * Stored as null for "no transform"; setTransform maps _NONE to null.
	 */
	private EPreviewTransformName transform;

	/*
	 * When set, no automatic Quartus map runs are made.
	 */
	private boolean disableAutomaticQuartusMap = false;
	/**
	 * Interested parties may be listeners.
	 */
	private List<PropertyChangeListener> listeners;

	enum PermMsgKind { GLOBAL_TCL, QUARTUS_MAP, HELPER, FINISH_GLOBAL }
	/**
	 * One message list per source; each setPermanentMessages call replaces the list for its kind,
	 * and an empty list removes the kind.
	 */
	private Map<PermMsgKind, List<IMessage>> permMessages = new EnumMap<PermMsgKind, List<IMessage>>(PermMsgKind.class);

	/**
	 * Stand-in module owning the connection points of this class, so they are
	 * unrelated to any LiveModule instance.
	 */
	private StubModule stubModule;
	
	private boolean simulationModelInVerilog;
	private boolean simulationModelInVhdl;
	private boolean simulationModelHasTulips;
	private boolean simulationModelIsObfuscated;
	private List<LmcFileSet> fileSets;
	/**
	 * Null until finishGlobalSection runs; then an unmodifiable set of every leaf name and usage
	 * pair found in the static files.
	 */
	private Set<LeafFile> leafFiles;

	/**
	 * Field initializers such as changeEvents and callbacks have already run here, but listeners
	 * and instances must be created before setVersion, setName and setDisplayName, because each of
	 * those fires a change that iterates the listeners and then the instances.
	 */
	private LiveModuleClass(ILibrarian librarian) {
		super(LiveModule.class, librarian);
		parameters = new ArrayList<ParameterDescriptor<?>>();
		parameterPropertiesSet = new HashMap<ParameterDescriptor<?>, Set<LiveModuleScriptable.EParameterProperty>>();
		displayItems = new ArrayList<DisplayItemInfo>();
		instances = new ArrayList<WeakReference<LiveModule>>();
		// The internal module must exist before pap, which takes it as the owner of the connection
		// points.
		stubModule = new StubModule();
		pap = new LiveModulePointsAndPorts(stubModule, this);
		instantiateInSystemModule = true;
		opaqueAddressMap = true;
		addExtension(this, IElementClassExtInstantiateInSystem.class);
		files = new ArrayList<FileInfo>();
		documentationLinks = new ArrayList<IElementClassDocumentationInfo.IDocumentUrl>();
		listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
		addExtension(this, IModuleClassSuperset.class);
		setVersion(Version.create("1.0"));
		setName(null);
		setDisplayName(null);
		
		/*
		 * The stub module forwards this class's change events to its own listeners.
		 */
		addChangeListener(stubModule);
	}
	
	/**
	 * Null-safe copy: a null list yields a new empty list, so getLibraries never returns null even
	 * before setLibraries is called.
	 */
	private static List<String> newList (List<String> oldList)
	{
		List<String> result = new ArrayList<String>();
		if (oldList != null)
		{
			result.addAll(oldList);
		}
		return result;
	}

	/**
	 * From 9.1 on, callbacks stop on error and HDL analysis becomes AUTO; older versions keep
	 * analysis forced on. The hooks may not be set yet, so setICallbackHooks applies the same
	 * stop-on-error rule when they arrive.
	 */
	public void setSopcPackageVersion(EPackageVersion packageVersion) {
		sopcPackageVersion = packageVersion;
		final boolean version91orLater = sopcPackageVersion.compareTo(EPackageVersion.ACDS_9_1) >= 0;
		
		if (iCallbackHooks != null) {
			iCallbackHooks.setStopOnError(version91orLater);
		}
		setUseQuartusMap(version91orLater ? TrueFalseAuto.AUTO : TrueFalseAuto.TRUE);
	}

	@Override
	public void setDisplayName(String displayName) {
		super.setDisplayName(displayName);
		fireChange(Change.displayName);
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		fireChange(Change.name);
	}
	
	@Override
	public void setVersion(Version version) {
		super.setVersion(version);
		fireChange(Change.version);
	}
	
	@Override
	public void setDescription(String description) {
		super.setDescription(description);
		fireChange(Change.description);
	}
	
	@Override
	public void setAuthorship(String authorship) {
		super.setAuthorship(authorship);
		fireChange(Change.author);
	}
	
	@Override
	public void addCategory(String category) {
		super.addCategory(category);
		fireChange(Change.categories);
	}
	
	@Override
	public void setCategories(List<String> categories) {
		super.setCategories(categories);
		fireChange(Change.categories);
	}
	
	EPackageVersion getSopcPackageVersion() {
		return sopcPackageVersion;
	}
	
	/**
	 * Please use {@link #getFiles()} and {@link FileInfo#isUsedInSynthesis()}.
	 * @deprecated
	 */	
	@Deprecated
	public List<String> getSynthesisFiles() {
		// Built from the list that includes the top-level file, so the top-level HDL file always
		// appears here when it is set, even when it is not in the file list.
		List<String> list = new ArrayList<String>();
		List<FileInfo> fileList = getFilesIncludingTopLevelFile();
		for (FileInfo info : fileList)
		{
			if (info.isUsedInSynthesis())
			{
				list.add(info.getPath());
			}
		}
		return list;
	}
	
	/**
	 * Please use {@link #getFiles()} and {@link FileInfo#isUsedInSimulation()}.
	 * @deprecated
	 */
	@Deprecated
	public List<String> getSimulationFiles() {
		// Uses the same list as getSynthesisFiles; the added top-level entry is synthesis-only
		// unless the stored entry for that path already has simulation usage.
		List<String> list = new ArrayList<String>();
		List<FileInfo> fileList = getFilesIncludingTopLevelFile();
		for (FileInfo info : fileList)
		{
			if (info.isUsedInSimulation())
			{
				list.add(info.getPath());
			}
		}
		return list;
	}
	
	/**
	 * 
	 * @return A copy of the files associated with this object, with the top level file included.
	 */
	public List<FileInfo> getFilesIncludingTopLevelFile()
	{
		return getFiles(true);
	}
	
	/**
	 * @return A copy of the files associated with this object.
	 */
	public List<FileInfo> getFiles()
	{
		return getFiles(false);
	}
	
	/**
	 * 
	 * @param addTopLevelAtEndIfMissing
	 * @return A copy of the files associated with this object.
	 */
	public List<FileInfo> getFiles(boolean addTopLevelAtEndIfMissing)
	{
		// setFiles(null) leaves files null; it is recreated empty here so callers always receive a
		// list.
		if (files == null)
		{
			files = new ArrayList<FileInfo>();
		}
		// A new list, but the FileInfo objects in it are the stored ones, so changing their usages
		// changes this class's files.
		ArrayList<FileInfo> result = new ArrayList<FileInfo>(files);

		if (addTopLevelAtEndIfMissing)
		{
			// Ensure the top level file is in the list and used for synthesis.
			String tlf = getTopLevelHdlFile();
			if (AltString.isNotBlank(tlf))
			{
				// The top-level file keeps its position when already listed; otherwise it is
				// appended. For example, with files [a.v, top.v{SIMULATION}] and top-level top.v,
				// the result is [a.v, top.v{SIMULATION, SYNTHESIS}].
				FileInfo fi = LiveModuleUtils.findFile(result, tlf);
				
				int index;
				if (fi == null)
				{
					fi = new FileInfo(tlf, false, false);
					index = result.size();
				}
				else
				{
					index = result.indexOf(fi);
					result.remove(index);
					// The stored entry is replaced by a copy before its usage is changed, so
					// adding synthesis usage here never alters the class's own file list.
					fi = new FileInfo(fi);
				}
				fi.setUsage(FileInfo.EFileUsage.SYNTHESIS, true);
				result.add(index, fi);
			}
		}
		return result;
	}
	
	@Override
	public void setFiles(List<FileInfo> files) {
		if (files == null)
		{
			this.files = null;
		}
		else
		{
			this.files = new ArrayList<FileInfo>(files);
		}
		moduleDescriptionAttempted = false;
		fireChange(Change.files);
	}
	
	/**
	 * @return A copy of the libraries associated with this object.
	 */
	public List<String> getLibraries()
	{
		return newList(libraries);
	}
	
	public static LiveModuleClass create()
	{
		return create((ILibrarian)null);
	}
	
	/**
	 * The librarian may be null here; only the ensemble-based factory requires one.
	 */
	public static LiveModuleClass create(ILibrarian librarian)
	{
		return new LiveModuleClass(librarian);
	}
	public static LiveModuleClass create(String name)
	{
		return create(null, name);
	}

	/**
	 * Builds a composed class from an ensemble: for each border point the global script context
	 * adds an interface with the outside point's name, type and direction, and sets its EXPORT_OF
	 * property to the inside point's full name. A null librarian throws before anything is
	 * created.
	 */
	public static LiveModuleClass create(Ensemble ensemble, ILibrarian librarian) {
		if (librarian == null) {
			throw new NullPointerException("Must provide a librarian");
		}
		
		LiveModuleClass lmc = create(librarian);
		lmc.setName(ensemble.getName());
		lmc.setSopcPackageVersion(EPackageVersion.newest());
		// Setting the ensemble switches getMode to COMPOSED, which reapplies parameter defaults
		// before any interfaces are added.
		lmc.setComposedEnsemble(ensemble);

		// Pre-create the global TCL for the mapping...
		LiveModuleScriptable lms = LiveModuleScriptable.create(LiveModuleScriptable.EContext.GLOBAL, lmc, null);
		Map<IConnectionPoint, IConnectionPoint> borderMap = ensemble.getBorderConnectionPointMap();
		for (Map.Entry<IConnectionPoint, IConnectionPoint> entry : borderMap.entrySet()) {
			IConnectionPoint internalPoint = entry.getKey();
			IConnectionPoint externalPoint = entry.getValue();
			String name = externalPoint.getName();
			String direction = externalPoint.isStart() ? "start" : "end";
			String type = externalPoint.getType();
			// Add connection point.
			lms.addConnectionPoint(name, type, direction);
			// Set export parameter on connection point.
			String internalName = ElementUtils.getConnectionPointFullName(internalPoint);
			String exportOfS = LiveModuleScriptable.EConnectionPointProperty.EXPORT_OF.name();
			lms.setConnectionPointParameter(name, exportOfS, internalName);
		}
		
		return lmc;
	}
	
	/**
	 * @param librarian
	 * @param name
	 * @return A new element class with the requested name.
	 */
	public static LiveModuleClass create(ILibrarian librarian, String name)
	{
		LiveModuleClass result = create(librarian);
		result.setName(name);
		return result;
	}
	
	public void addParameter(ParameterDescriptor<?> pd)
	{
		if (pd == null)
		{
			return;
		}
		addParameter(pd, false, null);
	}
	
	/**
	 * When auto is false the parameter also gets a display item at its name, keeping an existing
	 * item's place and group. noDefaults lists properties the caller has already decided, so the
	 * mode-based defaults below leave them alone.
	 */
	public void addParameter(ParameterDescriptor<?> pd, boolean auto,
			LiveModuleScriptable.EParameterProperty[] noDefaults)
	{
		parameters.add(pd);
		EnumSet<LiveModuleScriptable.EParameterProperty> alreadySet = EnumSet.noneOf(LiveModuleScriptable.EParameterProperty.class);
		if (noDefaults != null)
		{
			alreadySet.addAll(Arrays.asList(noDefaults));
		}
		// Must come before setDefaultParameterProperties, which reads this set and would fail on a
		// parameter without an entry.
		parameterPropertiesSet.put(pd, alreadySet);
		if (!auto)
		{
			addDisplayParam(null, pd.getName(), pd, true);
		}
		// May start the HDL analysis when the class is in static mode and none has been tried yet.
		setDefaultParameterProperties(pd, getModuleDescription());
		fireChange(Change.parameters);
	}
	
	/**
	 * Records that the script set a property explicitly, so mode changes no longer overwrite it.
	 * The parameter must have been added through addParameter first; otherwise there is no set to
	 * update.
	 */
	void markParameterPropertySet(ParameterDescriptor<?> pd, LiveModuleScriptable.EParameterProperty property)
	{
		Set<LiveModuleScriptable.EParameterProperty> set = parameterPropertiesSet.get(pd);
		set.add(property);
	}
	
	public LiveModulePointsAndPorts getPointsAndPorts()
	{
		return pap;
	}

	/**
	 * Call after a change that may alter the mode, passing the mode from before the change.
	 * @param oldMode
	 */
	private void checkForModeChange(EMode oldMode)
	{
		// Callers capture getMode() before their mutation and pass it here; when the mode is
		// unchanged nothing is reapplied and no event fires.
		final EMode currentMode = getMode();
		if (oldMode == currentMode)
		{
			return;
		}

		// Reapply the mode-dependent parameter defaults.
		ModuleDescription md = getModuleDescription();
		for (ParameterDescriptor<?> pd : parameters)
		{
			setDefaultParameterProperties(pd, md);
		}
		fireChange(Change.parameters);
	}
	
	/**
	 * Defaults depend on the mode: a parameter exists on the child HDL only if the module
	 * description declares it; it affects elaboration unless the class is composed without a
	 * COMPOSE callback; and it affects generated files only in GENERATED mode or in COMPOSED mode
	 * with a COMPOSE callback. Properties in the parameter's already-set list are skipped.
	 */
	private void setDefaultParameterProperties(ParameterDescriptor<?> pd, ModuleDescription md)
	{
		Set<LiveModuleScriptable.EParameterProperty> set = parameterPropertiesSet.get(pd);
		final EMode mode = getMode();
		final boolean composedWithNoCallback = mode == EMode.COMPOSED && !hasCallback(ECallback.COMPOSE);
		
		if (!set.contains(LiveModuleScriptable.EParameterProperty.HDL_PARAMETER))
		{
			setDefaultExistsOnChildHdl(md, pd);
		}
		if (!set.contains(LiveModuleScriptable.EParameterProperty.AFFECTS_ELABORATION))
		{
			boolean affectsElab = !composedWithNoCallback; 
			LiveModuleUtils.ParameterExtras pe = LiveModuleUtils.getParameterExtras(pd);
			pe.setAffectsElaboration(affectsElab);
		}
		if (!set.contains(LiveModuleScriptable.EParameterProperty.AFFECTS_GENERATION))
		{
			boolean affectsGen = mode != EMode.EXPORT && mode != EMode.STATIC &&
				!composedWithNoCallback;
			pd.setAffectsGeneratedFiles(affectsGen);
		}
	}
	
	private void setDefaultExistsOnChildHdl(ModuleDescription md,
			ParameterDescriptor<?> pd)
	{
		boolean existsOnChild = false;
		// Without a module description (any mode but static, or no analysis yet) every parameter
		// is marked as not existing on the child HDL.
		if (md != null)
		{
			String pdName = pd.getName();
			final ParameterDescriptor<?> mdParam = md.getParameter(pdName);
			if (mdParam != null)
			{
				existsOnChild = true;
				// Adopts the description's spelling of the name; renameParameter returns at once
				// when both names are equal.
				renameParameter(pdName, mdParam.getName());
			}
		}
		pd.setExistsOnChildHdl(existsOnChild);
	}
	
	@Deprecated
	public ParameterDescriptor<?> addParameter(String parameterName,
											String parameterType,
											String parameterDefault,
											String parameterDescription)
	{
		// The type name is turned into an EParameterType; if it matches none, setParameterType
		// receives null and leaves the descriptor's type unset.
		return addParameter(parameterName,
				Utilities.valueOf(LiveModuleScriptable.EParameterType.class, parameterType),
				parameterDefault, parameterDescription);
	}
	
	public ParameterDescriptor<?> addParameter(String parameterName,
			LiveModuleScriptable.EParameterType parameterType,
				String parameterDefault,
				String parameterDescription)
	{
		ParameterDescriptor<?> pd = createParameterDescriptor(parameterName,
				parameterType, parameterDefault, parameterDescription);
		LiveModuleUtils.getParameterExtras(pd);
		addParameter(pd);
		return pd;
	}
	
	/**
	 * Removes every parameter whose name matches exactly, together with its display item (matched
	 * ignoring case); no event fires when nothing matched.
	 */
	public void removeParameter(String name)
	{
		if (name == null)
		{
			return;
		}

		List<ParameterDescriptor<?>> goners = new ArrayList<ParameterDescriptor<?>>();
		for (ParameterDescriptor<?> pd : parameters)
		{
			if (name.equals(pd.getName()))
			{
				goners.add(pd);
			}
		}
		if (!goners.isEmpty())
		{
			parameters.removeAll(goners);
			for (ParameterDescriptor<?> pd : goners)
			{
				DisplayItemInfo item = findDisplayItem(pd.getName());
				if (item != null)
				{
					displayItems.remove(item);
				}
			}
			fireChange(Change.parameters);
		}
	}

	/**
	 * Moves the parameter's display item into the group: with keepPlace false, addDisplayItem
	 * removes the old entry and appends the new one at the end of the list.
	 */
	public void setParameterGroup(String parameterName, String groupDisplayName)
	{
		ParameterDescriptor<?> pd = getParameterDescriptor(parameterName);
		if (pd == null)
		{
			return;
		}
		addDisplayParam(groupDisplayName, parameterName, pd, false);
	}

	public void setParameterDescription(String name, String desc)
	{
		ParameterDescriptor<?> pd = getParameterDescriptor(name);
		if (pd != null) {
			pd.setDescription(desc);
		}
	}

	/**
	 * The display item is renamed too so it keeps pointing at the parameter; a missing parameter
	 * or an equal or null name makes this a no-op with no event.
	 */
	public void renameParameter(String oldName, String newName) {
		if ((oldName == null) || (newName == null) || oldName.equals(newName)) {
			return;
		}
		ParameterDescriptor<?> pd = getParameterDescriptor(oldName);
		if (pd != null)
		{
			pd.setName(newName);
			DisplayItemInfo item = findDisplayItem(oldName);
			if (item != null)
			{
				item.setName(pd.getName());
			}
			fireChange(Change.parameters);
		}
	}

	/**
	 * 
	 * @return A new list of all the parameter names where the {@link ParameterDescriptor#getVhdlType()
	 * type} is <tt>SLV</tt> but the width was omitted. 
	 */
	Collection<String> getSlvParametersWithoutWidth()
	{
		// For example, a std_logic_vector parameter DATA with a blank width expression is listed,
		// while one with width "8" and any integer parameter are not.
		List<String> result = new ArrayList<String>();
		for (ParameterDescriptor<?> param : parameters)
		{
			IParameterHDLType.VHDLGenericType vhdlType = param.getVhdlType();
			if (vhdlType != IParameterHDLType.VHDLGenericType.STD_LOGIC_VECTOR )
			{
				continue;
			}

			String width = param.getParameterHDLWidthExpr();
			if (AltString.isNotBlank(width))
			{
				continue;
			}
			result.add(param.getName());
		}
		return result;
	}
		
	/**
	 * This method should be called after the global section has been processed.
	 * It checks the configuration and adds the automatic parameters.
	 */
	public void finishGlobalSection()
	{
		MessageLogger logger = MessageLogger.create();

		// Static mode is still possible only when the module goes into the system module and no
		// generation callback or synthesis file set exists; the top-level module is not checked
		// yet because it may be filled in below.
		final boolean maybeStaticMode = instantiateInSystemModule && !hasGenerationCallbacks();
		
		// Must run before the automatic top-level lookup and the mode flags, so a legacy module
		// name does not count toward static mode in a generated or composed class.
		if (!maybeStaticMode && topLevelHdlModuleLegacy)
		{
			/*
			 * A legacy top level module only applies in static mode;
			 * ignore it otherwise.
			 */
			topLevelHdlModule = null;
		}
		// For example, a top-level file declaring exactly one module "fifo" sets "fifo" as the
		// top-level module with a warning; a file with two modules, or an analysis that yields
		// nothing, gives an error naming the file.
		if (maybeStaticMode && AltString.isBlank(topLevelHdlModule) && AltString.isNotBlank(topLevelHdlFile))
		{
			/*
			 * Without a top level module, the top level file must contain
			 * exactly one module, which is then used.
			 */
			List<ModuleDescription> descriptions = analyseFile(null);
			if (descriptions != null && descriptions.size() == 1)
			{
				String moduleName = descriptions.iterator().next().getModuleName();
				setTopLevelHdlModule(moduleName);
				MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
					Msgs.AUTO_TOPLEVEL_MODULE, moduleName);
			}
			else
			{
				MessageUtils.errorF(logger , this, EMessageID.ValidationRelated,
					Msgs.NO_TOPLEVEL_MODULE, topLevelHdlFile);
			}
		}
		// We want this alive here and now to get qmap results for hover
		// texts in the module list.
		getModuleDescription();
		// One bit per mode source: bit 0 not instantiated in the system module, bit 1 top-level
		// module set, bit 2 generation, bit 3 composed. For example, a class with both a top-level
		// module and a GENERATION callback gives 2|4 = 6 and only a warning.
		final int modeFlags =
			(instantiateInSystemModule ? 0 : 1) |
			(AltString.isNotBlank(topLevelHdlModule) ? 2 : 0) |
			(hasGenerationCallbacks() ? 4 : 0) |
			((hasCallback(ECallback.COMPOSE) || composedEnsemble != null) ? 8 : 0);
		// 3 means not instantiated in the system module yet also static (bits 0 and 1).
		if (modeFlags == 3)
		{
			MessageUtils.errorF(logger , this, EMessageID.ValidationRelated,
				Msgs.MODE_MULTI_IISF_STATIC);
		}
		else if (modeFlags == 5)
		{
			// 5 means not instantiated in the system module yet generated (bits 0 and 2).
			MessageUtils.errorF(logger , this, EMessageID.ValidationRelated,
				Msgs.MODE_MULTI_IISF_GENERATION);
		}
		else if (modeFlags == 6)
		{
			// 6 (static plus generation) is the only mixed combination that is just a warning;
			// getMode then picks GENERATED.
			MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
				Msgs.MODE_MULTI_STATIC_GENERATION);
		}
		else if (Integer.bitCount(modeFlags) > 1)
		{
			// Any other value with two or more bits set, such as 9 or 14, gets the generic
			// mixed-mode error.
			MessageUtils.errorF(logger , this, EMessageID.ValidationRelated,
				Msgs.MODE_MULTI);
		}
		
		if (AltString.isNotBlank(topLevelHdlModule) && AltString.isBlank(topLevelHdlFile))
		{
			MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
				Msgs.MISSING_TOP_LEVEL_HDL_FILE);
		}
		
		// For example, a class with only a VHDL simulation callback counts as generated but has no
		// synthesis callback, hence the warning.
		if (hasGenerationCallbacks() && !hasCallback(ECallback.GENERATION))
		{
			MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
				Msgs.MISSING_GENERATE_SYNTHESIS);
		}
		
		// Exactly 8 means composed and nothing else, so a composed class that also sets other bits
		// does not get this warning.
		if (modeFlags == 8 && hasCallback(ECallback.ELABORATION))
		{
			MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
				Msgs.ELABORATE_IGNORED_IN_COMPOSE_MODE);
		}
		
		// Confirm all the files.
		List<FileInfo> staticFiles = getFiles(false);
		// Paths are tested as they stand, without resolving them against the script file as
		// validate does.
		for(FileInfo info : staticFiles)
		{
			if (!AltFile.isExistingFile(info.getPath()))
			{
				MessageUtils.warningF(logger , this, EMessageID.ValidationRelated,
					Msgs.FILE_NOT_FOUND, info.getPath());
			}
		}
		
		// Check for duplicate leaf files in different paths.
		Set<LeafFile> leafFilesAdded = new HashSet<LiveModuleClass.LeafFile>();
		// Detects the same leaf name used twice for the same usage: rtl/a/fifo.v and rtl/b/fifo.v,
		// both used for synthesis, each produce fifo.v/SYNTHESIS, so the second one is reported.
		for(FileInfo info : staticFiles) {
			Collection<LeafFile> leaves = info.getLeafFiles();
			for (LeafFile leaf : leaves) {
				if (leafFilesAdded.contains(leaf)) {
					MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, Msgs.DUPLICATE_LEAF_FILE_GLOBAL, leaf.toString()); 
				}
				leafFilesAdded.add(leaf);
			}
		}
		// The unmodifiable set is published once the whole list has been checked; getLeafFiles
		// returns it.
		leafFiles = Collections.unmodifiableSet(leafFilesAdded);
		
		final EMode mode = getMode();
		
		/*
		 * Add the automatic system info parameters for clock inputs and tristate conduits.
		 */
		boolean needConduitInfo = false;
		// getConnectionPoints refreshes port widths and directions from the HDL before the loop.
		for (IConnectionPoint cp : getConnectionPoints())
		{
			String type = cp.getType();
			// Only clock sinks (isStart false) get a clock-rate parameter; in composed mode they
			// also get clock and reset domain parameters, so a sink "clk" yields
			// AUTO_CLK_CLOCK_RATE plus AUTO_CLK_CLOCK_DOMAIN and AUTO_CLK_RESET_DOMAIN.
			if ("clock".equals(type) && !cp.isStart())
			{
				addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType.CLOCK_RATE, Long.class,
					cp.getName());
				if (mode == EMode.COMPOSED)
				{
					addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType.CLOCK_DOMAIN, Integer.class,
						cp.getName());
					addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType.RESET_DOMAIN, Integer.class,
						cp.getName());
				}
			}
			else if ("tristate_conduit".equals(type))
			{
				needConduitInfo = true;
			}
		}
		// One masters parameter covers all tristate conduits, so it takes "*" instead of an
		// interface name.
		if (needConduitInfo && mode == EMode.COMPOSED)
		{
			addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType.TRISTATECONDUIT_MASTERS, String.class,
				"*");
		}
		// Device family is added for packages up to 9.0 (including UNSET, which orders first) and
		// for composed classes that are not in variation mode.
		if (sopcPackageVersion.compareTo(EPackageVersion.ACDS_9_0) <= 0 ||
			needAutomaticSystemInfoParamForComposedMode(IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY))
		{
			addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY, String.class);
		}
		
		// Runs over every parameter, so explicitly declared system-info parameters are also made
		// non-derived, not only the automatic ones.
		for (ParameterDescriptor<?> param : parameters)
		{
			if (param.getSystemInfoType() != null)
			{
				param.setDerived(false);
			}
		}
		// Stored under FINISH_GLOBAL, replacing any messages from an earlier call, and left out of
		// the store when nothing was logged.
		setPermanentMessages(PermMsgKind.FINISH_GLOBAL, logger);
		if (composedEnsemble != null) {
			composedEnsemble.validate(null);
		}
	}

	/**
	 * Null before finishGlobalSection has run.
	 */
	public Set<LeafFile> getLeafFiles() {
		return leafFiles;
	}

	/**
	 * The file (without any path) and its usage.
	 */
	public static class LeafFile {
		private final String leafName;
		private final FileInfo.EFileUsage usage;
		
		/**
		 * Both parts are required; a null leaf name or usage throws at construction, so equals and
		 * hashCode never see nulls.
		 */
		public LeafFile(String leafName, FileInfo.EFileUsage usage) {
			if (leafName == null || usage == null) {
				throw new NullPointerException();
			}
			
			this.leafName = leafName;
			this.usage = usage;
		}

		public String getLeafName() {
			return leafName;
		}

		public FileInfo.EFileUsage getUsage() {
			return usage;
		}

		/**
		 * Combines the leaf name and usage, so the same name under SYNTHESIS and SIMULATION gives
		 * two distinct keys.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = leafName.hashCode();
			result = prime * result + usage.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LeafFile other = (LeafFile) obj;
			if (!leafName.equals(other.leafName)) {
				return false;
			}
			if (!usage.equals(other.usage)) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			// For example "fifo.v/SYNTHESIS", the text shown in the duplicate leaf-file error.
			return String.format("%s/%s", leafName, usage);
		}
	}
	
	/**
	 * 
	 * @return Whether we should add that automatic parameter, which would be changeable based on
	 * parent state.
	 */
	private boolean  needAutomaticSystemInfoParamForComposedMode(IParameterRequestSystemInfo.ESystemInfoType siType)
	{
		// True only in composed mode outside variation mode; the system-info type is not used in
		// the decision.
		return getMode() == EMode.COMPOSED && !isVariationMode();
	}

	private void addAutomaticSystemInfoParameter(IParameterRequestSystemInfo.ESystemInfoType siType,
			Class<?> javaType,
			String... args) {
		// Find a parameter that matches.
		Set<String> paramNames = new HashSet<String>();
		// Every name is collected in upper case, since the generated name below is upper case and
		// must not clash with an existing parameter in any case.
		for (ParameterDescriptor<?> param : parameters)
		{
			paramNames.add(param.getName().toUpperCase());
			
			if (param.getSystemInfoType() != siType)
			{
				continue;
			}
			Class<?> type = param.getType();
			if (((type != int.class && type != Integer.class) || javaType == Integer.class) &&
				type != long.class && type != Long.class && type != BigInteger.class && type != javaType)
			{
				continue;
			}
			
			// A match also needs the same argument list in order, so a clock-rate parameter for
			// "clk" does not count for interface "clk2".
			List<String> siArgs = param.getSystemInfoArgs();
			if (siArgs == null || siArgs.size() != args.length)
			{
				continue;
			}
			boolean match = true;
			for (int i = 0; i < args.length; i++)
			{
				if (!siArgs.get(i).equals(args[i]))
				{
					match =false;
				}
			}
			// An existing matching parameter means nothing is added, so repeated calls to
			// finishGlobalSection do not duplicate automatic parameters.
			if (match)
			{
				return;
			}
		}
		
		/*
		 * Create a parameter name. We aim for something like AUTO_CLOCK_RATE
		 * but may need to add decorations to ensure uniqueness, since names must be unique.
		 */
		StringBuilder sb = new StringBuilder();
		// The name is AUTO_, then each argument upper-cased and followed by an underscore, then
		// the type name, e.g. args ["clk"] and CLOCK_RATE give AUTO_CLK_CLOCK_RATE.
		sb.append("AUTO_");
		for(String arg : args)
		{
			sb.append(arg.toUpperCase()).append('_');
		}
		sb.append(siType.name());

		// Collapses runs of underscores and asterisks into one underscore:
		// "AUTO_*_TRISTATECONDUIT_MASTERS" becomes "AUTO_TRISTATECONDUIT_MASTERS".
		String paramName = sb.toString().replaceAll("[_*]+", "_");
		// On a clash a counter is appended from 1 upward, e.g. AUTO_DEVICE_FAMILY_1, then
		// AUTO_DEVICE_FAMILY_2.
		if (paramNames.contains(paramName))
		{
			int i = 1;
			while (true)
			{
				String decName = String.format("%s_%d", paramName, i);
				if (!paramNames.contains(decName))
				{
					paramName = decName;
					break;
				}
				i++;
			}
		}
		
		sb.setLength(0);
		// The description is the type text in lower case, plus " for interface clk" when exactly
		// one argument was given.
		sb.append(siType.toString().toLowerCase());
		if (args.length == 1)
		{
			sb.append(" for interface ").append(args[0]);
		}
		String paramDesc = sb.toString();
		
		// Created as STRING only to get a named descriptor; the real Java type, range and default
		// are set right after.
		ParameterDescriptor param = createParameterDescriptor(paramName,
				LiveModuleScriptable.EParameterType.STRING, "", paramDesc);
		param.setDisplayName("Auto " + siType);
		param.setType(javaType);
		// Numeric types default to -1 with the legal range starting at -1, so an unset value stays
		// distinguishable from any real rate or domain id.
		if (javaType == Integer.class)
		{
			param.setSingleLegalRange(-1, Integer.MAX_VALUE);
			param.setDefaultValue(-1);
		}
		else if (javaType == Long.class)
		{
			param.setSingleLegalRange(-1L, Long.MAX_VALUE);
			param.setDefaultValue(-1L);
		}
		else
		{
			param.setLegalRanges(null);
			param.setDefaultValue("");
		}
		// Automatic parameters are hidden, not passed to the HDL, and marked as affecting
		// elaboration and generated files.
		param.setDerived(false);
		param.setVisible(false);
		param.setExistsOnChildHdl(false);
		param.setAffectsGeneratedFiles(true);
		param.setSystemInfoType(siType);
		@SuppressWarnings("unchecked")
		final List<String> arrayasList = args.length > 0 ? Arrays.asList(args) : Collections.EMPTY_LIST;
		param.setSystemInfoArgs(arrayasList);
		
		// Tag as auto param.
		LiveModuleUtils.ParameterExtras extras = LiveModuleUtils.getParameterExtras(param);
		extras.setAutomatic(true);
		extras.setAffectsElaboration(true);
		
		// These three properties were set explicitly above, so they are flagged as already set and
		// the mode-based defaults in addParameter must not overwrite them.
		LiveModuleScriptable.EParameterProperty[] noDefaults = { 
			LiveModuleScriptable.EParameterProperty.HDL_PARAMETER,
			LiveModuleScriptable.EParameterProperty.AFFECTS_ELABORATION,
			LiveModuleScriptable.EParameterProperty.AFFECTS_GENERATION };
			
		// auto is true, so no display item is created for the hidden parameter.
		addParameter(param, true, noDefaults);
	}

	@Override
	public LiveModule newInstance()
	{
		// Each instance is tracked through a weak reference taken under the list's lock, then told
		// about the class state once before being returned.
		LiveModule result = super.newInstance();
		WeakReference<LiveModule> w = new WeakReference<LiveModule>(result);
		synchronized (instances)
		{
			instances.add(w);
		}
		result.liveModuleClassChanged();
		return result;
	}
	
	/**
	 * Calls liveModuleClassChanged on every live instance. The list is copied under the lock and
	 * the calls made outside it, so an instance may call back into this class without blocking
	 * newInstance; collected references are removed afterwards.
	 */
	protected void tellInstances()
	{
		List<WeakReference<LiveModule>> goners = null;
		List<WeakReference<LiveModule>> list;
		synchronized (instances) {
			list = new ArrayList<WeakReference<LiveModule>>(instances);
		}
		
		for (WeakReference<LiveModule> w : list)
		{
			LiveModule m = w.get();
			if (m == null)
			{
				if (goners == null)
				{
					goners = new ArrayList<WeakReference<LiveModule>>();
				}
				goners.add(w);
			}
			else
			{
				m.liveModuleClassChanged();
			}
		}
		if (goners != null)
		{
			/*
			 * Remove the references to collected instances.
			 */
			synchronized (instances) {
				instances.removeAll(goners);
			}
		}
	}	
	@Override
	public List<IParameterStatics> getParameterStatics() {
		// A read-only view of the live list, so it shows later additions and removals.
		return Collections.unmodifiableList(parameters);
	}
	
	/**
	 * Get the list of parameter descriptors.
	 * @return a new list of parameter descriptors declared by this element class.
	 */
	public List<ParameterDescriptor> getParameterDescriptors() {
		// A new list, but the descriptors in it are the stored ones, so changing them changes this
		// class.
		return new ArrayList<ParameterDescriptor>(parameters);
	}
	
	/**
	 * Find the parameter by name.
	 * @param name  The name to search for.
	 * @return the located ParameterDescriptor or null if the name was not found.
	 */
	public ParameterDescriptor<?> getParameterDescriptor(String name) {
		if (name == null) {
			return null;
		}
		// Names match ignoring case and the first match wins, so "width" finds a parameter
		// declared as "WIDTH".
		for (ParameterDescriptor<?> pd : parameters) {
			if (pd != null && name.equalsIgnoreCase(pd.getName())) {
				return pd;
			}
		}
		return null;
	}

	public void addIcon(String parentGroup, String name, String filePath)
	{
		String displayName = name;
		// Use the same name and display name for now.
		
		FileImageCreator di = new FileImageCreator(name, displayName, filePath);
		// The file path is also kept as the item's argument list.
		addDisplayItem(parentGroup, name, LiveModuleScriptable.EDisplayItemKind.ICON, di, false, filePath);
	}

	public void addDisplayGroup(String parentGroup, String groupName, String hints)
	{
		// Groups are moved rather than kept in place; hints are set only when non-blank, as a
		// single-element array.
		DisplayItemInfo dii = addDisplayItem(parentGroup, groupName, LiveModuleScriptable.EDisplayItemKind.GROUP, null, false);
		if (AltString.aintBlank(hints))
		{
			dii.setHints(new String[] { hints });
		}
	}

	public void addDisplayText(String parentGroup, String id, String text)
	{
		addDisplayItem(parentGroup, id, LiveModuleScriptable.EDisplayItemKind.TEXT, text, false);
	}

	public void addDisplayAction(String parentGroup, String id, String actionCallback)
	{
		// The callback name is kept both in the action item and as the display item's argument.
		DisplayActionItem item = new DisplayActionItem(actionCallback);
		addDisplayItem(parentGroup, id, LiveModuleScriptable.EDisplayItemKind.ACTION, item, false, actionCallback);
	}

	public void addDisplayParam(String parentGroup, String name, ParameterDescriptor<?> pd, boolean keepPlace)
	{
		addDisplayItem(parentGroup, name, LiveModuleScriptable.EDisplayItemKind.PARAMETER, pd, keepPlace);
	}
	
	/**
	 * With keepPlace, an existing item of the same name is replaced in its position and, when no
	 * group is given, keeps its group. Without keepPlace the old item is removed and the new one
	 * goes to the end. Names here match exactly.
	 */
	private DisplayItemInfo addDisplayItem(String parentGroup, String name, LiveModuleScriptable.EDisplayItemKind kind, Object di, boolean keepPlace, String... args)
	{
		// See if we find a matching item in another group. If so, we might want to move it over, or not.
		final String id = name;
		int i = 0;
		for (; i < displayItems.size(); i++) {
			DisplayItemInfo dii = displayItems.get(i);
			if (dii.getName().equals(id)) {
				if (keepPlace)
				{
					if (parentGroup == null)
					{
						parentGroup = dii.getGroupName();
					}
				}
				else {
					displayItems.remove(i);
					// Forces the index past the list end so the new item is appended instead of
					// overwriting the slot the removal just shifted.
					i = Integer.MAX_VALUE;
				}
				break;
			}
		}
		
		DisplayItemInfo newDii = new DisplayItemInfo(id, parentGroup, kind, di, args);
		// i equals the size both when no item matched and after a removal, so only a kept-place
		// match is replaced in its slot.
		if (i < displayItems.size())
		{
			displayItems.set(i, newDii);
		}
		else {
			displayItems.add(newDii);
		}
		return newDii;
	}
	
	/**
	 * One entry of the display layout; di holds a ParameterDescriptor, FileImageCreator,
	 * DisplayActionItem, text string or null depending on kind.
	 */
	static class DisplayItemInfo
	{
		private String name;
		private final LiveModuleScriptable.EDisplayItemKind kind;
		private final String groupName;
		/**
		 * An object dependent on the kind.
		 */
		private final Object di;
		/**
		 * Unused arguments captured from the TCL.
		 */
		private final String[] args;
		private String displayName;
		private String[] hints;
		
		public DisplayItemInfo(String name, String groupName, LiveModuleScriptable.EDisplayItemKind kind, Object di, String[] args)
		{
			this.name = name;
			this.displayName = null;
			this.kind = kind;
			this.groupName = groupName;
			this.di = di;
			this.args = args;
			hints = new String[0];
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Falls back to the item name while no display name has been set.
		 */
		public String getDisplayName() {
			if (this.displayName == null) {
				return name;
			}
			return this.displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public LiveModuleScriptable.EDisplayItemKind getKind() {
			return kind;
		}

		public String getGroupName() {
			return groupName;
		}

		public Object getDisplayItem() {
			return this.di;
		}

		public String[] getArgs() {
			return args;
		}

		public String[] getHints() {
			return hints;
		}

		/**
		 * A null array is stored as an empty one, so getHints never returns null.
		 */
		public void setHints(String[] hints) {
			if (hints == null)
			{
				hints = new String[0];
			}
			this.hints = hints;
		}
	}
	
	/**
	 * Payload of ACTION display items; the callback is the script name passed to addDisplayAction.
	 */
	static class DisplayActionItem
	{
		private String description;
		private String callback;
		
		public DisplayActionItem(String callback)
		{
			this.callback = callback;
		}
		
		public String getCallback()
		{
			return callback;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
	
	/**
	 * Read-only view of the live list, in display order.
	 */
	List<DisplayItemInfo> getDisplayItems() {
		return Collections.unmodifiableList(displayItems);
	}

	public String getParameterGroup(String parameterName) {
		DisplayItemInfo dii = findDisplayItem(parameterName);
		if (dii != null) {
			return dii.getGroupName();
		}
		return null;
	}
	
	/**
	 * Case-insensitive, first match; a null name throws, since equalsIgnoreCase is called on the
	 * item's name.
	 */
	DisplayItemInfo findDisplayItem(String name)
	{
		for (DisplayItemInfo dii : displayItems) {
			if (dii.getName().equalsIgnoreCase(name)) {
				return dii;
			}
		}
		return null;
	}
	
	/**
	 * Port widths and directions are refreshed from the HDL description before every read, so this
	 * can start an analysis in static mode.
	 */
	public List<IMutableConnectionPoint> getConnectionPoints() {
		updatePortWidthsAndDirectionsFromHdl();
		return pap.getConnectionPoints();
	}

	public void addConnectionPoint(IMutableConnectionPoint point)
	{
		pap.addConnectionPoint(point);
	}

	public void removeConnectionPoint(String name)
	{
		if (name == null)
		{
			return;
		}
		// This class stops listening only when a point of that name existed; no event fires
		// otherwise.
		IConnectionPoint goner = pap.removeConnectionPoint(name);
		if (goner != null)
		{
			goner.removeChangeListener(this);
			fireChange(Change.connectionPoints);
		}
	}
	
	public String getTopLevelHdlFile()
	{
		return topLevelHdlFile;
	}

	public void setTopLevelHdlFile(String topLevelHdlFile)
	{
		String old = this.topLevelHdlFile;
		this.topLevelHdlFile = topLevelHdlFile;
		moduleDescriptionAttempted = false;
		moduleDescription = null;
		// The old and new paths go with the event; setting the same path again fires nothing, as
		// fireChange skips equal values.
		fireChange(Change.topLevelHdlFile, old, this.topLevelHdlFile);
	}

	/**
	 * Clears the map directly; unlike setCallback it neither reapplies mode defaults nor fires a
	 * change event.
	 */
	public void removeAllCallbacks()
	{
		callbacks.clear();
	}

	public String getPreviewElaborationCallback()
	{
		return getCallback(ECallback.ELABORATION);
	}
	
	public void setPreviewElaborationCallback(String callbackName)
	{
		setCallback(ECallback.ELABORATION, callbackName);
	}

	/**
	 * ACTION names are built from the arguments joined by underscores, e.g. ("btn", "click") gives
	 * "btn_click"; the other kinds come from the map.
	 */
	public String getCallback(ECallback which, String... args)
	{
		if (which == ECallback.ACTION)
		{
			return AltString.join(args, "_");
		}
		else
		{
			return callbacks.get(which);
		}
	}
	
	/**
	 * The mode is captured before the change, since adding or removing a generation or COMPOSE
	 * callback can move the class to another mode.
	 */
	public void setCallback(ECallback which, String callbackName)
	{
		final EMode oldMode = getMode();

		callbacks.put(which, callbackName);
		checkForModeChange(oldMode);
		fireChange(Change.callbackScript);
	}
	
	public boolean hasCallback(ECallback which)
	{
		return AltString.isNotBlank(callbacks.get(which));
	}
	
	public String getIconPath()
	{
		return iconPath;
	}
	
	/**
	 * A relative path is resolved against the script file path before storing.
	 */
	public void setIconPath(String iconPath)
	{
		iconPath = AltFile.getAbsolutePath(tclFile, iconPath);
		this.iconPath = iconPath;
		fireChange(Change.iconPath);
	}
	
	/**
	 * Plain holder returned by createDocumentUrl.
	 */
	private class LiveModuleClassDocumentUrl implements IElementClassDocumentationInfo.IDocumentUrl
	{
		String title;
		String url;
		EDocType type;
		
		public String getTitle()
		{
			return title;
		}
		public void setTitle(String title)
		{
			this.title = title;
		}
		public EDocType getType()
		{
			return type;
		}
		public void setType(EDocType type)
		{
			this.type = type;
		}
		public String getUrl()
		{
			return url;
		}
		public void setUrl(String url)
		{
			this.url = url;
		}
	}
	
	public void setDatasheetUrl(String url) {
		datasheetUrl = url;
		fireChange(Change.datasheetUrl);
	}
	
	public String getDatasheetUrl()
	{
		return datasheetUrl;
	}
	
	/**
	 * The datasheet link, when set, comes first under its resource title, followed by a copy of
	 * the documentation links.
	 */
	public List<IElementClassDocumentationInfo.IDocumentUrl> getDocumentUrls()
	{
		List<IElementClassDocumentationInfo.IDocumentUrl> result = new ArrayList<IElementClassDocumentationInfo.IDocumentUrl>();
		if (AltString.aintBlank(datasheetUrl))
		{
			IElementClassDocumentationInfo.IDocumentUrl link = createDocumentUrl(IElementClassDocumentationInfo.IDocumentUrl.EDocType.DATASHEET, StringResource.getResourceString(IElementClassDocumentationInfo.IDocumentUrl.EDocType.DATASHEET), datasheetUrl);
			result.add(link);
		}
		if (documentationLinks != null)
		{
			result.addAll(documentationLinks);
		}
		return result;
	}
	
	public void setDocumentationLinks(List<IElementClassDocumentationInfo.IDocumentUrl> urls) {
		this.documentationLinks = new ArrayList<IElementClassDocumentationInfo.IDocumentUrl>(urls);
		fireChange(Change.documentationLinks);
	}
	
	public List<IElementClassDocumentationInfo.IDocumentUrl> getDocumentationLinks()
	{
		List<IElementClassDocumentationInfo.IDocumentUrl> result = new ArrayList<IElementClassDocumentationInfo.IDocumentUrl>();
		if (documentationLinks != null)
		{
			result.addAll(documentationLinks);
		}
		return result;
	}
	
	public void addDocumentationLink(IElementClassDocumentationInfo.IDocumentUrl doc)
	{
		documentationLinks.add(doc);
		fireChange(Change.documentationLinks);
	}
	
	public void removeDocumentationLink(IElementClassDocumentationInfo.IDocumentUrl doc) {
		documentationLinks.remove(doc);
		fireChange(Change.documentationLinks);
	}
	
	public void addDocumentationLink(IElementClassDocumentationInfo.IDocumentUrl.EDocType type, String title, String url)
	{
		IElementClassDocumentationInfo.IDocumentUrl lmcdu = createDocumentUrl(type, title, url);
		addDocumentationLink(lmcdu);
	}
	
	/**
	 * URLs with a scheme of two or more lowercase letters keep it; the rest and file: URLs are
	 * made absolute against the script file's directory and given a file: prefix. A drive letter
	 * such as "C:" is too short to count as a scheme.
	 */
	private IElementClassDocumentationInfo.IDocumentUrl createDocumentUrl(IElementClassDocumentationInfo.IDocumentUrl.EDocType type, String title, String url)
	{
		String urlFront = "";
		String urlBack = url;
		
		{
			String[] urlParts = AltString.match(url, "([a-z][a-z]+:)(.*?)"); 
			if (urlParts != null)
			{
				urlFront = urlParts[1];
				urlBack = urlParts[2];
			}
		}
		if ("".equals(urlFront) || "file:".equals(urlFront))
		{
			// Make this absolute.
			urlFront = "file:";
			urlBack = Utilities.nonNull(urlBack);
			// "///home/doc.pdf" loses two slashes, leaving "/home/doc.pdf", so the absolute-path
			// step sees a plain path.
			if (urlBack.matches("^///[^/].*$"))
			{
				urlBack = urlBack.substring(2);
			}
			
			String baseDir = AltFile.getParent(getTclFilePath());
			urlBack = AltFile.getAbsolutePath(baseDir, urlBack);
			
			/*
			 * Add the leading slashes of a file URL.
			 */
			if (urlBack.matches("^/[^/].*$"))
			{
				urlBack = "//" + urlBack;
			}
			else if (urlBack.matches("^[A-Z]:/.*$"))
			{
				urlBack = "///" + urlBack;
			}
		}
		
		url = urlFront + urlBack;
		
		LiveModuleClassDocumentUrl lmcdu = new LiveModuleClassDocumentUrl();
		lmcdu.setType(type);
		lmcdu.setTitle(title);
		lmcdu.setUrl(url);
		return lmcdu;
	}
	
	public void setLibraries(List<String> libraryFiles)
	{
		this.libraries = new ArrayList<String>(libraryFiles);
		fireChange(Change.libraries);
	}
	
	/**
	 * Silently does nothing when no connection point has that name.
	 */
	public void setInterfaceProperty(String parameterName, String value,
			String connectionPointName)
	{
		IConnectionPoint point = getConnectionPoint(connectionPointName);
		if (point != null)
		{
			point.setValueString(parameterName, value);
		}
	}

	/**
	 * <p>Set the list of simulation files. Members of the list get their simulation flag set, and all
	 * others are set to non-simulation. Listed files that are not yet known are added, and files left
	 * without any usage are dropped.</p>
	 * @param simulationFiles The new list of files for use in the simulation file set.
	 */
	void setSimulationFiles(List<String> simulationFiles)
	{
		updateFiles(simulationFiles, FileInfo.EFileUsage.SIMULATION);
	}
	
	/**
	 * <p>Set the list of synthesis files. Members of the list get their synthesis flag set, and all
	 * others are set to non-synthesis. Listed files that are not yet known are added, and files left
	 * without any usage are dropped.</p>
	 * @param synthesisFiles The new list of files for use in the synthesis file set.
	 */
	void setSynthesisFiles(List<String> synthesisFiles)
	{
		updateFiles(synthesisFiles, FileInfo.EFileUsage.SYNTHESIS);
	}
	
	/**
	 * Rebuilds the list for one usage. Example: files [a.v{SYNTHESIS, SIMULATION},
	 * b.v{SIMULATION}] and a simulation list [c.v] give [a.v{SYNTHESIS}, c.v{SIMULATION}], as b.v
	 * is left with no usage and dropped. The stored FileInfo objects are changed in place before
	 * setFiles.
	 */
	private void updateFiles(List<String> fileNames, FileInfo.EFileUsage usage)
	{
		Map<String, FileInfo> filesByPath = new LinkedHashMap<String, FileInfo>();

		// First, initialize the map with all old values, setting them all false by default.
		List<FileInfo> oldFiles = Utilities.nonNull(this.files);
		for (FileInfo file : oldFiles)
		{
			file.setUsage(usage, false);
			filesByPath.put(file.getPath(), file);
		}
		
		final String tlf = getTopLevelHdlFile();
		// The top-level file is added with synthesis usage when not listed, so it survives the
		// final filter even if no list names it.
		if (AltString.isNotBlank(tlf))
		{
			FileInfo fi = new FileInfo(tlf, true, false);
			if (!filesByPath.containsKey(fi.getPath()))
			{
				filesByPath.put(fi.getPath(), fi);
			}
		}
		
		// Then, update the file set using the files in the specified list. Create any missing paths which can't be matched.
		for (String path : fileNames)
		{
			// Slashes are normalised as FileInfo does, so "rtl\a.v" and "rtl/a.v" map to the same
			// entry.
			path = AltFile.goodSlash(path);
			if (!filesByPath.containsKey(path))
			{
				FileInfo info = new FileInfo(path, false, false);
				filesByPath.put(path, info);
			}
			filesByPath.get(path).setUsage(usage, true);
		}

		// Build the final list of files that are actually used.
		List<FileInfo> filelist = new ArrayList<FileInfo>(filesByPath.size());
		// The LinkedHashMap keeps old files in their order, then the top-level file, then new
		// files in list order.
		for (FileInfo file : filesByPath.values()) {
			if (!file.getUsages().isEmpty())
			{
				filelist.add(file);
			}
		}
		setFiles(filelist);
	}

	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
		fireChange(Change.editable);
	}

	public boolean isInstantiateInSystemModule() {
		return instantiateInSystemModule;
	}

	public void setInstantiateInSystemModule(boolean instantiateInSystemModule) {
		this.instantiateInSystemModule = instantiateInSystemModule;
		fireChange(Change.instantiateInSystemModule);
	}

	public void setCacheQuartusMap(boolean cacheQuartusMap) {
		this.cacheQuartusMap = cacheQuartusMap;
	}

	public boolean isCacheQuartusMap() {
		return this.cacheQuartusMap;
	}

	/**
	 * Read by runQuartusMap when getModuleDescription decides whether to analyse.
	 */
	public void setUseQuartusMap(TrueFalseAuto useQuartusMap) {
		this.useQuartusMap = useQuartusMap;
	}

	public TrueFalseAuto getUseQuartusMap() {
		return useQuartusMap;
	}
	
	/**
	 * Read by needAutomaticSystemInfoParamForComposedMode, so it only matters before
	 * finishGlobalSection runs.
	 */
	public void setVariationMode(boolean keep) {
		this.variationMode = keep; 
	}

	public boolean isVariationMode() {
		return variationMode;
	}
	/**
	 * _NONE is stored as null, so getTransform never returns _NONE.
	 */
	public void setTransform(EPreviewTransformName transform) {
		if (transform == EPreviewTransformName._NONE) {
			transform = null;
		}
		
		this.transform = transform;
	}

	public EPreviewTransformName getTransform() {
		return transform;
	}
	
	/*
	 * Prevent re-entry.
	 */
	private boolean inUpdatePortWidthsAndDirectionsFromHdl = false;
	
	public synchronized void updatePortWidthsAndDirectionsFromHdl() {
		// A nested call made while this one runs, on the same thread, returns at once instead of
		// recursing into the analysis.
		if (inUpdatePortWidthsAndDirectionsFromHdl) {
			return;
		}
		inUpdatePortWidthsAndDirectionsFromHdl = true;
		ModuleDescription md = getModuleDescription();
		updatePortsFromModuleDescription(getPointsAndPorts(), null, md);
		inUpdatePortWidthsAndDirectionsFromHdl = false;
	}

	/**
	 * Copies name case, width, direction, VHDL width expression and type from each HDL port onto
	 * the declared port of the same name. HDL ports with no declared counterpart are reported as
	 * one error, e.g. "dbg[8],irq[1]".
	 */
	protected static void updatePortsFromModuleDescription(
			LiveModulePointsAndPorts portOwner, MessageLogger logger,
			ModuleDescription md) {
		List<IPort> undescribedPorts = new ArrayList<IPort>();
		
		if (md != null) {
			List<IPort> ports = md.getPorts();
			for (IPort p : ports) {
				final String hdlPortName = p.getName();
				final Port settablePort = portOwner.getPort(hdlPortName);
				// The lookup name comes from the HDL; setting it again makes the declared port's
				// spelling match the HDL's.
				if (settablePort != null) {
					// Make name case the same as port.
					settablePort.setName(hdlPortName);
					settablePort.setWidth(p.getWidth());
					settablePort.setDirection(p.getDirection());
					settablePort.setVhdlWidthExpression(p.getVhdlWidthExpression());
					settablePort.setVhdlType(p.getVhdlType());
				} else {
					undescribedPorts.add(p);
				}
			}
		}
		if (undescribedPorts.size() > 0) {
			// Make them explain what's wrong.
			String undescribedPortsS = "";
			for (IPort p : undescribedPorts) {
				if (undescribedPortsS.length() > 0) {
					undescribedPortsS += ",";
				}
				undescribedPortsS += p.getName() + "[" + p.getWidth() + "]";
			}
			MessageUtils.errorF(logger, portOwner, EMessageID.ValidationRelated, Msgs.UNDESCRIBED_PORTS, undescribedPortsS);
		}
	}

	public void setDisableAutomaticQuartusMap(boolean disableAutomaticQuartusMap)
	{
		this.disableAutomaticQuartusMap = disableAutomaticQuartusMap;
	}
	
	/**
	 * Get the module description of the module declared by TopLevelFile.
	 * @return The description, or null if not in static mode with a top level file.
	 */
	public ModuleDescription getModuleDescription()
	{
		// Only a static class with a non-blank top-level file is analysed; every other mode
		// returns null without touching the cache.
		String topLevelFile = getTopLevelHdlFile();
		String topLevelModule = this.getTopLevelHdlModule();
		
		final EMode mode = this.getMode();
		if (!AltString.isBlank(topLevelFile) && mode == EMode.STATIC)
		{
			// Cached or earlier results are returned without a new run when analysis is disabled,
			// already tried, the file is missing, or runQuartusMap says no; with AUTO the
			// preference false means no automatic run.
			if (disableAutomaticQuartusMap) {
				return moduleDescription;
			}
			if (moduleDescriptionAttempted) {
				return moduleDescription;
			}

			if (!AltFile.isExistingFile(topLevelFile)) {
				return moduleDescription;
			}

			if (!runQuartusMap(false)) {
				return moduleDescription;
			}
			MessageLogger gmdLogger = MessageLogger.create();
			List<ModuleDescription> descriptions;
			{
				descriptions = analyseFile (gmdLogger);
			}
			// A null list means the analyser is not available, which is reported as an error.
			if (descriptions != null) {
				for (ModuleDescription md : descriptions)
				{
					// The module name is matched ignoring case.
					if (md.getModuleName().equalsIgnoreCase(topLevelModule))
					{
						moduleDescription = md;
						break;
					}
				}
				if (moduleDescription == null) {
					MessageUtils.errorF(gmdLogger, null,
							EMessageID.ValidationRelated , Msgs.NO_MODULE_DEFINITION,
							topLevelModule, topLevelFile);
				}
				else {
					// Pass on the errors of the description.
					gmdLogger.receiveMessages(moduleDescription.getErrors());
				}
			}
			else {
				MessageUtils
						.errorF(gmdLogger, this, EMessageID.ValidationRelated,
								Msgs.QUARTUS_MAP_NOT_FOUND);
			}
			
			List<IMessage> messages = gmdLogger.getMessages();
			// Without a description there are no ports to work from, so every collected message is
			// raised to error level.
			if (moduleDescription == null) {
				// Everything is an error since we don't have a list of ports, etc.
				for (IMessage message : messages) {
					if (message instanceof Message) {
						((Message)message).setLevel(EMessageLevel.Error);
					}
				}
			}
			
			// Replaces earlier analysis messages; an empty list removes them.
			setPermanentMessages(PermMsgKind.QUARTUS_MAP, messages);
			
			// This call is really an update.
			for (ParameterDescriptor<?> pd : parameters) {
				// Existing parameters are rechecked against the new description, which may rename
				// them to the HDL spelling.
				setDefaultExistsOnChildHdl(moduleDescription, pd);
			}
			// Set even when no description was found, so a failing analysis is not repeated until
			// a setter clears the flag.
			moduleDescriptionAttempted = true;
			tellInstances();
			return moduleDescription;
		}
		return null;
	}

	/**
	 * TRUE and FALSE decide alone; AUTO returns the caller's preference.
	 */
	boolean runQuartusMap(boolean preference) {
		switch(useQuartusMap)
		{
		case TRUE:
			return true;
		case FALSE:
			return false;
		}
		return preference;
	}
	
	/**
	 * 
	 * @param logger The logger for this purpose, but not added to the system log.
	 * @return All modules in the file, or empty or null if there were problems.
	 */
	List<ModuleDescription> analyseFile(IMessageLogger logger) {
		// Returns null when no analyser is available; otherwise the top-level file is analysed
		// with the class's synthesis files added.
		HdlAnalyzer analyzer = getHdlAnalyser();
		if (!analyzer.isQuartusMapAvailable()) {
			return null;
		}
		analyzer.setFileToAnalyze(topLevelHdlFile);
		LiveModuleUtils.addSynthesisFilesToQuartusMapAnalyzer(analyzer, this, topLevelHdlFile);
		return analyzer.analyzeEntity(logger);
	}

	/**
	 * The cache file is recomputed on each call, so turning caching off takes effect at the next
	 * analysis.
	 */
	HdlAnalyzer getHdlAnalyser() {
		if (analyser == null) {
			analyser = new HdlAnalyzer();
		}
		
		File cacheFile = null;
		if (cacheQuartusMap && AltString.isNotBlank(topLevelHdlFile)) {
			String name = getTclFilePath();
			// For "/ip/fifo_hw.tcl" the cache is "/ip/fifo_hdl_cache.xml"; a path without "_hw."
			// keeps its full name and gets the suffix added.
			int lastSuffix = name.toLowerCase().lastIndexOf("_hw.");
			if (lastSuffix > 0) {
				name = name.substring(0, lastSuffix);
			}
			cacheFile = new File(name + "_hdl_cache.xml");
		}
		analyser.setCacheFile(cacheFile);
				
		return analyser;
	}
	
	public String getTopLevelHdlModule()
	{
		return topLevelHdlModule;
	}
	
	/**
	 * Clears the cached description and reapplies parameter defaults when static mode is gained or
	 * lost.
	 */
	public void setTopLevelHdlModule(String topLevelHdlModule)
	{
		final EMode oldMode = getMode();
		this.topLevelHdlModule = topLevelHdlModule;
		moduleDescription = null;
		moduleDescriptionAttempted = false;
		checkForModeChange(oldMode);
		fireChange(Change.topLevelHdlModule);
	}
	
	/**
	 * Installs an already computed description and marks analysis as done, so getModuleDescription
	 * returns it without running the analyser; the mode is not rechecked here.
	 */
	public void setTopLevelHdlModule(ModuleDescription description)
	{
		topLevelHdlModule = description.getModuleName();
		moduleDescription = description;
		moduleDescriptionAttempted = true;
		fireChange(Change.topLevelHdlModule);
	}
	
	/**
	 * Add this change listener. A listener that is already registered is moved to the end.
	 * 
	 * @param listener
	 */
	public void addChangeListener(PropertyChangeListener listener) {
		// Removing first keeps each listener once and moves a re-added one to the end of the
		// delivery order.
		listeners.remove(listener);
		listeners.add(listener);
	}
	public void removeChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}
	
	public List<PropertyChangeListener> getChangeListeners()
	{
		if (listeners == null)
		{
			listeners = new ArrayList<PropertyChangeListener>();
		}
		return listeners;
	}
	
	/**
	 * The enum constant names are the property names in fired PropertyChangeEvents.
	 */
	public enum Change {
		name, displayName, version, description, author, categories,
		documentationLinks, ports, connectionPoints, tclFile, parameters,
		topLevelHdlModule, topLevelHdlFile, files, libraries,
		instantiateInSystemModule,
		editable,
		callbackScript,
		permanentMessages,
		iconPath, datasheetUrl,
		ASSIGNMENTS, SPLIT_CLOCKS,
	}
	
	private void fireChange(Change change, Object oldValue, Object newValue) {
		// Equal non-null old and new values fire nothing; a null old value always fires, so
		// Change-only events are never suppressed.
		if (oldValue != null && oldValue.equals(newValue)) {
			return;
		}
		PropertyChangeEvent evt = new PropertyChangeEvent(this, change.name(), oldValue, newValue);
		fireChange(evt);
	}

	/**
	 * Pending change events.
	 */
	private List<PropertyChangeEvent> changeEvents = new Vector<PropertyChangeEvent>();
	/**
	 * Number of beginChanges calls without a matching endChanges.
	 */
	private int holdingOffChangeEvents = 0;
	private String tclFile;
	/**
	 * <p>Call to batch up a bunch of fireChange() invocations until endChanges is called. It is okay
	 * to call this method multiple times; the matching number of {@link #endChanges()} calls must then
	 * be made to cancel its effect.</p>
	 */
	public void beginChanges() {
		// Nested calls are counted; events are held until every beginChanges has a matching
		// endChanges.
		holdingOffChangeEvents++;
	}
	/**
	 * Each call fires the queue if the count has dropped to zero.
	 */
	public void endChanges() {
		holdingOffChangeEvents--;
		fireAllEvents();
	}
	/**
	 * Events are queued first, so while changes are held they pile up in order and are delivered
	 * together later.
	 */
	private void fireChange(PropertyChangeEvent newEvent)
	{
		synchronized(changeEvents){
			changeEvents.add(newEvent);
		}
		
		fireAllEvents();
	}
	
	/**
	 * The queue is copied and cleared under its lock before delivery, so an event fired by a
	 * listener during delivery is queued and delivered by that nested call.
	 */
	private void fireAllEvents() {
		if (holdingOffChangeEvents > 0) {
			return;
		}
		
		List<PropertyChangeEvent> changeEventsCopy = null;
		synchronized (changeEvents) {
			changeEventsCopy = new ArrayList<PropertyChangeEvent>(changeEvents);
			changeEvents.clear();
		}

		int eventCount = changeEventsCopy.size();
		List<PropertyChangeListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<PropertyChangeListener>(listeners);
		}
		// Each listener receives all queued events in order before the next listener gets any.
		for (PropertyChangeListener x : listenersCopy) {
			for(PropertyChangeEvent event : changeEventsCopy) {
				x.propertyChange(event);
				eventCount++;
			}
		}
		// Finally, let the instances know that we've been changed.
		if (eventCount > 0) {
			// Instances are told once per delivery, not once per event.
			tellInstances();
		}
	}
	
	void fireChange(Change change) {
		fireChange(change, null, null);
	}
	
	public IMutableConnectionPoint getConnectionPoint(String name)
	{
		return pap.getConnectionPoint(name);
	}
	
	/**
	 * With orMissing, an unknown name yields a MissingConnectionPoint owned by the internal
	 * module, optionally with a forced type, instead of null; it is not added to the class.
	 */
	public IMutableConnectionPoint getConnectionPoint(String name, boolean orMissing, String forceMissingType)
	{
		Object connectionPoint = getConnectionPoint(name);
		if (connectionPoint == null && orMissing) {
			MissingConnectionPoint mcp = MissingConnectionPoint.create(name);
			mcp.setModule(stubModule);
			connectionPoint = mcp;
			if (forceMissingType != null) {
				mcp.setType(forceMissingType);
			}
		}
		return (IMutableConnectionPoint)connectionPoint;
	}
	
	public List<IPort> getPorts()
	{
		return pap.getPorts();
	}
	
	public void removePort(String portName)
	{
		pap.removePort(portName);
		fireChange(Change.connectionPoints);
	}
	
	/**
	 * Refreshes ports from the HDL first, so the returned port reflects the analysed width and
	 * direction.
	 */
	public Port getPort(String portName)
	{
		updatePortWidthsAndDirectionsFromHdl();
		return pap.getPort(portName);
	}
	
	public void movePortToInterface(String portName, String newPortRole,
			String destInterfaceName)
	{
		if (pap.movePortToInterface(portName, newPortRole, destInterfaceName))
		{
			fireChange(Change.ports);
		}
	}
	
	/**
	 * The TLF must be present and not blank.
	 * @return
	 */
	public boolean isBasedOnHDL()
	{
		// Any non-empty path counts, even whitespace only, unlike the isNotBlank checks elsewhere.
		final String topLevelFile = getTopLevelHdlFile();
		if (topLevelFile != null && topLevelFile.length() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the ports only when every width can be worked out from HDL parameters alone; null
	 * means the ports cannot be treated as a superset.
	 */
	public Collection<IPort> getSupersetPorts() {
		/*
		 * Only static and generated modes can have superset ports.
		 */
		EMode mode = getMode();
		// Export and composed classes never qualify.
		if (mode != EMode.STATIC && mode != EMode.GENERATED) {
			return null;
		}
		
		/*
		 * If we have an elaboration callback, then our ports are probably not
		 * superset-affecting.
		 */
		if (hasCallback(ECallback.ELABORATION)) {
			// An elaboration callback may change ports per instance, so none are offered.
			return null;
		}
		/*
		 * Every port needs a unique name and a width expression using only
		 * allowed operators; ports whose width uses parameters must be vectors.
		 */
		List<IPort> ports = pap.getInterfacePorts(null);
		// Names are compared in lower case, so "CLK" and "clk" count as duplicates and disqualify
		// the class.
		Set<String> names = new HashSet<String>();
		Set<String> usesParams = new TreeSet<String>();
		for (IPort port : ports) {
			String lowerName = port.getName().toLowerCase();
			// Port names are compared case-insensitively, so "CLK" and "clk" on two interfaces
			// count as duplicates.
			if (names.contains(lowerName)) {
				return null;
			}
			names.add(lowerName);
			
			String widthExpr = port.getVhdlWidthExpression();
			if (AltString.isBlank(widthExpr)) {
				return null;
			}
			// Every operator used must be in LiveModule.allowedOps, and an expression that fails
			// to parse disqualifies the class.
			MiniEvalExpression expr = MiniEvalExpression.create(widthExpr);
			try {
				Collection<OPERATOR> ops = ContainsOps.getOperators(expr);
				if (!LiveModule.allowedOps.containsAll(ops)) {
					return null;
				}
				Collection<String> params = ContainsVariables.getVariables(expr);
				for (String name : params) {
					usesParams.add(name.toLowerCase());
				}
				IPort.VhdlType type = port.getVhdlType();
				// A width that depends on a parameter, such as "WIDTH", is allowed only on a
				// std_logic_vector port.
				if (!params.isEmpty() && type != IPort.VhdlType.STD_LOGIC_VECTOR) {
					// Rule: any generation parameters must be vectors.
					return null;
				}
			} catch (MiniEvalParseException e) {
				return null;
			}
		}
		
		// HDL parameters that do not affect generation are allowed in width expressions.
		for (ParameterDescriptor<?> param : parameters) {
			// Only parameters that exist on the child HDL and do not affect generated files may
			// appear in widths; they are struck from the used set.
			if (!param.isExistsOnChildHdl() || param.isAffectsGeneratedFiles()) {
				continue;
			}
			usesParams.remove(param.getName().toLowerCase());
		}

		// Any name left over is a parameter that is not an HDL parameter, or one that affects
		// generation, so the ports are not offered.
		if (!usesParams.isEmpty()) {
			return null;
		}
		
		return Collections.unmodifiableList(ports);
	}

	/**
	 * @deprecated - Use {@link #getTopLevelHdlFile()}.
	 * @return
	 */
	@Deprecated
	public File getModuleFile() {
		String s = getTopLevelHdlFile();
		if (s == null) {
			return null;
		}
		return new File(s);
	}
	
	@Deprecated
	public void addInterface(IMutableConnectionPoint point, String clockname) {
		ElementUtils.setValueString(point, "associatedClock",
				clockname);
		addConnectionPoint(point);
	}
	
	/**
	 * The direction is set on the port, while the width is set through the ports owner.
	 */
	@Deprecated
	public void setPortDirectionAndWidth(String name, String directionString, int width) {
		Port p = getPort(name);
		if (p == null) {
			return;
		}
		// An unrecognised direction string yields null, which is then set as the direction.
		IPort.Direction direction = Utilities.valueOf(IPort.Direction.class, directionString);

		// Set only the direction here; the width goes through the ports owner.
		p.setDirection(direction);
		pap.setPortWidth(name, Integer.toString(width));
		fireChange(Change.ports);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Re-fired through this class's own queue, so events from listened-to points reach this
		// class's listeners and its instances, and are held while changes are batched.
		fireChange(evt);
	}
	
	/**
	 * Create a new connection point (for the BEC) with the specified type and add it here.
	 * @deprecated Don't use this.
	 * @param type The type to look for
	 * @param direction The direction, as a string
	 * @param associatedClockName The associatedClock parameter to set for the new interface
	 * @return
	 */
	@Deprecated
	public IMutableConnectionPoint addInterface(String theName, String type,
											String direction, String associatedClockName)
	{
		// Needs a librarian; the point class comes from the connection kit found for the type, and
		// null is returned when none is found.
		IMutableConnectionPoint result = null;
		IElementClass<IMutableConnectionPoint> pointClass =
				getConnectionPointElementClass(type, direction);
		if (pointClass != null)
		{
			result = pointClass.newInstance();
			result.setName(theName);
			addInterface(result, associatedClockName);
		}
		return result;
	}
	
	
	@Deprecated
	public void addClockInterface(String theName) {
		addInterface(theName, "clock", "input", "");
	}

	
	@Deprecated
	public void renameInterface(String oldName, String newName)
	{
		// The point is renamed and the ports owner's records follow the new name.
		IMutableConnectionPoint cp = getConnectionPoint(oldName);
		if (cp != null)
		{
			cp.setName(newName);
			pap.renameInterface(oldName, newName);
		} 
	}
	
	public File getTclFile() {
		if (tclFile == null) {
			return null;
		}
		return new File(tclFile);
	}
	
	public String getTclFilePath() {
		return tclFile;
	}
	
	/**
	 * Directory of the script file as an absolute path, or null before setTclFile.
	 */
	public String getBaseDirectory() {
		if (tclFile == null) {
			return null;
		}
		String baseDir = AltFile.getParent(tclFile);
		return AltFile.getAbsolutePath(baseDir);
	}
	
	public void setTclFile(File tclFile) {
		// Stored as an absolute path string.
		String tclFilePath = AltFile.getAbsolutePath(tclFile);
		setTclFile(tclFilePath);
	}
	
	public void setTclFile(String tclFilePath) {
		this.tclFile = tclFilePath;
		fireChange(Change.tclFile);
	}

	/**
	 * The LinkedHashSet keeps first-seen order and drops duplicates: the script file, then each
	 * listed file, then the top-level HDL file, then any helper files.
	 */
	public Collection<File> getSourceFiles() {
		Set<File> allFiles = new LinkedHashSet<File>();
		
		// Source (.tcl file).
		String base = null;
		if (AltString.isNotBlank(tclFile)) {
			base = AltFile.getAbsolutePath(tclFile);
			allFiles.add(new File(base));
		}
		
		// Synthesis files.
		for (FileInfo file : Utilities.nonNull(files)) {
			String rel = file.getPath();
			if (AltString.isBlank(rel)) {
				continue;
			}
			// Paths are resolved against the script file path, which is null when no script file
			// is set.
			String abs = AltFile.getAbsolutePath(base, rel);
			allFiles.add(new File(abs));
		}

		// The rest (top-level HDL file and helper jars).
		if (AltString.isNotBlank(topLevelHdlFile)) {
			String abs = AltFile.getAbsolutePath(base, topLevelHdlFile);
			allFiles.add(new File(abs));
		}

		LiveModuleHelper lmhelper = getHelper();
		if (lmhelper != null) {
			allFiles.addAll(lmhelper.getAllFiles());
		}
		
		return new ArrayList<File>(allFiles);
	}

	/**
	 * 
	 * @param type The type of the connection point to add.  For example, "avalon_mm" or "clock".
	 * @param direction The direction of the connection point to add.
	 * @return The element class of the connection point, if any.
	 * @deprecated
	 */
	@Deprecated
	private IElementClass<IMutableConnectionPoint> getConnectionPointElementClass(String type,
																			  String direction)
	{
		// Looks up the catalog card of a connection kit for the type, then asks the kit for its
		// start or end point class.
		ILibrarian library = getLibrarian();
		ICatalogCard cc = library.findCatalogCard(IConnectionKit.class, null, type, null, null);
		IElementClass<IMutableConnectionPoint> connectionPointClass = null;
		if (cc != null)
		{
			@SuppressWarnings("unchecked")
			IConnectionKit kit = cc.getObject(IConnectionKit.class);
			if (kit != null)
			{
				boolean start = isStart(direction);
				connectionPointClass = kit.getConnectionPoint(start);
			}
		}
		return connectionPointClass;
	}
	
	/**
	 * Lenient: case is ignored and null counts as "", so "Master" and "OUTPUT" are starts while
	 * "input", "slave" and null are ends.
	 */
	public static boolean isStart(String direction) {
		/*
		 * Allow lenient reads of the direction.
		 */
		if (direction == null) {
			direction = "";
		}
		direction = direction.toLowerCase();
		boolean start = Arrays.asList(new String[] {
			"master", 
			"output",
			"receiver",
			"source",
			"start",
			"true",
		}).contains(direction);
		return start;
	}
	
	@Deprecated
	public void modifyParameter(String parameterName, String type,
			boolean isEditable, String defaultValue, String tooltip)
	{
		// A fresh descriptor is built from the strings only to carry the converted type, HDL type,
		// default and ranges onto the existing parameter; nothing changes if no parameter has that
		// name.
		LiveModuleScriptable.EParameterType vt = Utilities.valueOf(LiveModuleScriptable.EParameterType.class, type);
		
		ParameterDescriptor<?> pdFresh = createParameterDescriptor(parameterName, vt,
				defaultValue, tooltip);
		ParameterDescriptor pd = getParameterDescriptor(parameterName);
		if (pd != null)
		{
			pd.setType(pdFresh.getType());
			pd.setParameterHDLType(pdFresh.getParameterHDLType());
			pd.setDefaultValue(pdFresh.getDefaultValue());
			pd.setLegalRanges(pdFresh.getLegalRanges());
			pd.setDescription(pdFresh.getDescription());
			pd.setEnabled(isEditable);
			
			fireChange(Change.parameters);
		}
	}
	
	@Deprecated
	public void modifyPort(String portName, String portRole,
			IPort.Direction portDirection)
	{
		// An empty role leaves the current role as it is; the ports event fires even when the port
		// was not found.
		Port port = getPort(portName);
		if (port != null)
		{
			port.setDirection(portDirection);
			if(!portRole.equals("")) {
				port.setRole(portRole);
			}			
		}
		fireChange(Change.ports);
	}
	
	@Deprecated
	public void renamePort(String oldName, String newName)
	{
		if (pap.renamePort(oldName, newName))
		{
			fireChange(Change.ports);
		}
	}
	
	public void modifyPort(IPort port)
	{
		// The role is saved and restored because copyPortSettings also copies the source's role.
		Port existingPort = getPort(port.getName());
		if (existingPort != null)
		{
			String role = existingPort.getRole();
			copyPortSettings(port, existingPort);
			existingPort.setRole(role);
		}
		
		fireChange(Change.ports);
	}	
	/**
	 * Copies direction, lower bound, role, VHDL type, width expression and width; the name is not
	 * copied.
	 */
	private void copyPortSettings(IPort source, Port target)
	{
		target.setDirection(source.getDirection());
		target.setLowerBound(source.getLowerBound());
		target.setRole(source.getRole());
		target.setVhdlType(source.getVhdlType());
		target.setVhdlWidthExpression(source.getVhdlWidthExpression());
		target.setWidth(source.getWidth());
	}
	
	public void setPortsOrder(List<String> names)
	{
		pap.setPortsOrder(names);
		fireChange(Change.ports);
	}

	@Deprecated
	public void replaceInterface(String interfaceName, IMutableConnectionPoint newInterface) {
		// The replacement takes the given name before it is put in place of the old point.
		newInterface.setName(interfaceName);
		pap.replaceConnectionPoint(newInterface);
	
		fireChange(Change.connectionPoints, null, null);
	}

	
	/**
	 * A new descriptor with name, description, type and default; an unknown kind leaves the type
	 * unset.
	 */
	public static ParameterDescriptor createParameterDescriptor(String name, LiveModuleScriptable.EParameterType kind,
			String defaultValue, String description)
	{
		ParameterDescriptor pd = ParameterDescriptor.create();
		pd.setName(name);
		pd.setDescription(description);
		setParameterType(pd, kind, defaultValue);
		return pd;
	}
	


	/**
	 * Sets the type of the parameter descriptor according to the given EParameterType.
	 * Also sets the default value to the new converted type.  If the default value is
	 * null, ParameterDescriptor's current default value will be used.
	 * 
	 * @param kind  The type of parameter to be set.
	 * @param defaultValue  Parameter default value.
	 */
	public static void setParameterType(ParameterDescriptor pd, LiveModuleScriptable.EParameterType kind,
			String defaultValue)
	{
		// Aliases are resolved first, so an alias and its target give the same type.
		if (kind != null) {
			kind = kind.resolveAlias(kind);
		}
		
		if (kind == null) {
			/* If the type is not recognized, don't make any changes. */
			return;
		}
		Class<?> type = null;
		IParameterDescriptor.Range range = null;
		
		// A null default means the current default string is converted again to the new type.
		if (defaultValue == null) {
			/*
			 * Keep the current default value.
			 */
			defaultValue = pd.getDefaultValueString();
		}
		
		switch (kind) {
		case STD_LOGIC:
			// std_logic is an int limited to 0..1.
			type =  int.class;
			range = new ParameterDescriptor.Range (0, 1);
			break;
		// std_logic_vector values use BigInteger so wide vectors are not cut to 32 or 64 bits.
		case STD_LOGIC_VECTOR:
			type =  BigInteger.class;
			break;
		case BOOLEAN:
			type =  boolean.class;
			break;
		case INTEGER:
			type =  int.class;
			range = new ParameterDescriptor.Range (Integer.MIN_VALUE, Integer.MAX_VALUE);
			break;
		case NATURAL:
			type =  int.class;
			range = new ParameterDescriptor.Range (0, Integer.MAX_VALUE);
			break;
		case POSITIVE:
			type =  int.class;
			range = new ParameterDescriptor.Range (1, Integer.MAX_VALUE);
			break;
		case STRING:
			type =  java.lang.String.class;
			break;
		case FLOAT:
			type =  double.class;
			break;
		case LONG:
			type =  long.class;
			break;
		case STRING_LIST:
			type = String[].class;
			break;
		case INTEGER_LIST:
			type = Integer[].class;
			break;
		// Kinds not listed leave the Java type null, so no default or range is set below.
		default:
			/*
			 * Assume we can't handle this type.
			 */
			break;
		}
		pd.setType(type);
		
		// Where Utilities.valueOf yields no VHDL generic type for the kind, the HDL type is left
		// as it was.
		IParameterHDLType.VHDLGenericType hdlType = Utilities.valueOf(IParameterHDLType.VHDLGenericType.class, kind);
		if (hdlType != null) {
			pd.setParameterHDLType(hdlType);
		}

		if (type != null) {
			setParameterDefaultValue(pd, defaultValue, range);
		}
	}

	/**
	 * The default string is converted to the descriptor's current type; a range, when given,
	 * replaces all legal ranges, e.g. NATURAL with "8" gives default 8 and range
	 * 0..Integer.MAX_VALUE.
	 */
	static void setParameterDefaultValue(ParameterDescriptor pd,
			String defaultValue,
			IParameterDescriptor.Range range) {
		Class<?> type = pd.getType();
		Converter converter = Converter.getBasicConverter();
		
		if (defaultValue != null) {
			pd.setDefaultValue(converter.convert(defaultValue, String.class, type));
		}
		if (range != null) {
			List<IParameterDescriptor.Range> ranges = new ArrayList<IParameterDescriptor.Range>();
			ranges.add(range);
			pd.setLegalRanges(ranges);
		}
	}
	
	public void setVersion(String versionString) {
		Version version = Version.create(versionString);
		setVersion(version);
		fireChange(Change.version);
	}

	public static void resolveConnectionPointParameters(List<? extends IMutableConnectionPoint> points)
	{
		LiveModulePointsAndPorts.resolveConnectionPointParameters(points);
	}
	
	/**
	 * getConnectionPoints refreshes ports from the HDL, so printing a static class can start an
	 * analysis.
	 */
	@Override
	public String toString()
	{
		String s = super.toString();
		for (IConnectionPoint point : getConnectionPoints())
		{
			s += point.toString();
		}
		for (FileInfo fi : Utilities.nonNull(files)) {
			s += "\n" + fi;
		}
		s += "\n";
		return s;
	}


	/**
	 * Runs scripts for this class; without hooks set, runMyCallback skips every callback and
	 * inTestMode reports true.
	 */
	public interface ICallbackHooks
	{
		public void setStopOnError(boolean stopOnError);
		
		/**
		 * If an exception happens, this is an assertion failure.
		 * 
		 * @param module
		 * @param callback An expression to execute.
		 * @param editContext
		 * @param logger Allowed to be null.
		 * @return The clean result of the callback.
		 */
		public String runCallback(LiveModule module, String callback, LiveModuleScriptable.EContext editContext, IMessageLogger logger);
	}
	
	private ICallbackHooks iCallbackHooks = null;
	
	/**
	 * 
	 * @param iTemporaryElaborateHook The hook, or null for none.
	 */
	public void setICallbackHooks(ICallbackHooks iTemporaryElaborateHook) {
		// The hooks get the same stop-on-error rule as setSopcPackageVersion, and instances are
		// told so they see the new hooks.
		this.iCallbackHooks = iTemporaryElaborateHook;
		if (iCallbackHooks != null) {
			iCallbackHooks.setStopOnError(sopcPackageVersion.compareTo(EPackageVersion.ACDS_9_1) >= 0);
		}
		tellInstances();
	}
	
	boolean inTestMode() {
		return iCallbackHooks == null;
	}
	
	/**
	 * The four generation-related callbacks share the GENERATE context, and EDITOR and ACTION
	 * share EDIT.
	 */
	static final Map<ECallback, LiveModuleScriptable.EContext> callbackToContext;
	static
	{
		final EnumMap<ECallback, LiveModuleScriptable.EContext> callbackContexts =
			new EnumMap<ECallback, LiveModuleScriptable.EContext>(ECallback.class);
		callbackContexts.put(ECallback.EDITOR, LiveModuleScriptable.EContext.EDIT);
		callbackContexts.put(ECallback.ELABORATION, LiveModuleScriptable.EContext.ELABORATE);
		callbackContexts.put(ECallback.VALIDATION, LiveModuleScriptable.EContext.VALIDATE);
		callbackContexts.put(ECallback.GENERATION, LiveModuleScriptable.EContext.GENERATE);
		callbackContexts.put(ECallback.GENERATE_VERILOG_SIMULATION, LiveModuleScriptable.EContext.GENERATE);
		callbackContexts.put(ECallback.GENERATE_VHDL_SIMULATION, LiveModuleScriptable.EContext.GENERATE);
		callbackContexts.put(ECallback.SIMGEN_FIXUP, LiveModuleScriptable.EContext.GENERATE);
		callbackContexts.put(ECallback.COMPOSE, LiveModuleScriptable.EContext.COMPOSE);
		callbackContexts.put(ECallback.ACTION, LiveModuleScriptable.EContext.EDIT);
		callbackToContext = Collections.unmodifiableMap(callbackContexts);
	}

	/**
	 * True when the callback actually ran, whatever its result text.
	 */
	boolean generateMe(LiveModule lm, ECallback which, IMessageLogger logger) {
		return runMyCallback(lm, which, logger) != null;
	}
	
	/**
	 * @param lm
	 * @param logger
	 * @return ERROR if no editor callback ran, otherwise the status named by the callback
	 * result, or OK if the result names none.
	 */
	IExternalModuleEditor.Status editMe(LiveModule lm, IMessageLogger logger) {
		// The result text is turned into a Status; text naming no Status counts as OK.
		String tclResult = runMyCallback(lm, ECallback.EDITOR, logger);
		if (tclResult == null) {
			return IExternalModuleEditor.Status.ERROR;
		}
		IExternalModuleEditor.Status result = Utilities.valueOf(IExternalModuleEditor.Status.class, tclResult);
		if (result == null) {
			result = IExternalModuleEditor.Status.OK;
		}
		return result;
	}

	/**
	 * 
	 * @param lm
	 * @param which
	 * @param logger
	 * @param args
	 * @return Returns the command's result (never null once run), or null if there was a skip
	 * condition (no script to run, or no hooks).
	 */
	String runMyCallback(LiveModule lm, ECallback which, IMessageLogger logger, String... args) {
		// Null means skipped, because there are no hooks or the callback is blank; a callback that
		// ran gives a non-null result.
		ICallbackHooks hooks = iCallbackHooks;
		if (hooks == null) {
			return null;
		}
		String code = getCallback(which, args);
		if (AltString.isBlank(code)) {
			return null;
		}
		LiveModuleScriptable.EContext context = callbackToContext.get(which);
		String result = runCallback(lm, code, context, logger);
		return Utilities.nonNull(result);
	}
	
	/**
	 * Requires hooks; the stored field is used directly, unlike runMyCallback which checks it
	 * first.
	 */
	public String runCallback(LiveModule lm, String code, LiveModuleScriptable.EContext context, IMessageLogger logger) {
		return iCallbackHooks.runCallback(lm, code, context, logger);
	}
	
	void setPermanentMessages(PermMsgKind kind, MessageLogger logger)
	{
		List<IMessage> messages = logger.getMessages();
		setPermanentMessages(kind, messages);
	}
	
	private void setPermanentMessages(PermMsgKind kind,
			List<IMessage> messages) {
		// An empty list removes the kind, so getElementClassMessages leaves it out.
		if (messages.isEmpty()) {
			permMessages.remove(kind);
		}
		else {
			permMessages.put(kind, messages);
		}
	}
	
	/**
	 * Concatenated in PermMsgKind order: global script, HDL analysis, helper, then finish-global
	 * messages.
	 */
	public List<IMessage> getElementClassMessages() {
		List<IMessage> result = new ArrayList<IMessage>();
		for(PermMsgKind kind : PermMsgKind.values()) {
			List<IMessage> messages = permMessages.get(kind);
			if (messages != null) {
				result.addAll(messages);
			}
		}
		return result;
	}

	/**
	 * Messages from the global script section, replaced whole on each call and announced to
	 * listeners.
	 */
	public void setPermanentMessages(List<IMessage> messages)
	{
		setPermanentMessages(PermMsgKind.GLOBAL_TCL, messages);
		fireChange(Change.permanentMessages);
	}
	
	private IEditableElementClass eec;
	
	
	
	/**
	 * Created once and reused; its getObject returns this class for LiveModuleClass or any
	 * supertype asked for.
	 */
	private IEditableElementClass getEditableElementClass() {
		if (eec == null) {
			eec = new IEditableElementClass() {
				public boolean displayAsUpgrade() {
					return false;
				}
				public File getClassFile() {
					return null;
				}
				public <T> T getObject(Class<T> klazz) {
					if (klazz.isAssignableFrom(LiveModuleClass.class)) {
						return (T)LiveModuleClass.this;
					}

					return null;
				}
				};
		}
		return eec;
	}
	
	@Override
	public <T> T getExtension(Class<T> k) {
		// The editable view is offered only while no callback of any kind is set.
		if (k == IEditableElementClass.class) {
			if (hasCallbacks()) {
				return null;
			}
			return (T)getEditableElementClass();
		}
		return super.getExtension(k);
	}

	public boolean hasCallbacks() {
		for (LiveModuleClass.ECallback callback : LiveModuleClass.ECallback
				.values()) {
			if (AltString.isNotBlank(callbacks.get(callback))) {
				return true;
			}
		}
		return false;
	}
	
	public Icon getIcon(){
		
		final String aPath = getIconPath();
		if (aPath == null || aPath.length() == 0){
			return null; 
		}
		
		// We need to put a slash in front for Windows paths.
		String path = aPath;
		boolean isHttpIsh = aPath.startsWith("http:");
		if (!isHttpIsh) {
			if (path.matches("^.:.*")) {
				path = "/" + path;
			}
			path = "file://" + path;
		}
		
		try {
			URL url = new URL(path);
			return new ImageIcon (url);
		} catch (MalformedURLException e) {
			return null;
		}
		
		
	}
		
		/**
		 * Information on a single file.
		 */
		public static class FileInfo {
			/**
			 * Normalised with AltFile.goodSlash in the main constructor; copies take the path as
			 * it is.
			 */
			private String path;
			/**
			 * For files that call the Plugin Loader API. Typically null.
			 */
			private String pluginApi;
			/**
			 * Sets of usages; getUsages lists them in enum order.
			 */
			private Set<EFileUsage> usages;
			
			public enum EFileUsage {
				SYNTHESIS, SIMULATION, SDC, 
				/**
				 * One can use EXAMPLE and SDC, too.
				 */
				_EXAMPLE,
			}

			/**
			 * Only synthesis and simulation can be set here; SDC and _EXAMPLE need setUsage.
			 */
			public FileInfo(String path, boolean usedInSynthesis, boolean usedInSimulation) {
				this.path = AltFile.goodSlash(path);
				usages = EnumSet.noneOf(EFileUsage.class);
				setUsage(EFileUsage.SYNTHESIS, usedInSynthesis);
				setUsage(EFileUsage.SIMULATION, usedInSimulation);
			}

			/**
			 * A null usage is ignored.
			 */
			public void setUsage(EFileUsage usage, boolean value) {
				if (usage == null) {
					return;
				}
				if (value) {
					usages.add(usage);
				}
				else {
					usages.remove(usage);
				}
			}

			public boolean getUsage(EFileUsage usage) {
				return usages.contains(usage);
			}
			
			public List<EFileUsage> getUsages() {
				List<EFileUsage> result = new ArrayList<EFileUsage>();
				for (EFileUsage u : EFileUsage.values()) {
					if (getUsage(u)) {
						result.add(u);
					}
				}
				return result;
			}

			/**
			 * Copy constructor; the usages set is copied, so changing the copy leaves the original
			 * alone.
			 */
			public FileInfo(FileInfo cloneMe) {
				initFrom(cloneMe);
			}
			
			public void initFrom(FileInfo cloneMe) {
				if (cloneMe == null) {
					return;
				}
				this.path = cloneMe.path;
				this.pluginApi = cloneMe.pluginApi;
				this.usages = new HashSet<EFileUsage>(cloneMe.usages);
			}

			public String getPath() {
				return path;
			}

			public boolean isUsedInSimulation() {
				return getUsage(EFileUsage.SIMULATION);
			}

			public void setUsedInSimulation(boolean usedInSimulation) {
				setUsage(EFileUsage.SIMULATION, usedInSimulation);
			}

			public boolean isUsedInSynthesis() {
				return getUsage(EFileUsage.SYNTHESIS);
			}

			public void setUsedInSynthesis(boolean usedInSynthesis) {
				setUsage(EFileUsage.SYNTHESIS, usedInSynthesis);
			}
			
			/**
			 * One leaf entry per usage, e.g. "rtl/top.v" used for synthesis and simulation gives
			 * top.v/SYNTHESIS and top.v/SIMULATION.
			 */
			public Collection<LiveModuleClass.LeafFile> getLeafFiles() {
				final List<LiveModuleClass.LeafFile> leafFiles = new ArrayList<LiveModuleClass.LeafFile>(EFileUsage.values().length);
				String leaf = new File(path).getName();
				for (EFileUsage usage : EFileUsage.values()) {
					if (usages.contains(usage)) {
						leafFiles.add(new LiveModuleClass.LeafFile(leaf, usage));
					}
				}
				return leafFiles;
			}

			/**
			 * Equal when the usages match and the paths are equal or both null.
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj instanceof FileInfo) {
					FileInfo other = (FileInfo) obj;
					if (!usages.equals(other.usages)) {
						return  false;
					}
					if (path == null && other.path != null) {
						return false;
					}
					if (path == other.path) {
						return true;
					}
					return path.equals(other.path);
				}
				return super.equals(obj);
			}
			
			@Override
			public String toString() {
				return getPath() + " [usages=" + usages + "]";
			}

			/**
			 * 
			 * @param pluginApi Can be null, which means is is not for plugin loading ,or
			 * a string whose parts are separated by commas, nominally of the form
			 * kind,id. An empty string is stored as null.
			 */
			public void setPluginApi(String pluginApi) {
				// An empty string is stored as null, so getPluginApi never returns "".
				if (pluginApi != null && pluginApi.length() == 0) {
					pluginApi = null;
				}
				this.pluginApi = pluginApi;
			}
			
			/**
			 * 
			 * @return Null, or a string whose parts are separated by commas, nominally of the form
			 * kind,id.
			 */
			public String getPluginApi() {
				return pluginApi;
			}
		}

	/**
	 * Owns this class's connection points in place of a real instance; it forwards every change
	 * event of the class to its own listeners and reports this class's connection points.
	 */
	class StubModule implements IModule, PropertyChangeListener {
		private List<PropertyChangeListener> stubListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
		
		/**
		 * Returns a new list of the class's points, so the ports are refreshed from the HDL on
		 * each call.
		 */
		public List<IConnectionPoint> getConnectionPoints() {
			final List<IMutableConnectionPoint> mPoints = LiveModuleClass.this.getConnectionPoints();
			List<IConnectionPoint> result = new ArrayList<IConnectionPoint>();
			result.addAll(mPoints);
			return result;
		}
		/**
		 * Registered in the class constructor, so it receives every event the class delivers.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			for (PropertyChangeListener listener : stubListeners) {
				listener.propertyChange(evt);
			}
		}
		public void addChangeListener(PropertyChangeListener listener) {
			stubListeners.add(listener);
		}
		public void removeChangeListener(PropertyChangeListener listener) {
			stubListeners.remove(listener);
		}
		/**
		 * Ignored, so its name always stays "".
		 */
		public void setName(String name) {
			// We don't ever want to set a name here.
		}
		
		
		// ---------- Below are things we truly don't care about. ------------
		public IModuleGenerateHDL getGenerator() {
			// The remaining methods return null, false or nothing.
			return null;
		}
		public String getName() {
			return "";
		}
		public IElementClass getElementClass() {
			return null;
		}
		public Collection<IParameterDescriptor> getParameterDescriptors() {
			return null;
		}
		public void setValue(String parameterName, Object parameterValue) {
		}
		public void setValueString(String parameterName, String parameterValue) {
		}
		public <T> T getValue(String parameterName, Class<T> clazz) {
			return null;
		}
		public String getValueString(String parameterName) {
			return null;
		}
		public boolean validate(IMessageLogger logger) {
			return false;
		}
		@SuppressWarnings("unchecked")
		public boolean hasExtension(Class clazz) {
			return false;
		}
		public <T> T getExtension(Class<T> clazz) {
			return null;
		}
	}
	
	public boolean isSimulationModelInVerilog() {
		return simulationModelInVerilog;
	}

	public void setSimulationModelInVerilog(boolean simulationModelInVerilog) {
		this.simulationModelInVerilog = simulationModelInVerilog;
	}

	public boolean isSimulationModelInVhdl() {
		return simulationModelInVhdl;
	}

	public void setSimulationModelInVhdl(boolean simulationModelInVhdl) {
		this.simulationModelInVhdl = simulationModelInVhdl;
	}

	public boolean isSimulationModelHasTulips() {
		return simulationModelHasTulips;
	}

	public void setSimulationModelHasTulips(boolean simulationModelHasTulips) {
		this.simulationModelHasTulips = simulationModelHasTulips;
	}

	public boolean isSimulationModelIsObfuscated() {
		return simulationModelIsObfuscated;
	}

	public void setSimulationModelIsObfuscated(boolean simulationModelIsObfuscated) {
		this.simulationModelIsObfuscated = simulationModelIsObfuscated;
	}

	public boolean isInternalComponent() {
		return internalComponent;
	}
	public void setInternalComponent(boolean internal) {
		this.internalComponent = internal;
	}

	public boolean isDdr91ExceptionMode() {
		return ddr91ExceptionMode;
	}

	public void setDdr91ExceptionMode(boolean internal) {
		this.ddr91ExceptionMode = internal;
	}

	public boolean isOpaqueAddressMap() {
		return opaqueAddressMap;
	}

	public void setOpaqueAddressMap(boolean opaque) {
		this.opaqueAddressMap = opaque;
	}

	@Override
	public String getTag(ECatalogCardTag key) {
		String result = null;
		switch(key) {
		case CONNECTION_TYPES:
			// Distinct connection types joined with commas; the set's iteration order is
			// unspecified.
			Set<String> types = new HashSet<String>();
			for (IConnectionPoint p : getConnectionPoints()) {
				String pType = p.getType();
				types.add(pType);
			}
			result = AltString.join(types, ",");
			break;
		case INTERNAL_COMPONENT:
			result = Boolean.toString(internalComponent);
			break;
		default:
			result = super.getTag(key);
			break;
		}
		return result;
	}
	
	public List<IPort> getInterfacePorts(String interfaceName) {
		return getPointsAndPorts().getInterfacePorts(interfaceName);
	}
	
	/**
	 * Any of these marks the class as generated; a QUARTUS_SYNTH file set counts too in
	 * hasGenerationCallbacks.
	 */
	private static final ECallback[] genCallbacks = {
		ECallback.GENERATION,
		ECallback.GENERATE_VHDL_SIMULATION,
		ECallback.GENERATE_VERILOG_SIMULATION,
	};
	
	public boolean hasGenerationCallbacks() {
		for(ECallback which : genCallbacks) {
			if (hasCallback(which)) {
				return true;
			}
		}
		// The file-set list is null until the first addFileSet.
		List<LmcFileSet> filesets = getFileSets();
		if (filesets != null) {
			for(LiveModuleClass.LmcFileSet fileSet : filesets) {
				if (fileSet != null &&
					fileSet.kind == IModuleGenerateFileSets2.EFileSetKind.QUARTUS_SYNTH) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checked in priority order: composed beats generated, generated beats static, and static
	 * needs only a non-blank top-level module. For example, a class with a top-level module and a
	 * GENERATION callback is GENERATED.
	 */
	public EMode getMode() {
		if (hasCallback(ECallback.COMPOSE) || composedEnsemble != null) {
			return EMode.COMPOSED;
		}
		else if (hasGenerationCallbacks()) {
			return EMode.GENERATED;
		}
		else if (AltString.isNotBlank(getTopLevelHdlModule())) {
			return EMode.STATIC;
		}
		else {
			return EMode.EXPORT;
		}
	}

	/**
	 * Describes a donated file set.
	 */
	public class DonatedFilesetInfo {
		/**
		 * Immutable pair of a display name and a file-set purpose.
		 */
		private final String displayName;
		private final IModuleGenerateFileSets.EFilesetPurpose purpose;
		
		public DonatedFilesetInfo(String displayName, IModuleGenerateFileSets.EFilesetPurpose purpose) {
			this.displayName = displayName;
			this.purpose = purpose;
		}

		public String getDisplayName() {
			return displayName;
		}

		public IModuleGenerateFileSets.EFilesetPurpose getPurpose() {
			return purpose;
		}
	}
	
	public void validate(IMessageLogger logger) {
		if (files != null) {
			List<String> missing = new ArrayList<String>();
			for(FileInfo fi : files) {
				String path = fi.getPath();
				// Paths are resolved against the script file path, and a directory counts as
				// existing; all missing paths go into one warning.
				path = AltFile.getAbsolutePath(tclFile, path);
				if (!(AltFile.isExistingFile(path) || AltFile.isExistingDirectory(path))) {
					missing.add(path);
				}
			}
			if (missing.size() > 0) {
				String s = AltString.join(missing, ", ");
				MessageUtils.warningF(logger, this, EMessageID.ValidationRelated, Msgs.NO_FILE, s);
			}
		}
		for (IConnectionPoint cp : getConnectionPoints()) {
			String n = cp.getName();
			// Names must start with a letter or underscore and continue with letters, digits or
			// underscores; "clk_in" and "a" pass and "2x" fails.
			if (n == null || !n.matches("^[a-zA-Z_][0-9a-zA-Z_]*$")) {
				MessageUtils.errorF(logger, this, EMessageID.ValidationRelated,  Msgs.ILLEGAL_INTERFACE_NAME, n);
			}
		}
	}

	/**
	 * <p>Marks the top level HDL module as coming from a legacy setting. Such a module
	 * is dropped in {@link #finishGlobalSection()} unless the component can be in static mode.</p>
	 */
	public void setTopLevelHdlModuleIsLegacy(boolean legacy) {
		// A flag only; finishGlobalSection drops the module name when the class cannot be static.
		this.topLevelHdlModuleLegacy = legacy;
	}

	/**
	 * Clears the loaded helper so the next getHelper loads the new file.
	 */
	void setHelperJar(String helperJarName) {
		this.helperJarName = helperJarName;
		helper = null;
	}

	String getHelperJar() {
		return helperJarName;
	}
	
	/**
	 * Synchronized lazy loading: the jar is resolved against the script file's directory, and load
	 * messages are kept as HELPER permanent messages.
	 */
	synchronized LiveModuleHelper getHelper() {
		if (AltString.isBlank(helperJarName)) {
			return null;
		}
		if (helper == null) {
			String parentDir = AltFile.getParent(tclFile);
			File file = new File(AltFile.getAbsolutePath(parentDir, helperJarName));
			MessageLogger logger = MessageLogger.create();
			helper = LiveModuleHelper.create(file, logger);
			setPermanentMessages(PermMsgKind.HELPER, logger);
		}
		return helper;
	}

	/**
	 * Setting or clearing the ensemble can enter or leave COMPOSED mode, so defaults are
	 * rechecked.
	 */
	public void setComposedEnsemble(Ensemble ensemble) {
		final EMode oldMode = getMode();
		
		this.composedEnsemble = ensemble;
		checkForModeChange(oldMode);
	}
	
	/**
	 * With create, an empty ensemble is made on first call and the class becomes COMPOSED.
	 */
	public Ensemble getComposedEnsemble(boolean create) {
		if (composedEnsemble == null && create) {
			EMode oldMode = getMode();
			this.composedEnsemble = Ensemble.create();
			composedEnsemble.setEuropaMode(false);
			checkForModeChange(oldMode);
			 
		}
		return composedEnsemble;
	}

	/**
	 * Element classes of the ensemble's modules, without duplicates, in module order; empty when
	 * not composed.
	 */
	public Collection<IElementClass> getChildDependencies() {
		if (composedEnsemble == null) {
			return Collections.emptyList();
		}
		Collection<IElementClass> deps = new LinkedHashSet<IElementClass>();
		List<IModule> modules = composedEnsemble.getModules();
		for (IModule module : modules) {
			deps.add(module.getElementClass());
		}
		return deps;
	}

	private boolean cpriSpr331359 = false;
	
	public void setCpriSpr331359(boolean value) {
		this.cpriSpr331359 = value;
	}

	public boolean getCpriSpr331359() {
		return cpriSpr331359;
	}

	/**
	 * A file set declared by the script; a QUARTUS_SYNTH kind makes the class generated.
	 */
	static class LmcFileSet
	{
		// As per IModuleGenerateFileSets2
		public String name;
		public IModuleGenerateFileSets2.EFileSetKind kind;
		public String callback;
		public String displayName;
		public String fixedName;
		
	}
	/**
	 * The list is created on first use and duplicates are not checked.
	 */
	public void addFileSet (String name, IModuleGenerateFileSets2.EFileSetKind kind, String callback, String displayName) {
		LmcFileSet fileSet = new LmcFileSet();
		fileSet.name = name;
		fileSet.kind = kind;
		fileSet.callback = callback;
		fileSet.displayName = displayName;
		fileSet.fixedName = null;
		if (fileSets == null) {
			fileSets = new ArrayList<LmcFileSet>();
		}
		fileSets.add(fileSet);
	}

	/**
	 * May be null when no file set was added.
	 */
	protected List<LmcFileSet> getFileSets() {
		return this.fileSets;
	}
	
	/**
	 * Case-insensitive name match, first match wins; null when none.
	 */
	protected LmcFileSet getFileSet(String name) {
		if (name == null) {
			return null;
		}
		List<LmcFileSet> filesets = this.fileSets;
		if (filesets != null) {
			for (LmcFileSet fs : filesets) {
				if (name.equalsIgnoreCase(fs.name)) {
					return fs;
				}
			}
		}
		return null;
	}

}

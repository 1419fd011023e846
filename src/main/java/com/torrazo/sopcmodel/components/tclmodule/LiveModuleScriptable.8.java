/*
 * Exposes a composed system (an Ensemble) to Tcl scripts: methods annotated as Tcl commands list
 * and add connections, read and write instance and connection parameters, and list an instance's
 * interfaces and the parameter names of one interface. Each annotated command first passes its own
 * command name to requireContext and returns early (null or nothing) when that check fails. It
 * then fetches the ensemble through findComposedEnsemble and looks the element up by name.
 * Placeholder elements (MissingModule, MissingConnection) keep their parameters as plain string
 * maps that are read and written directly. Real elements go through shared helpers that resolve a
 * parameter descriptor by case-insensitive name and report problems through errorF instead of
 * throwing.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcdocument.Document;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveModuleScriptable {
	/**
	 * Phases a Tcl command can be tied to through the contexts attribute of TclContext.
	 */
	public enum EContext {
		DISCOVER, GLOBAL, EDIT, ELABORATE, VALIDATE, GENERATE, COMPOSE, GENERATE2
	}

	/**
	 * Supplies the librarian used for catalog lookups and connection instantiation.
	 */
	private LiveModuleClass lmc;
	private IMessageLogger logger;

	/**
	 * Runtime retention keeps this annotation readable by reflection on each command method; every
	 * command here carries it next to its TclCommand annotation. Both version bounds default to
	 * UNSET.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface TclContext {
		EContext[] contexts() default {};
		boolean contextsExcept() default false;
		LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;
		LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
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
		IElementClass<IModule> ec = (IElementClass) moduleCard.getObject(IElementClass.class);
		if (ec == null) {
			return null;
		}
		return (IModule) ec.newInstance();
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
		String result = addConnection(startName, endName, null, null);
		return result;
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
		Object result = getPublicParameterProperty(module, param, Msgs.INSTANCE.toString(), property);
		return result;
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
			Object value = getParameter(element, param.getName());
			return value;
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
		String[] resultA = result.toArray(new String[0]);
		return resultA;
	}
}

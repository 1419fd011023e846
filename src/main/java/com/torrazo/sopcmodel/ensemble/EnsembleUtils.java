/*
 * Finds modules and points in a system by name and copies one system into another. A copy clears
 * the target, adds copied modules, then adds connections resolved again in the target by their
 * module.point full names, and then sets the border exports by name.
 * validateUntilNoChangeNotifications repeats validation while element change events keep arriving.
 */
package com.torrazo.sopcmodel.ensemble;

import java.beans.PropertyChangeListener;
import java.util.Map;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.missing.MissingConnection;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.util.ElementUtils;

/** Finding and copying the parts of systems. */
public class EnsembleUtils {

	/** The module of that name, ignoring case, or null. */
	public static IModule findModule(Ensemble ensemble, String name) {
		// Modules are scanned in the order they were added, so when two names differ only in case
		// the first one added wins.
		for (IModule m : ensemble.getModules())
			if (m.getName().equalsIgnoreCase(name))
				return m;
		return null;
	}

	/** The point named module.point, or null. */
	public static IConnectionPoint findConnectionPoint(Ensemble ensemble, String fullName) {
		// Splits at the first dot only: "a.b.c" looks for point "b.c" on module "a", and a name
		// with no dot gives null.
		int dot = fullName.indexOf('.');
		if (dot < 0)
			return null;
		IModule module = findModule(ensemble, fullName.substring(0, dot));
		return module == null ? null : ElementUtils.getConnectionPoint(module, fullName.substring(dot + 1));
	}

	/** Makes target a copy of the source system's modules, connections and border exports. */
	public static void cloneEnsemble(Ensemble source, Ensemble target) {
		target.clear();
		// Modules must go in before connections, because connection ends are looked up among the
		// target's modules.
		copyParts(source.getModules(), source.getConnections(), target);
		for (Ensemble.BorderPointDescription bpd : source.getBorderPointDescriptions())
			target.setBorderConnectionPoint(bpd.getBorderName(), bpd.getInternalModuleName(), bpd.getInternalPointName());
	}

	/** Makes target a copy of the system that the module is (its IModuleSystem2 extension). */
	public static void cloneEnsemble(IModule source, Ensemble target) {
		IModuleSystem2 system = source.getExtension(IModuleSystem2.class);
		target.clear();
		// The target is already cleared, so a source that is not a system leaves it empty.
		if (system == null)
			return;
		copyParts(system.getModules(), system.getConnections(), target);
		for (Map.Entry<IConnectionPoint, IConnectionPoint> e : system.getBorderConnectionPointMap().entrySet())
			target.setBorderConnectionPoint(e.getValue().getName(), e.getKey().getModule().getName(), e.getKey().getName());
	}

	private static void copyParts(Iterable<IModule> modules, Iterable<IConnection> connections, Ensemble target) {
		for (IModule m : modules)
			target.addElement(copyModule(m));
		for (IConnection c : connections) {
			String start = ElementUtils.getConnectionPointFullName(c.getStart());
			String end = ElementUtils.getConnectionPointFullName(c.getEnd());
			IConnection copy;
			// Missing connections are kept by their end names even when those ends do not resolve
			// in the target.
			if (c instanceof MissingConnection) {
				MissingConnection mc = MissingConnection.create(start, end);
				mc.setConnectionParameters(((MissingConnection) c).getConnectionParameters());
				copy = mc;
			} else {
				IConnectionPoint s = findConnectionPoint(target, start);
				IConnectionPoint e = findConnectionPoint(target, end);
				// A connection whose start or end is not found in the target is skipped without
				// any message.
				if (s == null || e == null)
					continue;
				copy = Connection.create(c.getType(), s, e);
				copyValues(c, copy);
			}
			copy.setName(c.getName());
			target.addElement(copy);
		}
	}

	private static IModule copyModule(IModule m) {
		if (m instanceof MissingModule) {
			MissingModule source = (MissingModule) m;
			MissingModule copy = MissingModule.create();
			copy.setName(source.getName());
			copy.setModuleParameters(source.getModuleParameters());
			return copy;
		}
		IModule copy = (IModule) m.getElementClass().newInstance();
		copy.setName(m.getName());
		copyValues(m, copy);
		return copy;
	}

	static void copyValues(IElement from, IElement to) {
		for (Object o : from.getParameterDescriptors()) {
			IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
			Object value = ElementUtils.getValueOrNull(from, pd.getName(), pd.getType());
			// Null values are skipped, so the target keeps its own value for those parameters.
			if (value != null)
				ElementUtils.setValue(to, pd.getName(), value);
		}
	}

	/** Validates the system again while a validation changes any of its elements, at most ten times. */
	public static void validateUntilNoChangeNotifications(Ensemble ensemble) {
		// Starts true so the first pass runs; each pass resets it, and the listener sets it when
		// any element fires a change. If the first pass changes something and the second does not,
		// the loop stops after two validations.
		final boolean[] changed = {true};
		PropertyChangeListener listener = e -> changed[0] = true;
		ensemble.addElementChangeListener(listener);
		try {
			for (int i = 0; i < 10 && changed[0]; i++) {
				changed[0] = false;
				ensemble.validate(null);
			}
		} finally {
			// Removed in finally, so the listener does not stay on the elements if validation
			// throws.
			ensemble.removeElementChangeListener(listener);
		}
	}
}

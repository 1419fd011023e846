/*
 * Copies the system into a new ensemble, sorts the copy's reset points into outputs and inputs,
 * and stops unless there is a single output. Each input that isConnected finds unreached then gets
 * a new reset connection added to the copy. ResetValidator uses the same isConnected check.
 */
package com.torrazo.sopcmodel.transforms.reset;

import java.util.ArrayList;
import java.util.List;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Connection;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.util.ElementUtils;

/**
 * Connects resets: in a copy of the system, each reset input that no connection reaches is
 * connected from the reset output when the system has exactly one.
 */
public class ResetUpgradeTransform {

	/**
	 * The connection point type looked for, and the type given to each added connection.
	 */
	public static final String RESET = "reset";

	public static IModule doResetTransform(IModule system, ILibrarian librarian, IMessageLogger logger) {
		Ensemble result = Ensemble.create();
		EnsembleUtils.cloneEnsemble(system, result);
		List<IConnectionPoint> sources = new ArrayList<IConnectionPoint>();
		List<IConnectionPoint> sinks = new ArrayList<IConnectionPoint>();
		for (IModule m : result.getModules())
			for (IConnectionPoint p : m.getConnectionPoints())
				if (RESET.equals(p.getType()))
					(p.isStart() ? sources : sinks).add(p);
		// With no output, or with two or more, there is no single source to choose, so the copy
		// comes back unchanged.
		if (sources.size() != 1)
			return result;
		for (IConnectionPoint sink : sinks)
			if (!isConnected(result, sink)) {
				IConnection c = Connection.create(RESET, sources.get(0), sink);
				c.setName(ElementUtils.getConnectionPointFullName(sources.get(0)) + "/" + ElementUtils.getConnectionPointFullName(sink));
				result.addElement(c);
			}
		return result;
	}

	/**
	 * Matches ends by full name rather than by object, and counts a connection of any type whose
	 * end has that name; connections with no end are skipped.
	 */
	static boolean isConnected(Ensemble system, IConnectionPoint sink) {
		String name = ElementUtils.getConnectionPointFullName(sink);
		for (IConnection c : system.getConnections())
			if (c.getEnd() != null && ElementUtils.getConnectionPointFullName(c.getEnd()).equals(name))
				return true;
		return false;
	}
}

package com.torrazo.sopcdocument;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Connection;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleUtils;
import com.torrazo.sopcmodel.missing.MissingConnection;

/** A design document: the systems it holds and how their parts are made. */
public class Document {

	/**
	 * A connection of the kind from the start point to the end point, both named module.point in
	 * the system. Null when a point is not found (unless allowMissing, which gives a missing
	 * connection), when the start is not a start side or the end not an end side, or when a point
	 * is not of the kind.
	 */
	public static IConnection instantiateConnection(ILibrarian librarian, Ensemble ensemble, String kind, String startName,
			String endName, IMessageLogger logger, boolean allowMissing) {
		IConnectionPoint start = EnsembleUtils.findConnectionPoint(ensemble, startName);
		IConnectionPoint end = EnsembleUtils.findConnectionPoint(ensemble, endName);
		if (start == null || end == null)
			return allowMissing ? MissingConnection.create(startName, endName) : null;
		if (!start.isStart() || end.isStart() || !kind.equals(start.getType()) || !kind.equals(end.getType()))
			return null;
		return Connection.create(kind, start, end);
	}
}

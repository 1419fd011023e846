package com.torrazo.sopcmodel.missing;

import java.util.Map;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElement;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.MissingConnectionPoint;

/**
 * Stands for a connection whose kind no library has, keeping its ends by name and its parameters
 * as text.
 */
public class MissingConnection extends BeanElement implements IConnection {

	/** The type of missing connections and of the missing points they join. */
	public static final String MISSING_CONNECTION_TYPE = "missing";

	private IConnectionPoint start;
	private IConnectionPoint end;
	private Map<String, String> connectionParameters;

	public MissingConnection(BeanElementClass<MissingConnection> elementClass) {
		super(elementClass);
	}

	/** A missing connection between the points of those full names. */
	public static MissingConnection create(String startName, String endName) {
		MissingConnection c = BeanElementClass.newInstance(MissingConnection.class);
		c.start = MissingConnectionPoint.create(startName);
		c.end = MissingConnectionPoint.create(endName);
		return c;
	}

	public String getType() {
		return MISSING_CONNECTION_TYPE;
	}

	public IConnectionPoint getStart() {
		return start;
	}

	public IConnectionPoint getEnd() {
		return end;
	}

	public Map<String, String> getConnectionParameters() {
		return connectionParameters;
	}

	public void setConnectionParameters(Map<String, String> connectionParameters) {
		this.connectionParameters = connectionParameters;
	}
}

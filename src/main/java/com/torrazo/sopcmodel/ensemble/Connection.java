/*
 * Holds one connection of an interface type from a start point to an end point; create is the way
 * to fill one, setting the fields directly after instantiation because there are no setters.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElement;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

/** A connection of one interface type from a start point to an end point. */
public class Connection extends BeanElement implements IConnection {

	private String type;
	private IConnectionPoint start;
	private IConnectionPoint end;

	public Connection(BeanElementClass<Connection> elementClass) {
		super(elementClass);
	}

	public static Connection create(String type, IConnectionPoint start, IConnectionPoint end) {
		// Each call makes its own element class, named after the connection type, so every
		// connection carries a class named for its type.
		BeanElementClass<Connection> ec = BeanElementClass.create(Connection.class, null);
		ec.setName(type);
		Connection c = ec.newInstance();
		c.type = type;
		c.start = start;
		c.end = end;
		return c;
	}

	public String getType() {
		return type;
	}

	public IConnectionPoint getStart() {
		return start;
	}

	public IConnectionPoint getEnd() {
		return end;
	}
}

/*
 * Adds connection-point state to a bean element: a type and a fixed side, an owning module, a list
 * of ports and one associated point. Subclasses can change the type after construction, but the
 * side is fixed by the constructor.
 */
package com.torrazo.sopcmodel.beanelement;

import java.util.ArrayList;
import java.util.List;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IPort;

/** A bean element that is a connection point of a given type and side, holding its ports. */
public class BeanConnectionPoint extends BeanElement implements IMutableConnectionPoint {

	private String type;
	private final boolean start;
	private IModule module;
	private final List<IPort> ports = new ArrayList<IPort>();
	private IConnectionPoint associated;

	protected BeanConnectionPoint(BeanElementClass<?> elementClass, String type, boolean start) {
		super(elementClass);
		this.type = type;
		this.start = start;
	}

	public String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	public boolean isStart() {
		return start;
	}

	public IModule getModule() {
		return module;
	}

	public void setModule(IModule module) {
		this.module = module;
	}

	/**
	 * Returns a copy, so changing the returned list leaves the point's ports untouched; use
	 * addPort and removePort instead.
	 */
	public List<IPort> getPorts() {
		return new ArrayList<IPort>(ports);
	}

	public void addPort(IPort port) {
		ports.add(port);
	}

	public void removePort(IPort port) {
		// addPort allows duplicates, and this removes only the first equal occurrence.
		ports.remove(port);
	}

	/**
	 * Only one associated point is kept: each call replaces the previous one, and
	 * getAssociatedClockReset returns it.
	 */
	public void addAssociatedConnectionPoint(IConnectionPoint point) {
		associated = point;
	}

	public IConnectionPoint getAssociatedClockReset() {
		return associated;
	}
}

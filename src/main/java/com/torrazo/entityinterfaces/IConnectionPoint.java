package com.torrazo.entityinterfaces;

import java.util.List;

/** An interface of a module: a typed group of ports at its start or end side. */
public interface IConnectionPoint extends IElement {
	/** The interface type, such as clock or conduit. */
	String getType();

	/** True at the side a connection starts from (a master or source). */
	boolean isStart();

	IModule getModule();

	List<IPort> getPorts();
}

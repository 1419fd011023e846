package com.torrazo.entityinterfaces;

/** A connection point whose ports and module can be changed. */
public interface IMutableConnectionPoint extends IConnectionPoint {
	void setModule(IModule module);

	void addPort(IPort port);

	void removePort(IPort port);

	/** Links the clock or reset point that this point runs on. */
	void addAssociatedConnectionPoint(IConnectionPoint point);

	/** The clock or reset point linked to this point, or null. */
	IConnectionPoint getAssociatedClockReset();
}

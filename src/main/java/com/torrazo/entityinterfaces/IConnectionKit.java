package com.torrazo.entityinterfaces;

/** The classes of the two sides of one interface type. */
public interface IConnectionKit {
	/** The class of the start side when start is true, else of the end side. */
	IElementClass<IMutableConnectionPoint> getConnectionPoint(boolean start);
}

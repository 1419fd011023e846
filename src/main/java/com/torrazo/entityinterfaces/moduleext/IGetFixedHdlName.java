package com.torrazo.entityinterfaces.moduleext;

/** A module whose HDL module name is fixed rather than made from its class name. */
public interface IGetFixedHdlName {
	/** The name, or null when it is not fixed. */
	String getFixedHdlName();
}

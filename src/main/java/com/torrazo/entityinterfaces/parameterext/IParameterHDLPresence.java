package com.torrazo.entityinterfaces.parameterext;

/** Whether a parameter is also a parameter of the module's HDL. */
public interface IParameterHDLPresence {
	boolean isExistsOnChildHdl();
}

package com.torrazo.entityinterfaces.parameterext;

/** A parameter that is an HDL generic, with its HDL type. */
public interface IParameterHDLType {
	public enum VHDLGenericType {
		INTEGER,
		NATURAL,
		POSITIVE,
		BOOLEAN,
		STD_LOGIC,
		STD_LOGIC_VECTOR,
		STRING,
	}

	VHDLGenericType getParameterHDLType();
}

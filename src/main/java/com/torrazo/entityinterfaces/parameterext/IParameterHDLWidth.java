package com.torrazo.entityinterfaces.parameterext;

/** A vector parameter's width, as a number or an expression of other parameters. */
public interface IParameterHDLWidth {
	String getParameterHDLWidthExpr();
}

package com.torrazo.entityinterfaces;

/** A connection from a start connection point to an end one. */
public interface IConnection extends IElement {
	String getType();

	IConnectionPoint getStart();

	IConnectionPoint getEnd();
}

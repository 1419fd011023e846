package com.torrazo.entityinterfaces;

/** A named element of a design: a module, a connection or an interface. */
public interface IElement {
	String getName();
}

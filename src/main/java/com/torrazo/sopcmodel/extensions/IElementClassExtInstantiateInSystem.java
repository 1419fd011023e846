package com.torrazo.sopcmodel.extensions;

/** A module class whose instances are instantiated in the system module. */
public interface IElementClassExtInstantiateInSystem {
}

package com.torrazo.entityinterfaces.moduleext;

/** A module made of other modules. */
public interface IModuleSystem {
}

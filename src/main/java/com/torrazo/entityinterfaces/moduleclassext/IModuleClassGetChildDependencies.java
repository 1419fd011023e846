package com.torrazo.entityinterfaces.moduleclassext;

/** A module class that names the classes of its children. */
public interface IModuleClassGetChildDependencies {
}

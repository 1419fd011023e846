package com.torrazo.entityinterfaces.moduleclassext;

/** A module class whose instances can stand for any of its variants. */
public interface IModuleClassSuperset {
}

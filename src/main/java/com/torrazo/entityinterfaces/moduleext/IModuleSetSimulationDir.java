package com.torrazo.entityinterfaces.moduleext;

/** A module told where the simulation files go. */
public interface IModuleSetSimulationDir {
}

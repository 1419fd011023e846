package com.torrazo.entityinterfaces.etcprivate.moduleext.simulation;

import java.util.Collection;

/** A module whose outputs are wired straight from its inputs, as groups of port names. */
public interface IModuleGetDirectPaths {
	Collection<Collection<String>> getDirectPaths();
}

package com.torrazo.entityinterfaces.moduleext;

/** A module with terminated ports that still names them in its PTF description. */
public interface ITerminatedPortsPtfPresence {
}

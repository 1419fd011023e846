package com.torrazo.tcl.interpreter;

import tcl.lang.Command;

/**
 * A command registered with a SimpleTCLInterpreter, described by the kind of thing it does and
 * whether it is still offered.
 */
public interface ISimpleTclCommand extends Command {

	public enum CommandType {
		ADD,
		GET,
		LIST,
		OTHER,
		REMOVE,
		SET,
	}

	public enum EStatus {
		ACTIVE,
		DEPRECATED,
	}

	/** The name that scripts call the command by. */
	String getName();
}

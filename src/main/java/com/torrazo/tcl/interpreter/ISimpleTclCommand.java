package com.torrazo.tcl.interpreter;

/**
 * A command registered with a SimpleTCLInterpreter, described by the kind of thing it does and
 * whether it is still offered.
 */
public interface ISimpleTclCommand {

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
}

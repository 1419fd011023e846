package com.torrazo.tcl.interpreter;

/**
 * Thrown by a command's Java method to stop the running script with a Tcl error carrying the
 * message.
 */
public class RuntimeTclError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RuntimeTclError(String message) {
		super(message);
	}
}

package com.torrazo.utilities.altNode;

/** A text that cannot be read into nodes. */
public class AltNodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AltNodeException(String message, Throwable cause) {
		super(message, cause);
	}
}

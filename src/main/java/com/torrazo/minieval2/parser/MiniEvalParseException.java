package com.torrazo.minieval2.parser;

/** An expression text that is not an expression. */
public class MiniEvalParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public MiniEvalParseException(String message) {
		super(message);
	}
}

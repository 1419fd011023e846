package com.torrazo.minieval2.dataflow;

/** The operators of an expression; LOOKUP reads a variable. */
public enum OPERATOR {
	ADD,
	MINUS,
	MULTIPLY,
	DIVIDE,
	LOOKUP,
}

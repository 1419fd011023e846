package com.torrazo.minieval2;

import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.minieval2.parser.MiniEvalParseException;

/** Evaluates expressions. */
public interface IMiniEval2 {
	/**
	 * The value of the expression with its variables read from the symbols; an unknown variable
	 * or a division by zero is an IllegalArgumentException or ArithmeticException.
	 */
	MiniEvalValue evaluate(MiniEvalExpression expression, IMiniEval2SymbolTable symbols) throws MiniEvalParseException;
}

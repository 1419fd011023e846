package com.torrazo.minieval2;

import com.torrazo.minieval2.dataflow.MiniEvalValue;

/** The values of the variables an expression reads. */
public interface IMiniEval2SymbolTable {
	boolean contains(String name);

	/** The variable's value, or null when it has none. */
	MiniEvalValue get(String name);
}

/*
 * Collects the distinct operators of an expression from its flattened node list and skips constant
 * leaves. An EnumSet keeps each operator once, in declaration order. An expression not yet parsed
 * is parsed here, so a bad text throws.
 */
package com.torrazo.minieval2.visitors;

import java.util.Collection;
import java.util.EnumSet;

import com.torrazo.minieval2.MiniEvalExpression;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.parser.MiniEvalParseException;

/** The operators an expression uses. */
public class ContainsOps {

	public static Collection<OPERATOR> getOperators(MiniEvalExpression expression) throws MiniEvalParseException {
		Collection<OPERATOR> ops = EnumSet.noneOf(OPERATOR.class);
		for (MiniEvalExpression.Node node : expression.getNodes())
			if (node.getOperator() != null)
				ops.add(node.getOperator());
		return ops;
	}
}

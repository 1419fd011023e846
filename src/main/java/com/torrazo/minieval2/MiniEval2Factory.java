/*
 * Builds an evaluator that folds a parsed expression tree bottom-up in BigInteger arithmetic. The
 * public evaluate asks the expression for its root, which parses the text on first use and may
 * throw the parse exception. It then recurses through the nodes, reads each variable from the
 * symbol table, and wraps the final integer in a MiniEvalValue.
 */
package com.torrazo.minieval2;

import java.math.BigInteger;

import com.torrazo.minieval2.MiniEvalExpression.Node;
import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.minieval2.parser.MiniEvalParseException;

/** Makes the evaluator of integer expressions. */
public class MiniEval2Factory {

	public static IMiniEval2 createMiniEval() {
		return new IMiniEval2() {
			public MiniEvalValue evaluate(MiniEvalExpression expression, IMiniEval2SymbolTable symbols)
					throws MiniEvalParseException {
				return new MiniEvalValue(evaluate(expression.getRoot(), symbols));
			}

			private BigInteger evaluate(Node node, IMiniEval2SymbolTable symbols) {
				// A node without an operator is a constant leaf.
				if (node.getOperator() == null)
					return node.getConstant();
				switch (node.getOperator()) {
				case LOOKUP:
					MiniEvalValue value = symbols.get(node.getName());
					// A missing symbol throws rather than counting as zero; contains() is not
					// consulted.
					if (value == null)
						throw new IllegalArgumentException("no value for " + node.getName());
					return value.getIntValue();
				case MINUS:
					// With one operand, MINUS is negation, so -5 gives -5; with two, it is
					// subtraction.
					if (node.getOperands().size() == 1)
						return evaluate(node.getOperands().get(0), symbols).negate();
					return evaluate(node.getOperands().get(0), symbols).subtract(evaluate(node.getOperands().get(1), symbols));
				case ADD:
					return evaluate(node.getOperands().get(0), symbols).add(evaluate(node.getOperands().get(1), symbols));
				case MULTIPLY:
					return evaluate(node.getOperands().get(0), symbols).multiply(evaluate(node.getOperands().get(1), symbols));
				// Any other operator is taken as DIVIDE. BigInteger.divide truncates toward zero,
				// so 7/2 gives 3 and -7/2 gives -3, and a zero divisor throws ArithmeticException.
				default:
					return evaluate(node.getOperands().get(0), symbols).divide(evaluate(node.getOperands().get(1), symbols));
				}
			}
		};
	}
}

package com.torrazo.minieval2.visitors;

import java.util.Collection;
import java.util.LinkedHashSet;

import com.torrazo.minieval2.MiniEvalExpression;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.parser.MiniEvalParseException;

/** The names of the variables an expression reads, each once, in order. */
public class ContainsVariables {

	public static Collection<String> getVariables(MiniEvalExpression expression) throws MiniEvalParseException {
		// Scans the pre-order node list for LOOKUP nodes. The LinkedHashSet drops repeats and
		// keeps first-seen order, so W*2+W-H gives W, then H. An unparsed expression is parsed
		// here and may throw.
		Collection<String> names = new LinkedHashSet<String>();
		for (MiniEvalExpression.Node node : expression.getNodes())
			if (node.getOperator() == OPERATOR.LOOKUP)
				names.add(node.getName());
		return names;
	}
}

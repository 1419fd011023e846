/*
 * Tests MiniEval2 expressions against a fixed two-name symbol table. The evaluate helper parses
 * the text, evaluates it with the factory's evaluator and narrows the result to an int. The
 * visitor classes report the operators and variable names an expression uses.
 */
package com.torrazo.minieval2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.parser.MiniEvalParseException;
import com.torrazo.minieval2.visitors.ContainsOps;
import com.torrazo.minieval2.visitors.ContainsVariables;

class MiniEvalExpressionTest {

	private static final IMiniEval2SymbolTable PARAMETERS = new IMiniEval2SymbolTable() {
		final Map<String, String> values = Map.of("WIDTH", "8", "DEPTH", "0x10");

		public boolean contains(String name) {
			return values.containsKey(name);
		}

		public MiniEvalValue get(String name) {
			// A name that is not in the table yields null rather than a value.
			return contains(name) ? MiniEvalValue.createValue(values.get(name)) : null;
		}
	};

	private static int evaluate(String text) throws MiniEvalParseException {
		return MiniEval2Factory.createMiniEval().evaluate(MiniEvalExpression.create(text), PARAMETERS).getIntValue().intValue();
	}

	@Test
	void evaluatesWithPrecedenceAgainstTheSymbols() throws Exception {
		assertEquals(15, evaluate("WIDTH*2-1"));
		// (8 + 16) / 6 is 4 only when DEPTH's text 0x10 is read as hexadecimal.
		assertEquals(4, evaluate("(WIDTH + DEPTH) / 6"));
		assertEquals(-7, evaluate("-WIDTH+1"));
		// Subtraction groups from the left: (8-4)-2 is 2, where 8-(4-2) would be 6.
		assertEquals(2, evaluate("8-4-2"));
		MiniEvalExpression e = MiniEvalExpression.create("DEPTH*(WIDTH-1)+DEPTH");
		assertEquals(EnumSet.of(OPERATOR.LOOKUP, OPERATOR.MULTIPLY, OPERATOR.MINUS, OPERATOR.ADD), ContainsOps.getOperators(e));
		// DEPTH appears twice in the text but is listed once.
		assertEquals(List.of("DEPTH", "WIDTH"), List.copyOf(ContainsVariables.getVariables(e)));
	}

	@Test
	void badTextIsAParseErrorAndAnUnknownNameIsRefused() {
		assertThrows(MiniEvalParseException.class, () -> ContainsOps.getOperators(MiniEvalExpression.create("WIDTH*")));
		assertThrows(MiniEvalParseException.class, () -> evaluate("(WIDTH-1"));
		assertThrows(MiniEvalParseException.class, () -> evaluate("WIDTH % 2"));
		// A name the table does not contain is an evaluation error, IllegalArgumentException, not
		// a parse error.
		assertThrows(IllegalArgumentException.class, () -> evaluate("SIZE-1"));
	}
}

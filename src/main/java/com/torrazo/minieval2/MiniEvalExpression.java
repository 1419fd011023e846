/*
 * Parses an integer expression text lazily into a tree of Nodes by recursive descent. sum handles
 * + and -, product handles * and /, and unary handles negation, parentheses, numbers and names.
 * Each level calls the next, so * and / bind tighter than + and -. One shared cursor, pos, walks
 * the text, the first successful parse is cached in root, and getNodes flattens that tree for the
 * visitor classes.
 */
package com.torrazo.minieval2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.torrazo.minieval2.dataflow.MiniEvalValue;
import com.torrazo.minieval2.dataflow.OPERATOR;
import com.torrazo.minieval2.parser.MiniEvalParseException;

/**
 * An integer expression such as WIDTH*2-1: integers, variable names, + - * / (integer division),
 * unary minus and parentheses. The text is parsed when the tree is first asked for.
 */
public class MiniEvalExpression {

	/** A constant (no operator), a variable (LOOKUP) or an operator with its operands. */
	public static class Node {
		private final OPERATOR operator;
		private final BigInteger constant;
		private final String name;
		private final List<Node> operands;

		Node(OPERATOR operator, BigInteger constant, String name, Node... operands) {
			this.operator = operator;
			this.constant = constant;
			this.name = name;
			this.operands = Arrays.asList(operands);
		}

		public OPERATOR getOperator() {
			return operator;
		}

		public BigInteger getConstant() {
			return constant;
		}

		public String getName() {
			return name;
		}

		public List<Node> getOperands() {
			return operands;
		}
	}

	private final String text;
	/**
	 * Stays null until a parse succeeds; after a failed parse it is still null, so the next
	 * getRoot parses again.
	 */
	private Node root;
	/**
	 * Parse cursor shared by every parser method; it is meaningful only while getRoot is parsing.
	 */
	private int pos;

	private MiniEvalExpression(String text) {
		this.text = text;
	}

	public static MiniEvalExpression create(String text) {
		return new MiniEvalExpression(text);
	}

	public Node getRoot() throws MiniEvalParseException {
		if (root == null) {
			if (text == null)
				throw new MiniEvalParseException("no expression");
			pos = 0;
			Node parsed = sum();
			skipSpace();
			// Text left over after the longest expression is an error. For "2 3" the parse stops
			// after 2, and the error reports position 3.
			if (pos < text.length())
				throw error();
			root = parsed;
		}
		return root;
	}

	private Node sum() throws MiniEvalParseException {
		Node left = product();
		while (peek('+') || peek('-')) {
			// The loop builds left-associative trees, so 10-3-2 is (10-3)-2, which is 5.
			OPERATOR op = text.charAt(pos++) == '+' ? OPERATOR.ADD : OPERATOR.MINUS;
			left = new Node(op, null, null, left, product());
		}
		return left;
	}

	private Node product() throws MiniEvalParseException {
		Node left = unary();
		while (peek('*') || peek('/')) {
			OPERATOR op = text.charAt(pos++) == '*' ? OPERATOR.MULTIPLY : OPERATOR.DIVIDE;
			left = new Node(op, null, null, left, unary());
		}
		return left;
	}

	private Node unary() throws MiniEvalParseException {
		if (peek('-')) {
			pos++;
			// Unary minus recurses into unary, so --2 is 2 and -2*3 parses as (-2)*3.
			return new Node(OPERATOR.MINUS, null, null, unary());
		}
		if (peek('(')) {
			pos++;
			Node inner = sum();
			if (!peek(')'))
				throw error();
			pos++;
			return inner;
		}
		int start = pos;
		// A token that starts with a digit runs to the last letter or digit, so a hexadecimal text
		// such as 0x1F stays one token, and an underscore ends it. A NumberFormatException from
		// createValue is reported as a parse error just past the token.
		if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)))
				pos++;
			try {
				return new Node(null, MiniEvalValue.createValue(text.substring(start, pos)).getIntValue(), null);
			} catch (NumberFormatException e) {
				throw error();
			}
		}
		// Otherwise the token is a name of letters, digits and underscores. An empty one, at ")"
		// or at the end of the text, is an error.
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
			pos++;
		if (start == pos)
			throw error();
		return new Node(OPERATOR.LOOKUP, null, text.substring(start, pos));
	}

	/**
	 * Skips whitespace first, so spaces may stand between any tokens, and leaves pos on the next
	 * token.
	 */
	private boolean peek(char c) {
		skipSpace();
		return pos < text.length() && text.charAt(pos) == c;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private MiniEvalParseException error() {
		// The reported position is one-based.
		return new MiniEvalParseException("bad expression \"" + text + "\" at " + (pos + 1));
	}

	/** All nodes of the tree, operators before their operands. */
	public List<Node> getNodes() throws MiniEvalParseException {
		List<Node> nodes = new ArrayList<Node>();
		collect(getRoot(), nodes);
		return nodes;
	}

	/**
	 * Pre-order depth-first walk: each operator comes before its operands, and the left operand
	 * before the right.
	 */
	private static void collect(Node node, List<Node> nodes) {
		nodes.add(node);
		for (Node operand : node.operands)
			collect(operand, nodes);
	}

	@Override
	public String toString() {
		return text;
	}
}

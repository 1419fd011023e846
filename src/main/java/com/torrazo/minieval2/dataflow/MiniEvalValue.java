package com.torrazo.minieval2.dataflow;

import java.math.BigInteger;

/** An integer value of an expression. */
public class MiniEvalValue {

	private final BigInteger value;

	public MiniEvalValue(BigInteger value) {
		this.value = value;
	}

	/** The value of a decimal integer text, or a hexadecimal one after 0x. */
	public static MiniEvalValue createValue(String text) {
		text = text.trim();
		boolean negative = text.startsWith("-");
		String digits = negative ? text.substring(1) : text;
		BigInteger v = digits.startsWith("0x") || digits.startsWith("0X") ? new BigInteger(digits.substring(2), 16)
				: new BigInteger(digits);
		return new MiniEvalValue(negative ? v.negate() : v);
	}

	public BigInteger getIntValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}

package com.torrazo.minieval2.dataflow;

import java.math.BigInteger;

import com.torrazo.utilities.AltString;

/** An integer value of an expression. */
public class MiniEvalValue {

	private final BigInteger value;

	public MiniEvalValue(BigInteger value) {
		this.value = value;
	}

	/** The value of a decimal integer text, or a hexadecimal one after 0x. */
	public static MiniEvalValue createValue(String text) {
		return new MiniEvalValue(AltString.stringToBig(text));
	}

	public BigInteger getIntValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}

package com.torrazo.entityinterfaces;

/** A port of a connection point. */
public interface IPort {

	public enum Direction {
		Input,
		Output,
		Bidir,
	}

	/** How the port is typed in VHDL: one bit, or a vector even when one bit wide. */
	public enum VhdlType {
		STD_LOGIC,
		STD_LOGIC_VECTOR,
	}

	String getName();

	String getRole();

	Direction getDirection();

	/** The width in bits; 0 or less while it is not known. */
	int getWidth();

	int getLowerBound();

	VhdlType getVhdlType();

	/** The width as written, a number or an expression of parameters such as WIDTH*2. */
	String getVhdlWidthExpression();

	boolean hasExtension(Class<?> extension);

	<E> E getExtension(Class<E> extension);
}

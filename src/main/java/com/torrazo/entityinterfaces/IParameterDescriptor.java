package com.torrazo.entityinterfaces;

import java.util.List;

/** A parameter: its type, default value, allowed ranges and how it is shown. */
public interface IParameterDescriptor<T> extends IParameterStatics<T> {

	/** The units a number is in. */
	public enum EUnits {
		NONE,
		BITS,
		BYTES,
		CYCLES,
		HERTZ,
		KILOHERTZ,
		MEGAHERTZ,
		NANOSECONDS,
		PERCENT,
	}

	/** Values from low to high; a high bound that is not a number (such as *) has no limit. */
	public interface Range<T> {
		Object getLow();

		Object getHigh();
	}

	T getDefaultValue();

	String getDefaultValueString();

	String getDisplayName();

	List<Range> getLegalRanges();

	EUnits getUnits();

	boolean isDerived();

	boolean isVisible();

	boolean isEnabled();
}

package com.torrazo.entityinterfaces.portext;

import java.util.List;

/** A port made of bit ranges of other signals, its least significant fragment first. */
public interface IPortFragmentList {

	/** Bits lsb to lsb+width-1 of the named signal. */
	public interface IFragment {
		String getName();

		int getLsb();

		int getWidth();
	}

	List<IFragment> getFragmentList();
}

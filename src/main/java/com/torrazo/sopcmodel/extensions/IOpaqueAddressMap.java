package com.torrazo.sopcmodel.extensions;

/** A module that may hide the address map behind it. */
public interface IOpaqueAddressMap {
	boolean isOpaque();
}

package com.torrazo.librarianinterfaces;

/** A version such as 13.1. */
public interface IVersion {
	/** The numbers of the version in order, or null when it has none. */
	int[] getNumbers();

	/** The numbers joined by dots. */
	String getShortString();
}

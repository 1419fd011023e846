package com.torrazo.librarianinterfaces;

/** What a library knows of one class without building it, and the way to build it. */
public interface ICatalogCard {
	String getName();

	/** The object of the given kind that the card stands for, built on request, or null. */
	<T> T getObject(Class<T> kind);
}

package com.torrazo.librarianinterfaces;

/** The keys of the text tags a catalog card carries. */
public enum ECatalogCardTag {
	AUTHORSHIP,
	CONNECTION_TYPES,
	INTERNAL_COMPONENT,
}

package com.torrazo.librarianinterfaces;

import java.util.Collection;

import com.torrazo.entityinterfaces.message.IMessageLogger;

/** The catalog of the classes a design can use. */
public interface ILibrarian {
	/** The cards whose type is the given kind. */
	Collection<ICatalogCard> getCatalog(Class<?> type);

	/**
	 * The card of the given type (and subtype, when not null) and name; with a null version the
	 * newest one, else the one of that version; null when there is none.
	 */
	ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype, String name, IVersion version, IMessageLogger logger);
}

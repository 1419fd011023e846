/*
 * Keeps catalog cards in a list in the order they were added and answers each lookup by scanning
 * that list. getCatalog filters by type alone. findCatalogCard also filters by subtype and name,
 * then picks the card whose version matches, or the newest card when no version is given.
 */
package com.torrazo.sopclibrary.conan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.Version;

/** A catalog held in memory: the cards added to it, found by type, subtype, name and version. */
public class ConanLibrarian implements ILibrarian {

	private final List<CatalogCard> cards = new ArrayList<CatalogCard>();

	public void addCard(CatalogCard card) {
		cards.add(card);
	}

	public Collection<ICatalogCard> getCatalog(Class<?> type) {
		List<ICatalogCard> result = new ArrayList<ICatalogCard>();
		for (CatalogCard card : cards)
			if (card.getType() == type)
				result.add(card);
		return result;
	}

	/** The name is matched ignoring case; without a version, the newest card. */
	public ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype, String name, IVersion version, IMessageLogger logger) {
		CatalogCard found = null;
		for (CatalogCard card : cards) {
			// Type and subtype are compared by class identity, so a card of a subclass does not
			// match. A null subtype matches any card, and a card without a name, or a null name,
			// never matches.
			if (card.getType() != type || (subtype != null && card.getSubtype() != subtype) || card.getName() == null
					|| !card.getName().equalsIgnoreCase(name))
				continue;
			IVersion v = card.getVersion() == null ? Version.create() : card.getVersion();
			if (version != null) {
				// The requested version is rebuilt from its short string, so only that form is
				// compared. The first card equal to it is returned at once.
				if (Version.create(version.getShortString()).compareTo(v) == 0)
					return card;
			} else if (found == null || Version.create(v.getShortString()).compareTo(found.getVersion() == null ? Version.create() : found.getVersion()) > 0) {
				found = card;
			}
		}
		return found;
	}
}

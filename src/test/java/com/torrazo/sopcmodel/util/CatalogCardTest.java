package com.torrazo.sopcmodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.librarianinterfaces.ECatalogCardTag;

class CatalogCardTest {

	@Test
	void aCopyIsChangedWithoutChangingTheOriginal() {
		CatalogCard card = CatalogCard.create();
		card.setName("fifo");
		card.setVersion(Version.create("13.1"));
		card.setCategories(new String[] {"Memory"});
		assertEquals("fifo", card.getDisplayName());

		CatalogCard copy = CatalogCard.create(card);
		copy.setDisplayName("FIFO Buffer");
		copy.getTags().put(ECatalogCardTag.AUTHORSHIP, "me");
		copy.getCategories().add("Bridges");

		assertEquals("FIFO Buffer", copy.getDisplayName());
		assertEquals("fifo", card.getDisplayName());
		assertNull(card.getTag(ECatalogCardTag.AUTHORSHIP));
		assertEquals(List.of("Memory"), card.getCategories());
		assertEquals(List.of("Memory", "Bridges"), copy.getCategories());
		assertEquals("13.1", Version.toString(copy.getVersion()));
	}

	@Test
	void versionsCompareNumberByNumber() {
		assertEquals(-1, Integer.signum(Version.create("9.1").compareTo(Version.create("10.0"))));
		assertEquals(0, Version.create("10").compareTo(Version.create("10.0")));
		assertNull(Version.create("latest").getNumbers());
	}
}

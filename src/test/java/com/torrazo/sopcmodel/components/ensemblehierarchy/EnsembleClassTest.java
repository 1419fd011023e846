/*
 * Tests that EnsembleClass metadata setters act on the ensemble's current catalog card, while a
 * card fetched before them keeps its own display name; categories keep duplicates in order, and
 * getCategory gives the first.
 */
package com.torrazo.sopcmodel.components.ensemblehierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.sopcmodel.util.CatalogCard;

class EnsembleClassTest {

	@Test
	void metadataChangesInstallACopyOfTheCard() {
		EnsembleClass ec = EnsembleClass.create("nest", null);
		CatalogCard before = ec.getEnsemble().getCatalogCard();
		ec.setDisplayName("Nested");
		ec.addCategory("Systems");
		ec.addCategory("Systems");
		ec.setAuthorship("me");
		assertEquals("Nested Ensemble", before.getDisplayName());
		assertEquals("Nested", ec.getDisplayName());
		assertEquals(List.of("Systems", "Systems"), ec.getCategories());
		assertEquals("Systems", ec.getCategory());
		// Authorship is read back from the card the ensemble holds now.
		assertEquals("me", ec.getEnsemble().getCatalogCard().getTag(ECatalogCardTag.AUTHORSHIP));
	}
}

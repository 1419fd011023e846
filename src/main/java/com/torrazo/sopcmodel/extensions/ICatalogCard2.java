package com.torrazo.sopcmodel.extensions;

import com.torrazo.librarianinterfaces.ICatalogCard;

/** A catalog card that a file factory made. */
public interface ICatalogCard2 extends ICatalogCard {
	void setFactoryName(String factoryName);
}

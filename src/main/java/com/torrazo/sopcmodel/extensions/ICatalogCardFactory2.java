package com.torrazo.sopcmodel.extensions;

import java.io.File;
import java.util.Collection;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;

/** Makes catalog cards of the files whose names end with one of its extensions. */
public interface ICatalogCardFactory2 {
	Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger);

	String[] getFileExtensions();
}

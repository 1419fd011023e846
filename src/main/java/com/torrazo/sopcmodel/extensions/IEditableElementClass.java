package com.torrazo.sopcmodel.extensions;

import java.io.File;

/** An element class that an editor can open. */
public interface IEditableElementClass {
	boolean displayAsUpgrade();

	/** The file the class is kept in, or null. */
	File getClassFile();

	/** The object of that kind that is edited, or null. */
	<T> T getObject(Class<T> kind);
}

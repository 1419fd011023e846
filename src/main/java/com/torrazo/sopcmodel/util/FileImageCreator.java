/*
 * Adds a file path, fixed at construction, to the name and display name that ImageCreator holds.
 */
package com.torrazo.sopcmodel.util;

/** A picture read from a file. */
public class FileImageCreator extends ImageCreator {

	private final String filePath;

	public FileImageCreator(String name, String displayName, String filePath) {
		super(name, displayName);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}

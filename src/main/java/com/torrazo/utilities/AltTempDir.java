package com.torrazo.utilities;

import java.io.File;

/** A temporary directory made for one piece of work and deleted after it. */
public class AltTempDir {

	private final String path;

	public AltTempDir(String prefix) {
		path = AltFile.createTempDir(prefix);
	}

	/** The directory, emptied of anything put in it before. */
	public File getCleanDir() {
		AltFile.deleteDirectory(path);
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}

	public void delete() {
		AltFile.deleteDirectory(path);
	}
}

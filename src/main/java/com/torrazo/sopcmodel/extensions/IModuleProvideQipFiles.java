package com.torrazo.sopcmodel.extensions;

import java.util.List;

/** A module that lists its files for the project's QIP file. */
public interface IModuleProvideQipFiles {
	/** The files, relative to the QIP file. */
	List<String> getFilenamesForQip(String qipFilePath);
}

package com.torrazo.version;

/** The version of the tool, written into generated files and caches. */
public class AlteraVersion {

	public static final String VERSION = "10.1";

	public static String getAlteraVersion() {
		return VERSION;
	}
}

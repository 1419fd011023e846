package com.torrazo.utilities;

/** The process's surroundings. */
public class AltSystem {

	/** The environment variable's value, or null when it is not set. */
	public static String getenv(String name) {
		return System.getenv(name);
	}
}

package com.torrazo.sopc.generator;

import com.torrazo.utilities.StringResource;

/** The keys of the generator's messages. */
public enum UtilMsgs {
	INTERNAL_ERROR,
	NO_FILESET,;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}

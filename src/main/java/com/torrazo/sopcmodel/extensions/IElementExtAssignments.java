package com.torrazo.sopcmodel.extensions;

import java.util.Map;

/** Named text settings carried by an element into the generated project. */
public interface IElementExtAssignments {
	/** All assignments, the inherited ones included. */
	Map<String, String> getExtAssignments();
}

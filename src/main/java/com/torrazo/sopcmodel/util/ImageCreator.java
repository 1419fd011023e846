/*
 * Holds a picture item's fixed name and display name beside a changeable list of display hints.
 */
package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.List;

import com.torrazo.sopcmodel.extensions.IParameterGroups2;

/** A picture shown among a module's parameters. */
public abstract class ImageCreator implements IParameterGroups2.IDisplayItem {

	private final String name;
	private final String displayName;
	private List<String> displayHints = new ArrayList<String>();

	protected ImageCreator(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the held list itself, so changes to it change the item.
	 */
	public List<String> getDisplayHints() {
		return displayHints;
	}

	/**
	 * Copies the given list, so the caller's later changes do not reach it; a null list throws
	 * NullPointerException.
	 */
	public void setDisplayHints(List<String> displayHints) {
		this.displayHints = new ArrayList<String>(displayHints);
	}
}

/*
 * Holds a module's parameters as an ordered list of named groups, each an ordered list of display
 * items. A DisplayParameter wraps a parameter descriptor, and a DisplayText carries a name,
 * display name, text and hints. Callers create groups, or find them by name with addOrGetGroup,
 * then append items in the order they are to be shown. The lists are returned live, so later
 * additions show through earlier getters.
 */
package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.List;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;

/** A module's parameters laid out in groups of display items, groups nesting in groups. */
public class ParameterGroups implements IParameterGroups2 {

	/** A parameter shown in a group. */
	static class DisplayParameter implements IDisplayParameter {
		private final IParameterDescriptor<?> pd;

		DisplayParameter(IParameterDescriptor<?> pd) {
			this.pd = pd;
		}

		public String getName() {
			return pd.getName();
		}

		public IParameterDescriptor<?> getParameterDescriptor() {
			return pd;
		}
	}

	/** A text shown in a group. */
	static class DisplayText implements IDisplayItem {
		private final String name;
		final String displayName;
		final String text;
		final List<String> hints;

		DisplayText(String name, String displayName, String text, List<String> hints) {
			this.name = name;
			this.displayName = displayName;
			this.text = text;
			this.hints = hints;
		}

		public String getName() {
			return name;
		}
	}

	public static class ParameterGroup implements IParameterGroup {
		private final String name;
		private String displayName;
		/**
		 * Hints accumulate across addHints calls in call order, and duplicates are kept.
		 */
		private final List<String> hints = new ArrayList<String>();
		private final List<IDisplayItem> items = new ArrayList<IDisplayItem>();

		public ParameterGroup(String name, String displayName) {
			this.name = name;
			this.displayName = displayName;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void addHints(List<String> hints) {
			this.hints.addAll(hints);
		}

		public void addItem(IDisplayItem item) {
			items.add(item);
		}

		public void addParameter(IParameterDescriptor<?> pd) {
			items.add(new DisplayParameter(pd));
		}

		public void addText(String name, String displayName, String text, List<String> hints) {
			items.add(new DisplayText(name, displayName, text, hints));
		}

		/**
		 * Returns the group's own list, not a copy, so changes made through it change the group.
		 */
		public List<IDisplayItem> getDisplayItems() {
			return items;
		}
	}

	private final List<IParameterGroup> groups = new ArrayList<IParameterGroup>();

	public List<IParameterGroup> getGroups() {
		return groups;
	}

	public void addGroup(ParameterGroup group) {
		groups.add(group);
	}

	/** The top-level group of that name, added when there is none. */
	public ParameterGroup addOrGetGroup(String name) {
		// Linear search by exact, case-sensitive name. When addGroup has added two groups of one
		// name, the first is returned; a group of another IParameterGroup class with that name,
		// put in through getGroups, makes the cast throw ClassCastException.
		for (IParameterGroup g : groups)
			if (g.getName().equals(name))
				return (ParameterGroup) g;
		// A new group's display name starts as its name, so addOrGetGroup("Timing") gives a group
		// named and shown as Timing until setDisplayName changes it.
		ParameterGroup group = new ParameterGroup(name, name);
		groups.add(group);
		return group;
	}
}

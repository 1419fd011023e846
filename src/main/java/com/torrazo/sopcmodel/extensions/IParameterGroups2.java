package com.torrazo.sopcmodel.extensions;

import java.util.List;

import com.torrazo.entityinterfaces.IParameterDescriptor;

/** How a module's parameters are laid out for display: groups of display items. */
public interface IParameterGroups2 {

	/** Something shown in a group. */
	public interface IDisplayItem {
		String getName();
	}

	public interface IDisplayParameter extends IDisplayItem {
		IParameterDescriptor<?> getParameterDescriptor();
	}

	/** A button that runs an action of the module. */
	public interface IDisplayAction extends IDisplayItem {
	}

	public interface IParameterGroup extends IDisplayItem {
		List<IDisplayItem> getDisplayItems();
	}

	List<IParameterGroup> getGroups();
}

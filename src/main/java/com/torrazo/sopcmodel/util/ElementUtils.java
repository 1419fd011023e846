package com.torrazo.sopcmodel.util;

/** Helpers over elements, their parameters, connection points and ports. */
public class ElementUtils {

	/** The yes/no tags a catalog card carries beside its text tags. */
	public enum ECommonTags {
		COMPONENT_EDITABLE,
		COMPONENT_HIDE_FROM_QSYS,
		COMPONENT_HIDE_FROM_SOPC,
	}
}

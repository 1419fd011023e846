package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.torrazo.entityinterfaces.portext.IPortFieldList;
import com.torrazo.utilities.AltString;

/** The field names of a port, written as a list separated by spaces. */
public class PortFieldList implements IPortFieldList {

	private final List<String> fields;

	private PortFieldList(List<String> fields) {
		this.fields = fields;
	}

	public static PortFieldList create(IPortFieldList list) {
		return new PortFieldList(list.getFields() == null ? null : new ArrayList<String>(list.getFields()));
	}

	/** The fields of a text such as "addr data"; a blank text gives no fields (null). */
	public static PortFieldList fromString(String text) {
		if (AltString.isBlank(text))
			return new PortFieldList(null);
		return new PortFieldList(new ArrayList<String>(Arrays.asList(text.trim().split("[\\s,]+"))));
	}

	public List<String> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return fields == null ? "" : AltString.join(fields, " ");
	}
}

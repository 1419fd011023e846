package com.torrazo.sopcmodel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torrazo.entityinterfaces.portext.IPortFragmentList;

/**
 * The fragments of a port, each written name(msb:lsb), name(bit) for one bit, or name for bit 0.
 */
public class PortFragmentList implements IPortFragmentList {

	private static final Pattern FRAGMENT = Pattern.compile("\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*(?:\\(\\s*(\\d+)\\s*(?::\\s*(\\d+)\\s*)?\\))?\\s*");

	private static class Fragment implements IFragment {
		private final String name;
		private final int lsb;
		private final int width;

		Fragment(String name, int lsb, int width) {
			this.name = name;
			this.lsb = lsb;
			this.width = width;
		}

		public String getName() {
			return name;
		}

		public int getLsb() {
			return lsb;
		}

		public int getWidth() {
			return width;
		}
	}

	private final List<IFragment> fragments;

	private PortFragmentList(List<IFragment> fragments) {
		this.fragments = fragments;
	}

	/** One fragment: bits 0 to width-1 of the named signal. */
	public static PortFragmentList create(String name, int width) {
		List<IFragment> fragments = new ArrayList<IFragment>();
		fragments.add(new Fragment(name, 0, width));
		return new PortFragmentList(fragments);
	}

	/** The fragments written in the texts, or null when one of them is not a fragment. */
	public static PortFragmentList fromStrings(List<String> texts) {
		List<IFragment> fragments = new ArrayList<IFragment>();
		for (String text : texts) {
			Matcher m = FRAGMENT.matcher(text);
			if (!m.matches())
				return null;
			int msb = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			int lsb = m.group(3) == null ? msb : Integer.parseInt(m.group(3));
			if (lsb > msb)
				return null;
			fragments.add(new Fragment(m.group(1), lsb, msb - lsb + 1));
		}
		return new PortFragmentList(fragments);
	}

	/** The texts of the fragments; none for a null list. */
	public static List<String> toStrings(IPortFragmentList list) {
		List<String> texts = new ArrayList<String>();
		if (list == null)
			return texts;
		for (IFragment f : list.getFragmentList()) {
			int msb = f.getLsb() + f.getWidth() - 1;
			texts.add(f.getName() + "(" + (msb == f.getLsb() ? "" + msb : msb + ":" + f.getLsb()) + ")");
		}
		return texts;
	}

	/** The sum of the fragments' widths. */
	public static int getTotalWidth(IPortFragmentList list) {
		int total = 0;
		for (IFragment f : list.getFragmentList())
			total += f.getWidth();
		return total;
	}

	public List<IFragment> getFragmentList() {
		return fragments;
	}
}

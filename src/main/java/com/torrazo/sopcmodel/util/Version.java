package com.torrazo.sopcmodel.util;

import com.torrazo.librarianinterfaces.IVersion;

/** A version written as numbers separated by dots; a version made of no text has no numbers. */
public class Version implements IVersion, Comparable<IVersion> {

	private final int[] numbers;

	private Version(int[] numbers) {
		this.numbers = numbers;
	}

	/** A version without numbers. */
	public static Version create() {
		return new Version(null);
	}

	/** The version of a text such as 13.1; null, blank or non-numeric text gives no numbers. */
	public static Version create(String text) {
		if (text == null || text.trim().length() == 0)
			return create();
		String[] parts = text.trim().split("\\.");
		int[] numbers = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				numbers[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return create();
		}
		return new Version(numbers);
	}

	public int[] getNumbers() {
		return numbers == null ? null : numbers.clone();
	}

	public String getShortString() {
		if (numbers == null)
			return "";
		StringBuilder b = new StringBuilder();
		for (int n : numbers)
			b.append(b.length() == 0 ? "" : ".").append(n);
		return b.toString();
	}

	/** The text of a version, empty for null. */
	public static String toString(IVersion version) {
		return version == null ? "" : version.getShortString();
	}

	/** Number by number, a missing number counting as 0; no numbers is before any. */
	public int compareTo(IVersion other) {
		int[] a = numbers == null ? new int[0] : numbers;
		int[] b = other.getNumbers() == null ? new int[0] : other.getNumbers();
		if (a.length == 0 || b.length == 0)
			return Integer.compare(a.length == 0 ? 0 : 1, b.length == 0 ? 0 : 1);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public String toString() {
		return getShortString();
	}
}

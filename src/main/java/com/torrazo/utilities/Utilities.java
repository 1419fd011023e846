package com.torrazo.utilities;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Small helpers used all over the model. */
public class Utilities {

	public static String nonNull(String s) {
		return s == null ? "" : s;
	}

	public static <T> List<T> nonNull(List<T> list) {
		return list == null ? Collections.<T>emptyList() : list;
	}

	public static <T> Set<T> nonNull(Set<T> set) {
		return set == null ? Collections.<T>emptySet() : set;
	}

	public static <T> Collection<T> nonNull(Collection<T> collection) {
		return collection == null ? Collections.<T>emptyList() : collection;
	}

	public static <K, V> Map<K, V> nonNull(Map<K, V> map) {
		return map == null ? Collections.<K, V>emptyMap() : map;
	}

	/** The constant whose name is the text of name, ignoring case; null when none is. */
	public static <E extends Enum<E>> E valueOf(Class<E> enumClass, Object name) {
		if (name == null)
			return null;
		String s = name instanceof Enum<?> ? ((Enum<?>) name).name() : name.toString();
		for (E e : enumClass.getEnumConstants())
			if (e.name().equalsIgnoreCase(s))
				return e;
		return null;
	}

	/** WIN32, LINUX or SOLARIS for those systems, else the system's name in capitals. */
	public static String getShortOS() {
		String os = System.getProperty("os.name").toUpperCase();
		if (os.startsWith("WINDOWS"))
			return "WIN32";
		if (os.startsWith("SUNOS") || os.startsWith("SOLARIS"))
			return "SOLARIS";
		return os.replace(' ', '_');
	}

	/** How many digits of the base it takes to write x (x >= 0): 255 takes 8 in base 2. */
	public static int digitsNeeded(int x, int base) {
		int digits = 1;
		while (x >= base) {
			x /= base;
			digits++;
		}
		return digits;
	}
}

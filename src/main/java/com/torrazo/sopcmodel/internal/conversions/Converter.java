/*
 * Converts values between text and simple types, or one-level arrays of them, through one shared
 * converter. convert checks canConvert first and returns null for anything it cannot handle or
 * parse, so a null input and a failed parse look the same to callers.
 */
package com.torrazo.sopcmodel.internal.conversions;

import java.lang.reflect.Array;
import java.math.BigInteger;

import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

/**
 * Turns parameter values into text and back: numbers, booleans, BigInteger, enums (by name,
 * ignoring case) and arrays of these as their elements joined by commas.
 */
public class Converter {

	private static final Converter BASIC = new Converter();

	public static Converter getBasicConverter() {
		return BASIC;
	}

	private static boolean isSimple(Class<?> type) {
		type = Misc.upgradePrimitiveType(type);
		return type == String.class || type == Integer.class || type == Long.class || type == Double.class
				|| type == Float.class || type == Boolean.class || type == BigInteger.class || type.isEnum();
	}

	/** True between text and a simple type, or an array of simple types. */
	public boolean canConvert(Class<?> from, Class<?> to) {
		// One side must be String and the other decides the answer, so String to String is allowed
		// and two non-String types never are.
		Class<?> other = from == String.class ? to : to == String.class ? from : null;
		if (other == null)
			return false;
		// Arrays are one level deep only: int[][] fails because its component is itself an array.
		return isSimple(other) || (other.isArray() && isSimple(other.getComponentType()));
	}

	/** The value converted, or null when it cannot be. */
	public Object convert(Object value, Class<?> from, Class<?> to) {
		if (value == null || !canConvert(from, to))
			return null;
		if (to == String.class) {
			if (!from.isArray())
				return value instanceof Enum<?> ? ((Enum<?>) value).name() : value.toString();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++)
				b.append(i == 0 ? "" : ",").append(convert(Array.get(value, i), from.getComponentType(), String.class));
			return b.toString();
		}
		String text = (String) value;
		try {
			if (to.isArray()) {
				// Blank text gives an empty array, and the -1 limit keeps trailing empty parts, so
				// "1,2," yields three parts.
				String[] parts = text.trim().length() == 0 ? new String[0] : text.split(",", -1);
				Object array = Array.newInstance(to.getComponentType(), parts.length);
				for (int i = 0; i < parts.length; i++) {
					// Parts are trimmed, except in String arrays, whose spaces are kept; if any
					// one element fails, the whole array is null.
					Object element = convert(to.getComponentType() == String.class ? parts[i] : parts[i].trim(), String.class,
							to.getComponentType());
					if (element == null)
						return null;
					Array.set(array, i, element);
				}
				return array;
			}
			Class<?> type = Misc.upgradePrimitiveType(to);
			if (type == String.class)
				return text;
			if (type == Integer.class)
				return AltString.stringToInt(text);
			if (type == Long.class)
				return AltString.stringToLong(text);
			if (type == BigInteger.class)
				return AltString.stringToBig(text);
			if (type == Double.class)
				return Double.valueOf(text.trim());
			if (type == Float.class)
				return Float.valueOf(text.trim());
			if (type == Boolean.class) {
				// Accepts true or 1 and false or 0 after trimming, ignoring case; anything else,
				// such as "yes", gives null.
				String t = text.trim().toLowerCase();
				if (t.equals("true") || t.equals("1"))
					return Boolean.TRUE;
				return t.equals("false") || t.equals("0") ? Boolean.FALSE : null;
			}
			return valueOfEnum(type, text.trim());
		} catch (RuntimeException e) {
			// Parse errors such as NumberFormatException become null instead of propagating.
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object valueOfEnum(Class type, String name) {
		return Utilities.valueOf(type, name);
	}
}

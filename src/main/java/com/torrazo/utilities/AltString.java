package com.torrazo.utilities;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers. Integers are decimal, or hexadecimal after 0x, with an optional sign.
 */
public class AltString {

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The same as isNotBlank. */
	public static boolean aintBlank(String s) {
		return !isBlank(s);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first)
				b.append(separator);
			b.append(item);
			first = false;
		}
		return b.toString();
	}

	public static String join(Object[] items, String separator) {
		return join(Arrays.asList(items), separator);
	}

	/** True for true, yes, on and 1 in any case; false for anything else and for null. */
	public static boolean stringToBoolean(String s) {
		if (s == null)
			return false;
		s = s.trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
	}

	public static boolean stringIsInt(String s) {
		try {
			stringToBig(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static BigInteger stringToBig(String s) {
		s = s.trim();
		boolean negative = s.startsWith("-");
		String digits = negative || s.startsWith("+") ? s.substring(1) : s;
		BigInteger result;
		if (digits.startsWith("0x") || digits.startsWith("0X"))
			result = new BigInteger(digits.substring(2), 16);
		else
			result = new BigInteger(digits);
		return negative ? result.negate() : result;
	}

	public static int stringToInt(String s) {
		return stringToBig(s).intValueExact();
	}

	public static long stringToLong(String s) {
		return stringToBig(s).longValueExact();
	}

	public static boolean stringIsDouble(String s) {
		try {
			stringToDouble(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static double stringToDouble(String s) {
		return Double.parseDouble(s.trim());
	}

	/**
	 * x in the radix, padded with zeros to width digits; a negative x is written as its
	 * complement in width digits.
	 */
	public static String bigToRadixString(BigInteger x, int width, int radix) {
		if (x.signum() < 0)
			x = x.add(BigInteger.valueOf(radix).pow(width));
		String digits = x.toString(radix);
		StringBuilder b = new StringBuilder();
		for (int i = digits.length(); i < width; i++)
			b.append('0');
		return b.append(digits).toString();
	}

	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/** The whole text and its groups when the pattern matches all of s, else null. */
	public static String[] match(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.matches())
			return null;
		String[] result = new String[m.groupCount() + 1];
		for (int i = 0; i < result.length; i++)
			result[i] = m.group(i);
		return result;
	}

	/** The current date and time, as 2026.12.25.14:30:05. */
	public static String dateTime() {
		return new SimpleDateFormat("yyyy.MM.dd.HH:mm:ss").format(new Date());
	}
}

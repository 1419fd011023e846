package com.torrazo.sopcmodel.internal.util;

/** Small helpers over Java types. */
public class Misc {

	/** The wrapper class of a primitive type (Integer for int); any other type as it is. */
	public static Class<?> upgradePrimitiveType(Class<?> type) {
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == boolean.class)
			return Boolean.class;
		if (type == double.class)
			return Double.class;
		if (type == float.class)
			return Float.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		if (type == char.class)
			return Character.class;
		return type;
	}
}

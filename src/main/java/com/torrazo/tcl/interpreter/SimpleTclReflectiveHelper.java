/*
 * Turns a Java method into a Jacl command. createISimpleTclCommand first rejects methods whose
 * parameter types cannot be converted. ReflectiveSimpleTclCommand.cmdProc then checks the word
 * count against requiredArgs, converts each word to its parameter's type, invokes the method on
 * the bound object, and turns the return value into a Tcl string or list. An Object parameter that
 * follows an IPropertyEnum argument is converted to that property's type, so one method can take
 * values of several types.
 */
package com.torrazo.tcl.interpreter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.IPropertyEnum;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Makes a Tcl command of a Java method: the words of the command are converted to the method's
 * parameter types, the method is called on its object and what it returns becomes the result.
 */
public class SimpleTclReflectiveHelper {

	/**
	 * Besides these, any enum is accepted, as are arrays whose element type is one of these or an
	 * enum. List matches only a parameter declared as List, and its elements arrive as strings.
	 */
	private static final Class<?>[] SIMPLE_TYPES = {String.class, Object.class, boolean.class, Boolean.class,
			int.class, Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class,
			BigInteger.class, List.class};

	/**
	 * Returns the command, or null after a warning on the logger when a parameter has a type that
	 * Tcl words cannot be converted to. The first requiredArgs parameters must be given; argNames
	 * name the parameters in the usage message.
	 */
	public static ReflectiveSimpleTclCommand createISimpleTclCommand(Logger logger, String name, Object object,
			Method method, int requiredArgs, String[] argNames) {
		for (Class<?> type : method.getParameterTypes()) {
			// Looks through only one array level, so an int[][] parameter is rejected because its
			// component int[] is not listed.
			Class<?> elementType = type.isArray() ? type.getComponentType() : type;
			if (!elementType.isEnum() && !Arrays.asList(SIMPLE_TYPES).contains(elementType)) {
				logger.warning("Tcl command " + name + " not registered: parameter type " + type.getSimpleName()
						+ " of " + method.getName() + " is not supported");
				return null;
			}
		}
		return new ReflectiveSimpleTclCommand(name, object, method, requiredArgs, argNames);
	}

	public static class ReflectiveSimpleTclCommand implements ISimpleTclCommand {
		private final String name;
		private final Object object;
		private final Method method;
		private final int requiredArgs;
		private final String[] argNames;
		private EStatus status = EStatus.ACTIVE;
		private String tclObject;
		private CommandType tclCommandType;

		ReflectiveSimpleTclCommand(String name, Object object, Method method, int requiredArgs, String[] argNames) {
			this.name = name;
			this.object = object;
			this.method = method;
			this.requiredArgs = requiredArgs;
			this.argNames = argNames;
		}

		public String getName() {
			return name;
		}

		public void setStatus(EStatus status) {
			this.status = status;
		}

		public void setTclObject(String tclObject) {
			this.tclObject = tclObject;
		}

		public void setTclCommandType(CommandType tclCommandType) {
			this.tclCommandType = tclCommandType;
		}

		/** The last parameter takes all remaining words when it is an array or a List. */
		private boolean lastTakesRest(Class<?>[] types) {
			return types.length > 0 && (types[types.length - 1].isArray() || types[types.length - 1] == List.class);
		}

		public void cmdProc(Interp interp, TclObject[] objv) throws TclException {
			Class<?>[] types = method.getParameterTypes();
			int given = objv.length - 1;
			boolean rest = lastTakesRest(types);
			// objv[0] is the command word, so given counts only the arguments. For types (String,
			// int) with requiredArgs 1, zero or three arguments fail; when the last parameter
			// takes the rest, there is no upper limit.
			if (given < requiredArgs || (given > types.length && !rest))
				throw new TclException(interp, "wrong # args: should be \"" + usage(types) + "\"");

			Object[] args = new Object[types.length];
			// Once set, this stays in force for every later Object parameter until another
			// property argument replaces it.
			Class<?> propertyType = null;
			for (int i = 0; i < types.length; i++) {
				if (rest && i == types.length - 1) {
					List<TclObject> words = new ArrayList<TclObject>();
					// Each remaining word is split as a Tcl list and the elements are joined, so
					// the words x and {y z} fill a String[] with x, y, z. With no remaining words
					// the array or list is empty.
					for (int w = i + 1; w < objv.length; w++)
						words.addAll(Arrays.asList(TclList.getElements(interp, objv[w])));
					args[i] = convertList(interp, words, types[i], i, types);
				} else if (i < given) {
					args[i] = convert(interp, objv[i + 1], types[i], propertyType, i, types);
				} else if (types[i].isPrimitive()) {
					// A missing primitive gets its default, 0 or false, read from a new
					// one-element array, while a missing object parameter stays null.
					args[i] = Array.get(Array.newInstance(types[i], 1), 0);
				}
				// An Object value that follows a property takes the property's type.
				if (args[i] instanceof IPropertyEnum<?>)
					propertyType = ((IPropertyEnum<?>) args[i]).getType();
			}

			Object result;
			try {
				result = method.invoke(object, args);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// Other runtime exceptions and errors thrown by the method propagate unchanged. A
				// RuntimeTclError or a checked exception becomes a Tcl error carrying its message.
				if (cause instanceof RuntimeException && !(cause instanceof RuntimeTclError))
					throw (RuntimeException) cause;
				if (cause instanceof Error)
					throw (Error) cause;
				throw new TclException(interp, cause.getMessage());
			}
			interp.setResult(toTcl(interp, result));
		}

		private Object convertList(Interp interp, List<TclObject> words, Class<?> type, int index, Class<?>[] types)
				throws TclException {
			if (type == List.class) {
				List<String> list = new ArrayList<String>();
				for (TclObject word : words)
					list.add(word.toString());
				return list;
			}
			Object array = Array.newInstance(type.getComponentType(), words.size());
			for (int w = 0; w < words.size(); w++)
				Array.set(array, w, convert(interp, words.get(w), type.getComponentType(), null, index, types));
			return array;
		}

		private Object convert(Interp interp, TclObject word, Class<?> type, Class<?> propertyType, int index,
				Class<?>[] types) throws TclException {
			String s = word.toString();
			if (type == Object.class) {
				if (propertyType == null || propertyType == String.class)
					return s;
				// A value that does not fit the property's type is passed as text for the method to
				// report.
				try {
					return convert(interp, word, propertyType, null, index, types);
				} catch (TclException e) {
					// Clears the error message the failed conversion left as the interpreter
					// result, so it does not linger after the text is returned.
					interp.resetResult();
					return s;
				}
			}
			if (type.isArray() || type == List.class)
				return convertList(interp, Arrays.asList(TclList.getElements(interp, word)), type, index,
						types);
			try {
				if (type == String.class)
					return s;
				if (type == boolean.class || type == Boolean.class)
					return TclBoolean.get(interp, word);
				if (type == int.class || type == Integer.class)
					return TclInteger.get(interp, word);
				// long and BigInteger use Java's decimal parsing after trimming, not the Tcl
				// integer rules used for int.
				if (type == long.class || type == Long.class)
					return Long.valueOf(s.trim());
				if (type == double.class || type == Double.class)
					return TclDouble.get(interp, word);
				if (type == float.class || type == Float.class)
					return (float) TclDouble.get(interp, word);
				if (type == BigInteger.class)
					return new BigInteger(s.trim());
				// Enum names match ignoring case, so "add" selects a constant named ADD.
				for (Object constant : type.getEnumConstants())
					if (((Enum<?>) constant).name().equalsIgnoreCase(s))
						return constant;
			} catch (TclException | NumberFormatException e) {
				// reported below with the usage
			}
			String what = type.isEnum() ? Arrays.toString(type.getEnumConstants()) : type.getSimpleName();
			// For usage get_x module ?prop?, an int given abc as the second argument reports: bad
			// prop "abc": expected int, should be "get_x module ?prop?".
			throw new TclException(interp, "bad " + argName(index) + " \"" + s + "\": expected " + what
					+ ", should be \"" + usage(types) + "\"");
		}

		private String argName(int index) {
			// Names beyond argNames fall back to a 1-based number, so index 2 gives arg3.
			return index < argNames.length ? argNames[index] : "arg" + (index + 1);
		}

		private String usage(Class<?>[] types) {
			StringBuilder usage = new StringBuilder(name);
			for (int i = 0; i < types.length; i++)
				usage.append(i < requiredArgs ? " " + argName(i) : " ?" + argName(i) + "?");
			return usage.toString();
		}

		/** Null is empty, arrays and collections are lists, enums are their names. */
		private static TclObject toTcl(Interp interp, Object value) throws TclException {
			if (value == null)
				return TclString.newInstance("");
			// Arrays, primitive ones included through the boxing Array.get does, and collections
			// become Tcl lists converted element by element, so nested ones become nested lists.
			if (value.getClass().isArray() || value instanceof Collection<?>) {
				TclObject list = TclList.newInstance();
				if (value instanceof Collection<?>)
					value = ((Collection<?>) value).toArray();
				for (int i = 0; i < Array.getLength(value); i++)
					TclList.append(interp, list, toTcl(interp, Array.get(value, i)));
				return list;
			}
			if (value instanceof Enum<?>)
				return TclString.newInstance(((Enum<?>) value).name());
			return TclString.newInstance(value.toString());
		}
	}
}

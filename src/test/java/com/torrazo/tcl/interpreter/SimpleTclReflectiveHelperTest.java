/*
 * Checks that methods marked with TclCommand become commands of a SimpleTCLInterpreter through
 * SimpleTclReflectiveHelper. Words are converted to the Java parameter types: property names
 * case-insensitively, booleans from yes, integer arrays from lists, and varargs from the remaining
 * words with lists flattened. Wrong argument counts and unknown property names become Tcl usage
 * errors. A RuntimeTclError is logged and stops the script, and a method with a parameter that
 * cannot be converted is not registered. The last test checks the file and line reported for an
 * error in a loaded file.
 */
package com.torrazo.tcl.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.IPropertyEnum;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclCommand;

import tcl.lang.TclException;

class SimpleTclReflectiveHelperTest {

	/**
	 * getType gives the type a value of the property is converted to, so INTERNAL turns "yes" into
	 * a Boolean and WIDTHS turns {8 16} into an Integer[]; resolveAlias returns the constant
	 * itself, so no name stands in for another.
	 */
	public enum Prop implements IPropertyEnum<Prop> {
		NAME(String.class), INTERNAL(Boolean.class), WIDTHS(Integer[].class);

		private final Class<?> type;

		Prop(Class<?> type) {
			this.type = type;
		}

		public Class<?> getType() {
			return type;
		}

		public Prop resolveAlias() {
			return this;
		}

		public boolean isPersist() {
			return true;
		}
	}

	/** Commands written as the scriptable writes them. */
	public static class Scriptable {
		/**
		 * Collects the value of each set_module_property call in call order, so the tests index it
		 * by call.
		 */
		final List<Object> values = new ArrayList<Object>();

		/**
		 * With requiredArgs 2, a call with fewer words fails with a usage message built from
		 * argNames.
		 */
		@TclCommand(name = "set_module_property", requiredArgs = 2, argNames = {"property", "value"},
				commandType = CommandType.SET, object = "module")
		public void setProperty(Prop property, Object value) {
			values.add(value);
		}

		/**
		 * requiredArgs is 1 while argNames names two, so properties may be left out and collects
		 * every word after the path.
		 */
		@TclCommand(name = "sopc::add_file", requiredArgs = 1, argNames = {"path", "properties"},
				commandType = CommandType.ADD, object = "module")
		public String addFile(String path, Prop... properties) {
			return path + ":" + properties.length;
		}

		@TclCommand(name = "fail", commandType = CommandType.OTHER, object = "")
		public void fail() {
			throw new RuntimeTclError("stopped here");
		}

		/**
		 * It has no annotation, so interpreterFor skips it; the test for unconvertible parameters
		 * passes it to the helper directly.
		 */
		public void map(Thread notConvertible) {
		}
	}

	/** Registers each annotated method as LiveModuleTclInterpreter does. */
	private static SimpleTCLInterpreter interpreterFor(Scriptable s) {
		SimpleTCLInterpreter sti = new SimpleTCLInterpreter();
		// getMethods lists the public methods, including inherited ones, and only those that carry
		// TclCommand are registered, each under the name its annotation gives.
		for (Method m : s.getClass().getMethods()) {
			TclCommand ann = m.getAnnotation(TclCommand.class);
			if (ann != null)
				sti.addCommandProfile(SimpleTclReflectiveHelper.createISimpleTclCommand(sti.getLogger(), ann.name(), s,
						m, ann.requiredArgs(), ann.argNames()));
		}
		return sti;
	}

	@Test
	void scriptCallsAnnotatedMethodsWithConvertedArguments() throws Exception {
		Scriptable s = new Scriptable();
		SimpleTCLInterpreter sti = interpreterFor(s);
		// The lower-case "internal" still selects INTERNAL, and "{NAME internal} widths" gives
		// three properties, hence the expected "a.v:3".
		sti.evalScript("set_module_property internal yes\nset_module_property WIDTHS {8 16}\n"
				+ "set_module_property INTERNAL maybe\nsopc::add_file a.v {NAME internal} widths");
		assertEquals("a.v:3", sti.getResult());
		assertEquals(Boolean.TRUE, s.values.get(0));
		// Index 1 of {8 16} is 16.
		assertEquals(16, ((Integer[]) s.values.get(1))[1]);
		// A value that does not fit the property's type reaches the method as text.
		assertEquals("maybe", s.values.get(2));
	}

	@Test
	void wrongCountOrValueIsAUsageErrorAndRuntimeTclErrorStopsTheScript() {
		Scriptable s = new Scriptable();
		SimpleTCLInterpreter sti = interpreterFor(s);
		// Calling Jacl's eval directly makes the failure surface as a TclException, and the
		// interpreter's result then holds the usage message.
		assertThrows(TclException.class, () -> sti.getJaclInterpreter().eval("set_module_property NAME", 0));
		assertEquals("wrong # args: should be \"set_module_property property value\"", sti.getResult());

		assertThrows(TclException.class, () -> sti.getJaclInterpreter().eval("sopc::add_file a.v COLOR", 0));
		// The actual result is passed as the failure message, so a mismatch shows the whole text.
		assertTrue(sti.getResult().startsWith("bad properties \"COLOR\""), sti.getResult());

		List<String> logged = new ArrayList<String>();
		// Collects the message of each record the interpreter logs.
		sti.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		// evalScript is called outside assertThrows, so it is expected to log the
		// RuntimeTclError's text rather than throw it, and the following line never runs, which
		// leaves values empty.
		sti.evalScript("fail\nset_module_property NAME x");
		assertEquals(List.of("stopped here"), logged);
		assertTrue(s.values.isEmpty());
	}

	@Test
	void unconvertibleParameterIsNotRegistered() throws Exception {
		SimpleTCLInterpreter sti = new SimpleTCLInterpreter();
		assertEquals(null, SimpleTclReflectiveHelper.createISimpleTclCommand(sti.getLogger(), "map", new Scriptable(),
				Scriptable.class.getMethod("map", Thread.class), 0, new String[0]));
	}

	@Test
	void loadedFileErrorNamesTheFileLine() throws Exception {
		SimpleTCLInterpreter sti = new SimpleTCLInterpreter();
		assertThrows(TclException.class,
				() -> sti.getJaclInterpreter().evalLoadedFile("set a 1\nset b [info script]\nno_such_command", "c_hw.tcl", 10));
		assertTrue(sti.getJaclInterpreter().getVar("errorInfo", 0).toString().endsWith("(file \"c_hw.tcl\" line 12)"));
		// b was set before the failing line, so it keeps the file name.
		assertEquals("c_hw.tcl", sti.getJaclInterpreter().getVar("b", 0).toString());
	}
}

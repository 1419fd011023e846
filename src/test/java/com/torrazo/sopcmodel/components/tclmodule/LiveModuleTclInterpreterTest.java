/*
 * Runs Tcl through an interpreter bound to a GLOBAL-context scriptable. It checks that the module
 * and parameter commands change the class, that the package require line sets its package version,
 * and that errors reach the logger with their text and line.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EContext;
import com.torrazo.sopcmodel.util.MessageLogger;

class LiveModuleTclInterpreterTest {

	/**
	 * Every test gets its interpreter this way, so commands apply to the given class.
	 */
	private static LiveModuleTclInterpreter interpreter(LiveModuleClass lmc) {
		return LiveModuleTclInterpreter.create(LiveModuleScriptable.create(EContext.GLOBAL, lmc, null));
	}

	@Test
	void scriptCallsTheScriptableCommands() {
		LiveModuleClass lmc = LiveModuleClass.create(ConanUtils.createSopcPartsLibrary());
		LiveModuleTclInterpreter lmti = interpreter(lmc);
		// Called without a logger, readTcl returns the result of the script's last command, here
		// get_module_property NAME.
		String result = lmti.readTcl("package require -exact sopc 10.1\nset_module_property NAME fifo\n"
				+ "add_parameter DEPTH NATURAL 16\nsopc::preview_remove_interface none\nget_module_property NAME");
		assertEquals("fifo", result);
		assertEquals("fifo", lmc.getName());
		assertEquals(LiveModuleClass.EPackageVersion.ACDS_10_1, lmc.getSopcPackageVersion());
		// A second script on the same interpreter sees the parameter added by the first.
		assertEquals("16", lmti.readTcl("get_parameter_property DEPTH DEFAULT_VALUE"));
	}

	@Test
	void wrongArgumentCountAndScriptErrorsAreReportedWithTheirLine() {
		LiveModuleTclInterpreter lmti = interpreter(LiveModuleClass.create(ConanUtils.createSopcPartsLibrary()));
		MessageLogger logger = MessageLogger.create();
		// The missing value gives Tcl's wrong # args text, logged at Error level.
		lmti.readTcl("set_module_property NAME", logger);
		lmti.readTcl("set a 1\nno_such_command", "x_hw.tcl", 5, null, logger);
		List<IMessage> messages = logger.getMessages();
		assertEquals(EMessageLevel.Error, messages.get(0).getLevel());
		assertTrue(messages.get(0).getProblemDescription().startsWith("wrong # args: should be \"set_module_property property value\""),
				messages.get(0).getProblemDescription());
		assertTrue(messages.get(1).getProblemDescription().endsWith("(file \"x_hw.tcl\" line 6)"), messages.get(1).getProblemDescription());
	}
}

/*
 * Checks that port widths written as parameter expressions are worked out from the instance's
 * values, and that an expression that cannot be evaluated makes validation fail with a message
 * naming the port.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.util.MessageLogger;

class LiveModuleWidthTest {

	@Test
	void portWidthsComeFromParameterExpressions() {
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME w\nadd_parameter WIDTH INTEGER 8\n"
				+ "add_interface out conduit end\nadd_interface_port out q export Output WIDTH*2-1\n"
				+ "add_interface_port out bad export Output WIDTH*\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, ".", false, ConanUtils.createSopcPartsLibrary(), null);
		LiveModule lm = lmc.newInstance();
		// With WIDTH set to 4, q's WIDTH*2-1 gives 4*2-1 = 7. bad's WIDTH* is incomplete, so bad
		// is reported as undefined after elaboration.
		lm.setValueString("WIDTH", "4");
		MessageLogger logger = MessageLogger.create();
		assertFalse(lm.validate(logger));
		assertEquals(7, lm.getPort("q").getWidth());
		List<String> texts = new ArrayList<String>();
		for (IMessage m : logger.getMessages())
			texts.add(m.getProblemDescription());
		assertTrue(texts.contains("PORT_UNDEFINED_AFTER_ELABORATION: bad"), texts.toString());
	}
}

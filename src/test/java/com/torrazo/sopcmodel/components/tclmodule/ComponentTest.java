/*
 * Tests TclModuleFactory and LiveModuleTclInterpreter on the counter script under example/ and on
 * small inline scripts. Scripts become catalog cards or LiveModuleClass objects, and instances are
 * validated into a MessageLogger. LiveModuleTclWriter turns a class back into Tcl text that must
 * load again to the same class. The helpers load a file through the factory with a parts library
 * and flatten logged messages into level-and-description strings.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Version;

/** Loading, building, instantiating and writing back the sample component of example/. */
class ComponentTest {

	/**
	 * This relative path is resolved from the working directory, so the tests expect to run from
	 * the project root.
	 */
	private static final File COUNTER = new File("example/counter/counter_hw.tcl");

	private static CatalogCard load(File file, MessageLogger logger) {
		TclModuleFactory factory = new TclModuleFactory();
		factory.setLibrarian(ConanUtils.createSopcPartsLibrary());
		List<ICatalogCard> cards = factory.analyseFile(file, logger);
		// Returns the first analysed card, or null when the file yields none.
		return cards.isEmpty() ? null : (CatalogCard) cards.get(0);
	}

	private static List<String> texts(MessageLogger logger) {
		List<String> texts = new ArrayList<String>();
		// Builds strings such as Error PARAMETER_VALUE_NOT_ALLOWED: WIDTH, 40, which the tests
		// below match.
		for (IMessage m : logger.getMessages())
			texts.add(m.getLevel() + " " + m.getProblemDescription());
		return texts;
	}

	@Test
	void loadsACardAndReportsATclError(@TempDir Path dir) throws Exception {
		CatalogCard card = load(COUNTER, MessageLogger.create());
		assertEquals("counter", card.getName());
		assertEquals("1.0", Version.toString(card.getVersion()));
		assertEquals(List.of("Examples"), card.getCategories());
		assertEquals("Counts clock edges on WIDTH bits", card.getDescription());

		File bad = dir.resolve("bad_hw.tcl").toFile();
		// The first line is valid, so the single expected error comes from the unknown command on
		// the second line.
		Files.writeString(bad.toPath(), "set_module_property NAME bad\nno_such_command 1\n");
		MessageLogger logger = MessageLogger.create();
		load(bad, logger);
		assertEquals(1, logger.getErrorCount());
		assertTrue(texts(logger).toString().contains("invalid command name \"no_such_command\""));
	}

	@Test
	void buildsTheClassWithParametersInterfacesAndPorts() {
		LiveModuleClass lmc = (LiveModuleClass) load(COUNTER, MessageLogger.create()).getObject(IElementClass.class, null);
		// The counter's first parameter must be an integer defaulting to 8, with the single range
		// 1 to 32.
		LiveModuleScriptable.EParameterType type = LiveModuleScriptable.getEParameterType(lmc.getParameterDescriptors().get(0));
		assertEquals(LiveModuleScriptable.EParameterType.INTEGER, type);
		assertEquals("8", lmc.getParameterDescriptors().get(0).getDefaultValueString());
		assertEquals("[1:32]", java.util.Arrays.toString(LiveModuleScriptable.getAllowedRanges(lmc.getParameterDescriptors().get(0))));
		List<String> points = new ArrayList<String>();
		for (IConnectionPoint p : lmc.getConnectionPoints())
			for (IPort port : p.getPorts())
				points.add(p.getName() + " " + p.getType() + " " + port.getName() + " " + port.getDirection());
		// Each entry is interface name, interface type, port name and direction.
		assertEquals(List.of("clk clock clk Input", "count conduit q Output"), points);
	}

	@Test
	void aPortAddedAgainToAnUppercaseInterfaceIsReplaced() {
		// The second add_interface_port for p on S0 replaces the first, so one port remains with
		// the later width 4.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME up\nadd_interface S0 conduit end\n"
				+ "add_interface_port S0 p export Input 1\nadd_interface_port S0 p export Input 4\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, ".", false, ConanUtils.createSopcPartsLibrary(), null);
		List<String> ports = new ArrayList<String>();
		for (IPort port : lmc.getConnectionPoint("S0").getPorts())
			ports.add(port.getName() + " " + port.getWidth());
		assertEquals(List.of("p 4"), ports);
	}

	@Test
	void aPreviewCallbackPropertySetsItsBaseCallback() {
		// The property names elab as a preview elaboration callback; the test expects validate to
		// run it, with its send_message info showing as Info USER_MESSAGE: ran.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME pv\n"
				+ "set_module_property _PREVIEW_ELABORATION_CALLBACK elab\nproc elab {} { send_message info ran }\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, ".", false, ConanUtils.createSopcPartsLibrary(), null);
		MessageLogger logger = MessageLogger.create();
		lmc.newInstance().validate(logger);
		assertTrue(texts(logger).contains("Info USER_MESSAGE: ran"), texts(logger).toString());
	}

	@Test
	void anEscapedBackslashStaysInAStringListElement() {
		// The Java literals are the Tcl text a\\b c\ d: the doubled backslash becomes one, and the
		// escaped space keeps c d as one element.
		assertEquals(List.of("a\\b", "c d"), LiveModuleScriptable.tclStringToList("a\\\\b c\\ d"));
	}

	@Test
	void elaborationSetsTheWidthAndValidationRejectsAValueOutOfRange() {
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclToElementClass(COUNTER.getPath(), ConanUtils.createSopcPartsLibrary(), MessageLogger.create());
		LiveModule lm = lmc.newInstance();
		lm.setValueString("WIDTH", "12");
		MessageLogger logger = MessageLogger.create();
		// With WIDTH set to 12, validation is expected to set q's width to 12 and to log the
		// message checked next.
		assertTrue(lm.validate(logger));
		assertEquals(12, lm.getPort("q").getWidth());
		assertTrue(texts(logger).contains("Info USER_MESSAGE: q is 12 bits wide"), texts(logger).toString());

		lm.setValueString("WIDTH", "40");
		MessageLogger rejected = MessageLogger.create();
		// 40 lies outside 1 to 32, so validate fails with an error naming the parameter and the
		// value.
		assertFalse(lm.validate(rejected));
		assertTrue(texts(rejected).contains("Error PARAMETER_VALUE_NOT_ALLOWED: WIDTH, 40"), texts(rejected).toString());
	}

	@Test
	void writtenBackTextLoadsAgainToTheSameClass(@TempDir Path dir) throws Exception {
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclToElementClass(COUNTER.getPath(), ConanUtils.createSopcPartsLibrary(), null);
		String tcl = LiveModuleTclWriter.getTcl(lmc);
		Path again = dir.resolve("counter_hw.tcl");
		Files.writeString(again, tcl);
		// The rewritten script is loaded from the temporary directory, so the HDL file beside the
		// original script is copied there too.
		Files.copy(new File("example/counter/counter.v").toPath(), dir.resolve("counter.v"));
		LiveModuleClass reloaded = LiveModuleTclInterpreter.tclToElementClass(again.toString(), ConanUtils.createSopcPartsLibrary(), null);
		// Removes header comment lines that hold a date written as four digits, dot, two digits,
		// dot, two digits, or an absolute path beginning with /, since those differ between the
		// two writes.
		String header = "(?m)^# \\| .*\\d{4}\\.\\d\\d\\.\\d\\d.*$|(?m)^# \\| /.*$";
		assertEquals(tcl.replaceAll(header, ""), LiveModuleTclWriter.getTcl(reloaded).replaceAll(header, ""));
		assertTrue(tcl.contains("add_interface_port count q export Output 1"));
	}

	@Test
	void aBackslashInAValueIsWrittenBackAsItIs() {
		// Tcl braces keep the backslashes literal, so the default is C:\hdl\top, and the writer
		// must quote it so that the reload keeps them.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME path\nadd_parameter DIR STRING {C:\\hdl\\top}\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, ".", false, ConanUtils.createSopcPartsLibrary(), null);
		LiveModuleClass reloaded = LiveModuleTclInterpreter.tclStringToElementClass(LiveModuleTclWriter.getTcl(lmc), ".", false, ConanUtils.createSopcPartsLibrary(), null);
		assertEquals("C:\\hdl\\top", reloaded.getParameterDescriptors().get(0).getDefaultValueString());
		assertEquals("add_parameter P \"\"\n", TclUtils.tclLine(2, TclCmds.ADD_PARAMETER, "P", null));
		// Casting null to Object passes a one-element array holding null rather than a null array;
		// with 0 the null is left out, while with 2 above it is written as "".
		assertEquals("add_parameter\n", TclUtils.tclLine(0, TclCmds.ADD_PARAMETER, (Object) null));
	}

	@Test
	void twoInterruptsTiedToOneAvalonSlaveFailValidation() {
		// The foreach pairs give irq0 and irq1 to s1 and irq2 to s0, each as an interrupt
		// interface with a one-bit irq port.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME t\n"
				+ "add_interface s0 avalon end\nadd_interface_port s0 a address Input 2\nadd_interface_port s0 d readdata Output 32\n"
				+ "add_interface s1 avalon end\nadd_interface_port s1 b address Input 2\n"
				+ "foreach {i s} {irq0 s1 irq1 s1 irq2 s0} {\nadd_interface $i interrupt end\n"
				+ "set_interface_property $i associatedAddressablePoint $s\nadd_interface_port $i $i irq Output 1\n}\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, ".", false, ConanUtils.createSopcPartsLibrary(), null);
		assertEquals("avalon 2", lmc.getConnectionPoint("s0").getType() + " " + lmc.getConnectionPoint("s0").getPorts().size());
		MessageLogger logger = MessageLogger.create();
		assertFalse(lmc.newInstance().validate(logger));
		assertEquals(1, logger.getErrorCount());
		// Only s1 has two interrupts, so the one error names it, the count 2 and both interrupts;
		// s0, with one interrupt, passes.
		assertTrue(texts(logger).contains("Error WONT_HANDLE_MULT_IRQS: s1, 2, irq0, irq1"), texts(logger).toString());
	}
}

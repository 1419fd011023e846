/*
 * Checks how HdlAnalyzer turns a Verilog module into a ModuleDescription: a new parameter value
 * changes the widths that depend on it, and a cache file is reused while the source is unchanged
 * and refreshed when it changes. It also checks that LiveModuleGenerateUtils reports ports whose
 * width or direction differ from the analysed HDL. FIFO is the shared source, and ports renders a
 * description as "name direction width" entries.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.util.MessageLogger;

/** HDL analysis, its cache and the width and direction check. */
class HdlAnalyzerTest {

	/**
	 * empty has no range of its own but sits in the same declaration as dout, so it takes dout's
	 * width, 8 by default.
	 */
	private static final String FIFO = "module fifo #(parameter WIDTH = 8, parameter NAME = \"f\") (\n"
			+ "  input clk,\n  input [WIDTH-1:0] din,\n  output [WIDTH-1:0] dout, empty\n);\nendmodule\n";

	private static String ports(ModuleDescription md) {
		List<String> ports = new ArrayList<String>();
		for (IPort p : md.getPorts())
			ports.add(p.getName() + " " + p.getDirection() + " " + p.getWidth());
		return ports.toString();
	}

	@Test
	void analysisFindsTheModuleItsParametersAndPorts(@TempDir Path dir) throws Exception {
		File hdl = dir.resolve("fifo.v").toFile();
		Files.writeString(hdl.toPath(), FIFO);
		HdlAnalyzer analyzer = new HdlAnalyzer();
		analyzer.setFileToAnalyze(hdl);
		ModuleDescription md = analyzer.analyzeEntity(null).get(0);
		assertEquals("fifo", md.getModuleName());
		// Parameter lookup ignores case here, so width finds WIDTH; the string default of NAME
		// comes back without its quotes.
		assertEquals("8", md.getParameter("width").getDefaultValueString());
		assertEquals("f", md.getParameter("NAME").getDefaultValueString());
		assertEquals("[clk Input 1, din Input 8, dout Output 8, empty Output 8]", ports(md));
		// dout keeps the parameter name WIDTH as its VHDL width expression, while its numeric
		// width is 8, from [WIDTH-1:0] with WIDTH 8.
		assertEquals("WIDTH", md.getPort("dout").getVhdlWidthExpression());

		// analyzeInstance works out the named entity again with WIDTH bound to 16, so every port
		// that depends on WIDTH becomes 16 bits while clk stays at 1.
		analyzer.setEntityName("fifo");
		analyzer.setParameters(Map.of(md.getParameter("WIDTH"), "16"));
		assertEquals("[clk Input 1, din Input 16, dout Output 16, empty Output 16]", ports(analyzer.analyzeInstance(null)));
	}

	@Test
	void theCacheIsReusedWhileTheFileIsUnchanged(@TempDir Path dir) throws Exception {
		File hdl = dir.resolve("fifo.v").toFile();
		File cache = dir.resolve("fifo_hdl_cache.xml").toFile();
		Files.writeString(hdl.toPath(), FIFO);
		HdlAnalyzer first = new HdlAnalyzer();
		first.setFileToAnalyze(hdl);
		first.setCacheFile(cache);
		List<ModuleDescription> mds = first.analyzeEntity(null);
		// With a cache file set, a second call on the same analyzer returns the very same list
		// object, and the cache has been written to disk.
		assertSame(mds, first.analyzeEntity(null));
		assertTrue(cache.isFile());

		HdlAnalyzer second = new HdlAnalyzer();
		second.setFileToAnalyze(hdl);
		second.setCacheFile(cache);
		// A new analyzer that reads the existing cache gives equal ports and no debug report.
		// After the source changes to WIDTH 4, it analyses the file again, gives 4-bit ports and
		// leaves one report.
		assertEquals(ports(mds.get(0)), ports(second.analyzeEntity(null).get(0)));
		assertEquals(List.of(), second.getDebugReports());

		Files.writeString(hdl.toPath(), FIFO.replace("WIDTH = 8", "WIDTH = 4"));
		assertEquals("[clk Input 1, din Input 4, dout Output 4, empty Output 4]", ports(second.analyzeEntity(null).get(0)));
		assertEquals(1, second.getDebugReports().size());

		// The digests of both texts begin with the same byte, which has its high bit set.
		Files.writeString(hdl.toPath(), FIFO.replace("WIDTH = 8", "WIDTH = 1"));
		first.analyzeEntity(null);
		Files.writeString(hdl.toPath(), FIFO.replace("WIDTH = 8", "WIDTH = 16"));
		// After the change to WIDTH 16, the analyzer must not treat the file as unchanged, so it
		// gives 16-bit ports.
		assertEquals("[clk Input 1, din Input 16, dout Output 16, empty Output 16]", ports(first.analyzeEntity(null).get(0)));
	}

	@Test
	void aWidthThatDiffersFromTheHdlIsReported(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("fifo.v"), FIFO);
		// The script declares dout as an Input of width 6 against the HDL's 8-bit output, and
		// every other port matches, so both expected messages are about dout.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME fifo\nadd_parameter WIDTH INTEGER 8\n"
				+ "add_interface in conduit end\nadd_interface_port in clk export Input 1\nadd_interface_port in din export Input 8\n"
				+ "add_interface_port in dout export Input 6\nadd_interface_port in empty export Output 8\n";
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclStringToElementClass(tcl, dir.toString(), false, ConanUtils.createSopcPartsLibrary(), null);
		LiveModule lm = lmc.newInstance();
		HdlAnalyzer analyzer = new HdlAnalyzer();
		analyzer.setFileToAnalyze(dir.resolve("fifo.v").toFile());
		MessageLogger logger = MessageLogger.create();
		new LiveModuleGenerateUtils(lm, logger).checkWidthsAndDirectionsMatchHdl(analyzer.analyzeEntity(null).get(0), EMessageLevel.Error, false);
		List<String> texts = new ArrayList<String>();
		for (IMessage m : logger.getMessages())
			texts.add(m.getProblemDescription());
		// Each message gives the port, then the declared value, then the HDL value; the width
		// mismatch comes before the direction mismatch.
		assertEquals(List.of("PORT_WIDTH_MISMATCH: dout, 6, 8", "PORT_DIRECTION_MISMATCH: dout, Input, Output"), texts);
	}
}

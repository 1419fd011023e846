/*
 * Generates the outputs of the sample counter and checks both the files and the text they contain.
 * counter() builds a fresh instance from the sample script, sets WIDTH to 12 and validates it.
 * generate runs a Util.Sellafield generator on that instance into a given directory, with the
 * top-level name my_counter and the chosen file set purpose, and returns the generator so tests
 * can read its entity infos. generateStatic fixes the purpose to synthesis Verilog and discards
 * the messages.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.sopc.generator.Util;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.utilities.altNode.AltNode;

/**
 * File sets, wrapper, template, PTF node and deployment report of the sample component of
 * example/, with WIDTH 12.
 */
class GenerationTest {

	private static LiveModule counter() {
		// A new parts library on each call keeps the tests apart; validation runs before the
		// instance is returned, so its ports already follow WIDTH 12.
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclToElementClass("example/counter/counter_hw.tcl", ConanUtils.createSopcPartsLibrary(), null);
		LiveModule lm = lmc.newInstance();
		lm.setValueString("WIDTH", "12");
		lm.validate(MessageLogger.create());
		return lm;
	}

	private static Util.Sellafield generateStatic(LiveModule lm, Path dir) {
		return generate(lm, dir, EFilesetPurpose.SYNTH_VERILOG, MessageLogger.create());
	}

	private static Util.Sellafield generate(LiveModule lm, Path dir, EFilesetPurpose purpose, MessageLogger logger) {
		Util.Sellafield generator = Util.Sellafield.create();
		generator.setModule(lm);
		// The directory is passed as a string ending in a separator, and the generated files are
		// expected directly inside it.
		generator.setOutputDirectory(dir + "/");
		generator.setOutputModuleName("my_counter");
		generator.generate(purpose, logger);
		return generator;
	}

	@Test
	void fileSetsAndWrapperAreWritten(@TempDir Path dir) throws Exception {
		LiveModule lm = counter();
		Util.Sellafield generator = generateStatic(lm, dir.resolve("static"));
		// The first file of the first entity info is the sample counter.v, in the static
		// subdirectory given to the generator.
		assertEquals(dir.resolve("static/counter.v").toString(), generator.getResultGeneratedEntityInfos().get(0).getGeneratedFiles(true, false).get(0).getPath());

		List<String> written = new ArrayList<String>();
		// Each file set writes through the callback it is given. The callback records the path and
		// kind it is asked for and opens that path under dir, and rethrows an IOException
		// unchecked so that a failed open fails the test.
		for (IModuleGenerateFileSets2.IFileSet2 set : lm.getFileSets())
			set.generate("my_counter", null, (path, kind, attributes) -> {
				written.add(path + " " + kind);
				try {
					return new FileOutputStream(dir.resolve(path).toFile());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		// Exactly one VERILOG file is requested, and its bytes equal the sample source, so the
		// file set writes the source unchanged.
		assertEquals(List.of("counter.v VERILOG"), written);
		assertEquals(Files.readString(Path.of("example/counter/counter.v")), Files.readString(dir.resolve("counter.v")));

		LiveModuleGenerateHdl hdl = lm.getHdlGenerator();
		// Both destinations are dir, so the wrapper named top lands in top.v. Its q port is [11:0]
		// from WIDTH 12, and it instantiates counter with WIDTH passed as 12.
		hdl.setDestinationPaths(dir.toFile(), dir.toFile());
		hdl.generateHDL("top", MessageLogger.create(), null);
		String wrapper = Files.readString(dir.resolve("top.v"));
		assertTrue(wrapper.contains("module top (\n\t\tinput  wire clk,\n\t\toutput wire [11:0] q\n\t);"), wrapper);
		assertTrue(wrapper.contains("counter #(\n\t\t.WIDTH (12)\n\t) counter_inst (\n\t\t.clk (clk),\n\t\t.q (q)\n\t);"), wrapper);
	}

	@Test
	void aVerilogComponentGivesAVhdlSimulationModel(@TempDir Path dir) throws Exception {
		// The property is appended to the text of the sample script, which is read with
		// example/counter, the folder holding its files, as the directory argument.
		String tcl = Files.readString(Path.of("example/counter/counter_hw.tcl")) + "set_module_property _SIMULATION_MODEL_IN_VHDL true\n";
		LiveModule lm = LiveModuleTclInterpreter.tclStringToElementClass(tcl, "example/counter", false, ConanUtils.createSopcPartsLibrary(), null).newInstance();
		lm.validate(MessageLogger.create());
		MessageLogger logger = MessageLogger.create();
		Util.Sellafield generator = generate(lm, dir, EFilesetPurpose.SIM_VHDL, logger);
		assertEquals(0, logger.getErrorCount(), logger.getMessages().toString());
		String model = generator.getResultGeneratedEntityInfos().get(0).getGeneratedFiles(false, true).get(0).getPath();
		// The first file from getGeneratedFiles(false, true) must contain the entire Verilog
		// source, and no error may be logged.
		assertTrue(Files.readString(Path.of(model)).contains(Files.readString(Path.of("example/counter/counter.v"))), model);
	}

	@Test
	void templateTiesTheOutputsLow() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// generateTemplate writes into the stream and returns true. The entity is named
		// counter_template, and its 12-bit output q is driven with zero.
		assertTrue(TemplateGenerator.generateTemplate(out, counter(), "counter_template", EFilesetPurpose.SYNTH_VHDL, null));
		String text = out.toString();
		assertTrue(text.contains("entity counter_template is\n\tport (\n\t\tclk : in std_logic;\n\t\tq : out std_logic_vector(11 downto 0)\n\t);"), text);
		assertTrue(text.contains("\tq <= std_logic_vector(to_unsigned(0, 12));"), text);
	}

	@Test
	void ptfModuleNodeDescribesTheInstance() {
		// The node's key is MODULE and its value is the instance name counter_inst. Nested values
		// are read by slash-separated paths, and the simulation file path must end with the sample
		// source.
		AltNode ptf = counter().getExtension(IElementGeneratePTF.class).generatePTF(null);
		assertEquals("MODULE", ptf.getKey());
		assertEquals("counter_inst", ptf.getValue());
		assertEquals("counter", ptf.getValue("gtf_class_name"));
		assertEquals("0", ptf.getValue("SYSTEM_BUILDER_INFO/Is_Bridge"));
		assertTrue(ptf.getValue("HDL_INFO/Simulation_HDL_Files").endsWith("example/counter/counter.v"));
	}

	@Test
	void deploymentReportLoadsAgain(@TempDir Path dir) throws Exception {
		LiveModule lm = counter();
		Util.Sellafield generator = generateStatic(lm, dir);
		// The report is hardware Tcl built from the generator's entity infos. Saved as
		// my_counter_hw.tcl and read back, it must give a class named my_counter whose q port
		// keeps width 12.
		DeploymentReportHwTcl report = new DeploymentReportHwTcl();
		report.setComponent(lm);
		report.setOutputDirectory(dir.toString());
		String tcl = report.getReport(generator.getResultGeneratedEntityInfos(), null, null);
		File hwTcl = dir.resolve("my_counter_hw.tcl").toFile();
		Files.writeString(hwTcl.toPath(), tcl);
		LiveModuleClass again = LiveModuleTclInterpreter.tclToElementClass(hwTcl.getPath(), ConanUtils.createSopcPartsLibrary(), null);
		assertEquals("my_counter", again.getName());
		assertEquals(12, again.getPointsAndPorts().getPort("q").getWidth());
	}
}

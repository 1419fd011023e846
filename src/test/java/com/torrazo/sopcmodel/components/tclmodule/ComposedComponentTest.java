/*
 * Checks that hardware Tcl scripts can build composed modules out of library components, and
 * covers the features around them: generated files, instance and connection lookup, clock rates
 * through a nested ensemble, variation files, jar helpers and the defaults table. Most tests start
 * from library(), which loads the cards of the two sample scripts into a fresh parts library so
 * that add_instance can resolve clock_source and counter by name. Cards for fast and nest are
 * added to that same library inside one test. readInGlobalContext runs a script and returns only
 * its logged messages, and ports flattens a module's interface into strings that one assertion can
 * compare.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopc.generator.Util;
import com.torrazo.sopclibrary.conan.ConanLibrarian;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.components.ensemblehierarchy.EnsembleClass;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EModuleProperty;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageLogger;

/**
 * Composed components, wizard variation files, helper jars and the defaults table, on the samples
 * of example/counter.
 */
class ComposedComponentTest {

	/**
	 * Every sample path is built by appending a file name to this prefix, so the trailing slash is
	 * required; the path is relative to the directory the tests run in.
	 */
	private static final String DIR = "example/counter/";

	/** The parts library with the sample components' cards. */
	private static ConanLibrarian library() {
		// A new library on each call, so cards one test adds cannot reach another test.
		ConanLibrarian lib = ConanUtils.createSopcPartsLibrary();
		TclModuleFactory factory = new TclModuleFactory();
		factory.setLibrarian(lib);
		// Both sample scripts are analysed by a factory tied to this same library, and every card
		// each one yields is added; the cast expects each card to be a CatalogCard.
		for (String name : new String[] {"clock_source_hw.tcl", "counter_hw.tcl"})
			for (ICatalogCard card : factory.analyseFile(new File(DIR + name), null))
				lib.addCard((CatalogCard) card);
		return lib;
	}

	/**
	 * Lists every port of every connection point as "point.port width", in iteration order; for
	 * example a point count holding a 6-bit port count_q gives "count.count_q 6".
	 */
	private static List<String> ports(LiveModule lm) {
		List<String> ports = new ArrayList<String>();
		for (IConnectionPoint p : lm.getConnectionPoints())
			for (IPort port : p.getPorts())
				ports.add(p.getName() + "." + port.getName() + " " + port.getWidth());
		return ports;
	}

	/** The messages of the script run in the global context of a new class. */
	private static MessageLogger readInGlobalContext(String tcl) {
		// Builds an empty class on a fresh library, wraps it in a GLOBAL-context scriptable and
		// runs the script with a logger; the script's own result is dropped.
		LiveModuleClass lmc = LiveModuleClass.create(library());
		LiveModuleTclInterpreter lmti = LiveModuleTclInterpreter.create(LiveModuleScriptable.create(LiveModuleScriptable.EContext.GLOBAL, lmc, null));
		MessageLogger logger = MessageLogger.create();
		lmti.readTcl(tcl, logger);
		return logger;
	}

	@Test
	void compositionAddsInstancesAndAConnectionAndExportsAPoint() {
		// pair_hw.tcl composes the sample components. With COUNT_WIDTH 6 the instance exposes only
		// count.count_q at width 6 and holds one connection, from clk0.clk_out to c0.clk.
		LiveModuleClass lmc = LiveModuleTclInterpreter.tclToElementClass(DIR + "pair_hw.tcl", library(), null);
		LiveModule lm = lmc.newInstance();
		lm.setValueString("COUNT_WIDTH", "6");
		assertTrue(lm.validate(MessageLogger.create()));
		assertEquals(List.of("count.count_q 6"), ports(lm));
		assertEquals("[clk0.clk_out/c0.clk]", lm.getConnections().toString());
	}

	@Test
	void generationWritesAFixedNameChildOnceBesideTheTopLevel(@TempDir Path dir) throws Exception {
		Path dual = dir.resolve("dual_hw.tcl");
		// The compose callback adds two instances, a and b, of the same counter class.
		Files.writeString(dual, "package require -exact sopc 10.1\nset_module_property NAME dual\nset_module_property COMPOSE_CALLBACK compose\n"
				+ "proc compose {} {\nadd_instance a counter\nadd_instance b counter\n}\n");
		LiveModule lm = LiveModuleTclInterpreter.tclToElementClass(dual.toString(), library(), null).newInstance();
		lm.validate(MessageLogger.create());
		Util.Sellafield generator = Util.Sellafield.create();
		generator.setModule(lm);
		generator.setOutputDirectory(dir + "/");
		generator.setOutputModuleName("dual_top");
		// The expected list holds dual_top.v for the top level and a single counter.v, so two
		// instances of the same child class produce one shared child file, not one per instance.
		generator.generate(EFilesetPurpose.SYNTH_VERILOG, MessageLogger.create());
		List<String> written = new ArrayList<String>();
		for (Util.EntityGenerationInfo info : generator.getResultGeneratedEntityInfos())
			for (Util.EntityFileInfo f : info.getGeneratedFiles(true, false))
				written.add(f.getPath());
		assertEquals(List.of(dir.resolve("dual_top.v").toString(), dir.resolve("counter.v").toString()), written);
	}

	@Test
	void anUnknownInstanceNameIsReported() {
		// Only c9 is never added, so exactly one message is expected, from
		// set_instance_parameter_value; no other line may log anything.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME p\nadd_instance c0 counter\n"
				+ "set_instance_parameter_value c9 WIDTH 4\nadd_instance c1 counter\n";
		MessageLogger logger = readInGlobalContext(tcl);
		List<String> texts = new ArrayList<String>();
		for (IMessage m : logger.getMessages())
			texts.add(m.getProblemDescription());
		assertEquals(1, texts.size());
		// The text names the command, the kind of element looked up and the missing name; the full
		// text is the assertion's failure message.
		assertTrue(texts.get(0).startsWith("ELEMENT_NOT_FOUND: set_instance_parameter_value, INSTANCE, c9"), texts.get(0));
	}

	@Test
	void aNamedConnectionIsFoundByItsName() {
		// The result of add_connection, the connection it created with the name link, is passed
		// straight to get_connection_parameters, which must find it without logging any message.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME p\nadd_instance k clock_source\nadd_instance c counter\n"
				+ "get_connection_parameters [add_connection k.clk_out c.clk clock link]\n";
		MessageLogger logger = readInGlobalContext(tcl);
		assertEquals(0, logger.getMessages().size(), logger.getMessages().toString());
	}

	@Test
	void aNestedEnsembleInstanceGetsTheRateOfItsDrivingClock(@TempDir Path dir) throws Exception {
		ConanLibrarian lib = library();
		// fast has one clock start interface o with a clockRate of 50000000; its card goes into
		// the same library that nest and outer resolve against.
		Files.writeString(dir.resolve("fast_hw.tcl"), "package require -exact sopc 10.1\nset_module_property NAME fast\n"
				+ "add_interface o clock start\nset_interface_property o clockRate 50000000\nadd_interface_port o o clk Output 1\n");
		TclModuleFactory factory = new TclModuleFactory();
		factory.setLibrarian(lib);
		lib.addCard((CatalogCard) factory.analyseFile(dir.resolve("fast_hw.tcl").toFile(), null).get(0));
		// The anonymous getter below captures this class; it holds one counter c whose clk point
		// is exported on the ensemble's border as i.
		final EnsembleClass nest = EnsembleClass.create("nest", lib);
		LiveModule counter = LiveModuleTclInterpreter.tclToElementClass(DIR + "counter_hw.tcl", lib, null).newInstance();
		counter.setName("c");
		nest.getEnsemble().addElement(counter);
		nest.getEnsemble().setBorderConnectionPoint("i", "c", "clk");
		// A hand-built card lets add_instance resolve nest as a module class; its getter returns
		// the same ensemble class whatever kind is asked for, and the cast throws if that kind
		// cannot hold it.
		CatalogCard card = CatalogCard.create();
		card.setName("nest");
		card.setType(IElementClass.class);
		card.setSubtype(IModule.class);
		card.setObjectGetter(new CatalogCard.IObjectGetter() {
			public <T> T getObject(Class<T> kind, IMessageLogger logger) {
				return kind.cast(nest);
			}
		});
		lib.addCard(card);
		// outer adds f and n and connects f.o to n.i, so fast's clock drives the border point of
		// the nested ensemble.
		String tcl = "package require -exact sopc 10.1\nset_module_property NAME outer\nset_module_property COMPOSE_CALLBACK compose\n"
				+ "proc compose {} {\nadd_instance f fast\nadd_instance n nest\nadd_connection f.o n.i\n}\n";
		LiveModule lm = LiveModuleTclInterpreter.tclStringToElementClass(tcl, dir.toString(), false, lib, null).newInstance();
		assertTrue(lm.validate(MessageLogger.create()));
		// Index 1 depends on getModules keeping the order in which instances were added, which
		// makes it n; its AUTO_I_CLOCK_RATE must equal fast's clockRate.
		assertEquals("50000000", new ArrayList<IModule>(lm.getModules()).get(1).getValueString("AUTO_I_CLOCK_RATE"));
	}

	@Test
	void variationFileGivesACardWhoseClassHoldsTheChildWithItsGenerics() {
		// The card that MegaVariationFactory makes from my_counter.v is named after the file and
		// filed under Variations. Its class must be built without logging anything.
		MegaVariationFactory factory = new MegaVariationFactory();
		factory.setLibrarian(library());
		CatalogCard card = (CatalogCard) factory.analyseFile(new File(DIR + "my_counter.v"), null).iterator().next();
		assertEquals("my_counter", card.getName());
		assertEquals(List.of("Variations"), card.getCategories());
		MessageLogger logger = MessageLogger.create();
		LiveModuleClass lmc = (LiveModuleClass) card.getObject(IElementClass.class, logger);
		assertEquals(0, logger.getMessages().size(), logger.getMessages().toString());
		LiveModule lm = lmc.newInstance();
		assertTrue(lm.validate(MessageLogger.create()));
		// The instance shows the child's two points, and q is 16 bits wide according to the
		// variation file.
		assertEquals(List.of("clk.clk 1", "count.q 16"), ports(lm));
	}

	/** The helper class a jar names: it greets. */
	public static class Greeter {
		/**
		 * A script calling call_helper greet World reaches this method and gets back Hello World.
		 */
		public String greet(String name) {
			return "Hello " + name;
		}
	}

	@Test
	void helperNamedInAJarManifestAnswersCalls(@TempDir Path dir) throws Exception {
		// The jar holds only a manifest and no class files, so the class named in Helper-Class has
		// to come from the test's own class path.
		File jar = dir.resolve("helper.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Helper-Class", Greeter.class.getName());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		LiveModuleClass lmc = LiveModuleClass.create(library());
		LiveModuleTclInterpreter lmti = LiveModuleTclInterpreter.create(LiveModuleScriptable.create(LiveModuleScriptable.EContext.GLOBAL, lmc, null));
		// Backslashes become forward slashes because Tcl reads a backslash as an escape. readTcl
		// returns the result of the last command, which here is the helper's reply.
		assertEquals("Hello World", lmti.readTcl("package require -exact sopc 10.1\nset_module_property _HELPER_JAR " + jar.getPath().replace('\\', '/') + "\ncall_helper greet World"));
	}

	@Test
	void defaultsTableListsThePersistedModuleProperties() {
		// The table maps each persisted property to its default; AUTHOR maps to the ALWAYS marker
		// and _CACHE_QUARTUS_MAP maps to false.
		Map<EModuleProperty, Object> defaults = LiveModuleScriptableDefaults.getDefaults(EModuleProperty.class);
		assertEquals(LiveModuleScriptableDefaults.ALWAYS, defaults.get(EModuleProperty.AUTHOR));
		assertEquals(false, defaults.get(EModuleProperty._CACHE_QUARTUS_MAP));
		// These properties are left out of the table entirely, so the checks use containsKey
		// rather than comparing values with null.
		assertEquals(false, defaults.containsKey(EModuleProperty.NAME));
		assertEquals(false, defaults.containsKey(EModuleProperty.MODULE_TCL_FILE));
		assertEquals(false, defaults.containsKey(EModuleProperty._CLASS_NAME));
	}
}

/*
 * Runs one component through a host tool's steps from the command line and prints what each step
 * gives. main first fills a library with the other _hw.tcl files of the component's folder, so
 * that analysing the given file afterwards uses that same library. It then turns the file into a
 * catalog card, the card into a class, and the class into an instance whose parameters come from
 * the NAME=VALUE arguments. Each later step reads that one class and instance: validation, the Tcl
 * written back, optional generation through generate, HDL analysis and the template. printPoints
 * is shared by the class and the instance listings.
 */
package com.torrazo.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.sopc.generator.FileSetUtils;
import com.torrazo.sopc.generator.Util;
import com.torrazo.sopclibrary.conan.ConanLibrarian;
import com.torrazo.sopclibrary.conan.ConanUtils;
import com.torrazo.sopcmodel.components.tclmodule.HdlAnalyzer;
import com.torrazo.sopcmodel.components.tclmodule.LiveModule;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleClass;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleGenerateHdl;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleTclWriter;
import com.torrazo.sopcmodel.components.tclmodule.MegaVariationFactory;
import com.torrazo.sopcmodel.components.tclmodule.TclModuleFactory;
import com.torrazo.sopcmodel.components.tclmodule.TemplateGenerator;
import com.torrazo.sopcmodel.components.tclmodule.TrueFalseAuto;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Version;

/**
 * Does the host tool's part for one component: loads its _hw.tcl (or wizard variation file), with
 * the other components of its folder in the library, into a catalog card, builds its
 * class, makes an instance with the NAME=VALUE parameter values given, validates and elaborates
 * it, writes the class back as _hw.tcl text, generates the instance's file sets and wrapper into the
 * folder given with --out, analyses the top-level HDL and checks the instance against it, and prints
 * the HDL template of the module.
 */
public class ComponentExample {

	public static void main(String[] args) {
		// With no arguments only the usage line is printed, since args[0] must name the component
		// file.
		if (args.length == 0) {
			System.out.println("usage: ComponentExample <component_hw.tcl> [NAME=VALUE ...] [--out=DIR]");
			return;
		}
		// Every message from every step reaches the console through this logger, indented by two
		// spaces.
		IMessageLogger logger = m -> System.out.println("  " + m);

		// The library: the interface types, and the other components of the file's folder, which a
		// composed component may instantiate.
		File file = new File(args[0]).getAbsoluteFile();
		// The factory is given this library, so the sibling files and the target file below are
		// analysed against the same library.
		ConanLibrarian library = ConanUtils.createSopcPartsLibrary();
		TclModuleFactory factory = new TclModuleFactory();
		factory.setLibrarian(library);
		// The target file is skipped here so that it is not added to the library as well, and
		// sibling files are analysed with no logger, unlike the target file.
		for (File other : file.getParentFile().listFiles())
			if (other.getName().endsWith("_hw.tcl") && !other.equals(file))
				for (ICatalogCard card : factory.analyseFile(other, null))
					library.addCard((CatalogCard) card);

		// 1. The catalog card; a script with errors gives none. A .v or .vhd file is read as a
		// wizard variation.
		MessageLogger loadLogger = MessageLogger.create();
		// A separate logger is used for loading so that its errors can be counted below while each
		// message is still printed to the console.
		loadLogger.setTeeLogger(logger);
		List<ICatalogCard> cards;
		// The loader is chosen by extension: "fifo.v" or "fifo.vhd" goes to the variation factory,
		// and anything else, such as "fifo_hw.tcl", goes to the Tcl factory.
		if (file.getName().endsWith(".v") || file.getName().endsWith(".vhd")) {
			MegaVariationFactory variations = new MegaVariationFactory();
			variations.setLibrarian(library);
			cards = new ArrayList<ICatalogCard>(variations.analyseFile(file, loadLogger));
		} else {
			cards = factory.analyseFile(file, loadLogger);
		}
		// Any error logged while loading stops the run, even when a card was produced.
		if (cards.isEmpty() || loadLogger.getErrorCount() > 0) {
			System.out.println("no card");
			return;
		}
		// Only the first card is used; further cards from the same file are ignored.
		CatalogCard card = (CatalogCard) cards.get(0);
		System.out.println("card: " + card.getName() + " " + Version.toString(card.getVersion()) + " group "
				+ card.getCategories() + ": " + card.getDescription());

		// 2. The class.
		LiveModuleClass lmc = (LiveModuleClass) card.getObject(IElementClass.class, logger);
		System.out.println("class: " + lmc.getName() + " \"" + lmc.getDisplayName() + "\" top level " + lmc.getTopLevelHdlModule()
				+ " in " + lmc.getTopLevelHdlFile());
		for (Object o : lmc.getParameterDescriptors()) {
			IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
			// A null result means no ranges, and then the allowed part is left off the line.
			String[] ranges = LiveModuleScriptable.getAllowedRanges(pd);
			System.out.println("  parameter " + pd.getName() + " " + LiveModuleScriptable.getEParameterType(pd) + " default "
					+ pd.getDefaultValueString() + (ranges == null ? "" : " allowed " + String.join(",", ranges)));
		}
		// These are the class's connection points, before any instance or parameter value exists.
		printPoints(lmc.getConnectionPoints());

		// 3. An instance.
		LiveModule lm = lmc.newInstance();
		// out stays null unless an --out= argument is given, and then no files are generated.
		String out = null;
		// Arguments are applied in order, so a name given twice is set twice and the later value
		// is set last.
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("--out=")) {
				out = args[i].substring("--out=".length());
				continue;
			}
			// The limit of 2 keeps any further '=' in the value: "INIT=a=b" sets INIT to "a=b",
			// and a bare "WIDTH" sets WIDTH to "".
			String[] nameValue = args[i].split("=", 2);
			lm.setValueString(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		System.out.println("instance " + lm.getName() + ":");
		// Validation runs only after every value is set, and a false result is printed but does
		// not stop the later steps.
		boolean valid = lm.validate(logger);
		System.out.println("  valid: " + valid);
		printPoints(lm.getConnectionPoints());
		// Children and connections are printed only for an instance that has at least one child
		// module.
		if (lm.getModules() != null && !lm.getModules().isEmpty()) {
			for (IModule child : lm.getModules())
				System.out.println("  instance " + child.getName() + " of " + child.getElementClass().getName());
			for (IConnection connection : lm.getConnections())
				System.out.println("  connection " + ElementUtils.getConnectionFullName(connection));
		}
		for (IModuleGenerateFileSets2.IFileSet2 set : lm.getFileSets()) {
			FileSetUtils.FileSet2 fs = (FileSetUtils.FileSet2) set;
			System.out.println("  file set " + fs.getName() + " " + fs.getKind());
		}

		// 4. The class written back.
		System.out.println(LiveModuleTclWriter.getTcl(lmc));

		// 5. The file sets and the wrapper, generated into the folder given.
		if (out != null)
			generate(lm, new File(out), logger);

		// 7. The top-level HDL analysed, and the instance checked against it.
		if (lmc.getTopLevelHdlFile() != null) {
			// The analysis and the authoring check run only when the class names a top-level HDL
			// file.
			System.out.println("HDL analysis of " + lmc.getTopLevelHdlFile() + ":");
			HdlAnalyzer analyzer = new HdlAnalyzer();
			analyzer.setFileToAnalyze(lmc.getTopLevelHdlFile());
			for (ModuleDescription md : analyzer.analyzeEntity(logger)) {
				System.out.println("  module " + md.getModuleName());
				for (IParameterDescriptor<?> pd : md.getParameters())
					System.out.println("    parameter " + pd.getName() + " = " + pd.getDefaultValueString());
				for (IPort port : md.getPorts())
					System.out.println("    port " + port.getName() + " " + port.getDirection() + " width " + port.getWidth());
			}
			// The class setting is changed just before the second validation, which uses the
			// AUTHORING flag where the first used none.
			lmc.setUseQuartusMap(TrueFalseAuto.AUTO);
			System.out.println("  matches the HDL: " + lm.validate(logger, EnumSet.of(IValidateWithFlags.Flag.AUTHORING)));
		}

		// 6. The HDL template of the module.
		System.out.println("template:");
		// The template is always asked for with the Verilog synthesis purpose, whatever language
		// the top-level file is in.
		TemplateGenerator.generateTemplate(System.out, lm, lm.getName(), EFilesetPurpose.SYNTH_VERILOG, logger);
		System.out.flush();
	}

	/**
	 * Writes under dir: the generator's output in dir/static, each file set in a subfolder named
	 * after the set, and the wrapper in dir/wrapper.
	 */
	private static void generate(LiveModule lm, final File dir, IMessageLogger logger) {
		String name = lm.getName();
		Util.Sellafield generator = Util.Sellafield.create();
		generator.setModule(lm);
		// The directory is passed as a string ending in "/": for dir "out" it is "out/static/".
		generator.setOutputDirectory(new File(dir, "static").getPath() + "/");
		generator.setOutputModuleName(name);
		String top = lm.getLiveModuleClass().getTopLevelHdlFile();
		// The whole lower-cased name must match, so "Top.VHD" and "top.vhdl" choose VHDL, while a
		// null name or "top.v" chooses Verilog.
		boolean vhdl = top != null && top.toLowerCase().matches(".*\\.vhdl?");
		generator.generate(vhdl ? EFilesetPurpose.SYNTH_VHDL : EFilesetPurpose.SYNTH_VERILOG, logger);
		for (Util.EntityGenerationInfo info : generator.getResultGeneratedEntityInfos())
			for (Util.EntityFileInfo f : info.getGeneratedFiles(true, true))
				System.out.println("  wrote " + f.getPath());
		for (IModuleGenerateFileSets2.IFileSet2 set : lm.getFileSets()) {
			final File setDir = new File(dir, ((FileSetUtils.FileSet2) set).getName());
			// Each file a set asks for is opened under that set's folder, and missing parent
			// folders are made first.
			set.generate(name, logger, (path, kind, attributes) -> {
				File file = new File(setDir, path);
				file.getParentFile().mkdirs();
				System.out.println("  wrote " + file.getPath());
				try {
					return new FileOutputStream(file);
				} catch (IOException e) {
					// The checked IOException is wrapped because the lambda cannot throw it.
					throw new UncheckedIOException(e);
				}
			});
		}
		File wrapperDir = new File(dir, "wrapper");
		wrapperDir.mkdirs();
		LiveModuleGenerateHdl hdl = lm.getHdlGenerator();
		// Both destination paths point at the one wrapper folder.
		hdl.setDestinationPaths(wrapperDir, wrapperDir);
		hdl.generateHDL(name, logger, null);
		// Everything in the folder is listed, including files that were there before this run.
		for (String f : wrapperDir.list())
			System.out.println("  wrote " + new File(wrapperDir, f).getPath());
	}

	/**
	 * The VHDL width expression is added in parentheses only when it is not empty, for example
	 * "width 16 (WIDTH*2)".
	 */
	private static void printPoints(List<? extends IConnectionPoint> points) {
		for (IConnectionPoint point : points) {
			System.out.println("  interface " + point.getName() + " " + point.getType() + (point.isStart() ? " start" : " end"));
			for (IPort port : point.getPorts())
				System.out.println("    port " + port.getName() + " " + port.getRole() + " " + port.getDirection() + " width "
						+ port.getWidth() + (port.getVhdlWidthExpression().isEmpty() ? "" : " (" + port.getVhdlWidthExpression() + ")"));
		}
	}
}

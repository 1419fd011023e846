/*
 * Describes file sets and builds the single synthesis file set of a system. FileSet2 is a mutable
 * holder whose generate call passes straight to the IGenerator2 it was given. getEnsembleFileSets
 * wires a generator that adapts the IGenerateCallbacks2 it receives to the IGenerateCallbacks that
 * EntityHDLWriter.writeHDL takes. Child instantiation picks a name and parameters without
 * generating the child. Output streams are requested from the outer callbacks with the file type
 * mapped to a file kind.
 */
package com.torrazo.sopc.generator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileKind;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2.EFileSetKind;
import com.torrazo.hdlwriter.EntityHDLWriter;
import com.torrazo.hdlwriter.EntityHdlOptions;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.util.MessageUtils;

/** File sets made by a generator, and the file set of a system. */
public class FileSetUtils {

	/** Writes a file set's files through the callbacks. */
	public interface IGenerator2 {
		void generate(String outputName, IMessageLogger logger, IModuleGenerateFileSets2.IGenerateCallbacks2 callbacks);
	}

	/** A named file set of a kind whose files its generator writes. */
	public static class FileSet2 implements IModuleGenerateFileSets2.IFileSet2 {
		private String name;
		private EFileSetKind kind;
		private String displayName;
		private String fixedName;
		private boolean usesHdlParams;
		/**
		 * Must be set before generate is called; otherwise generate throws NullPointerException.
		 */
		private IGenerator2 generator;

		public static FileSet2 create() {
			return new FileSet2();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public EFileSetKind getKind() {
			return kind;
		}

		public void setKind(EFileSetKind kind) {
			this.kind = kind;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setFixedName(String fixedName) {
			this.fixedName = fixedName;
		}

		public void setUsesHdlParams(boolean usesHdlParams) {
			this.usesHdlParams = usesHdlParams;
		}

		public void setGenerator2(IGenerator2 generator) {
			this.generator = generator;
		}

		public void generate(String outputName, IMessageLogger logger, IModuleGenerateFileSets2.IGenerateCallbacks2 callbacks) {
			generator.generate(outputName, logger, callbacks);
		}
	}

	/**
	 * One synthesis file set for a system: its top-level Verilog, instantiating each child by its
	 * fixed HDL name, or else its class name, with its HDL parameter values.
	 */
	public static List<IModuleGenerateFileSets2.IFileSet2> getEnsembleFileSets(final Ensemble ensemble, ILibrarian librarian) {
		FileSet2 set = FileSet2.create();
		// The set is named after its kind, here QUARTUS_SYNTH.
		set.setName(EFileSetKind.QUARTUS_SYNTH.name());
		set.setKind(EFileSetKind.QUARTUS_SYNTH);
		set.setGenerator2(new IGenerator2() {
			public void generate(String outputName, IMessageLogger logger, final IModuleGenerateFileSets2.IGenerateCallbacks2 callbacks) {
				IGenerateCallbacks link = new IGenerateCallbacks() {
					// This only picks the name and parameters to instantiate; it writes no files
					// for the child, unlike the callbacks in Util.
					public IInstantiationInfo triggerChildInstantiation(IModule module, FileType language) {
						IGetFixedHdlName fixed = module.getExtension(IGetFixedHdlName.class);
						// A fixed HDL name is used when the extension exists and returns a
						// non-null name; otherwise the child's class name is used.
						final String name = fixed != null && fixed.getFixedHdlName() != null ? fixed.getFixedHdlName() : module.getElementClass().getName();
						// Computed once here and shared by both getters of the returned info.
						final Map<String, String> parameters = Util.Sellafield.hdlParametersOf(module);
						return new IInstantiationInfo() {
							public String getChildModuleName() {
								return name;
							}

							public Map<String, String> getChildHdlParameters() {
								return parameters;
							}
						};
					}

					public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) {
						// Only VHDL maps to the VHDL kind, and every other file type is reported
						// as Verilog. The category is dropped and no file attributes are passed.
						return callbacks.getOutputStream(leafName, type == FileType.VHDL ? EFileKind.VHDL : EFileKind.VERILOG,
								Collections.<IModuleGenerateFileSets2.EFileAttribute>emptyList());
					}

					// Registered files and names are not recorded by this adapter.
					public void registerFiles(Collection<File> files) {
					}

					public void registerName(String verilogRawName, String vhdlName, File entity, int suffixNumber) {
					}
				};
				try {
					// Always writes Verilog for synthesis, whatever purpose the outer caller has
					// in mind.
					EntityHDLWriter.writeHDL(outputName, ensemble, ensemble, new EntityHdlOptions(EFilesetPurpose.SYNTH_VERILOG), link, logger, null);
				} catch (IOException e) {
					// An I/O failure is logged as an internal error instead of thrown, so the
					// caller of generate sees a normal return.
					MessageUtils.errorF(logger, ensemble, EMessageID.GenerationRelated, UtilMsgs.INTERNAL_ERROR, e.getMessage());
				}
			}
		});
		// Each call returns a new list that holds only this one set.
		List<IModuleGenerateFileSets2.IFileSet2> sets = new ArrayList<IModuleGenerateFileSets2.IFileSet2>();
		sets.add(set);
		return sets;
	}
}

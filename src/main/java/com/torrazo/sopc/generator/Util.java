/*
 * Drives recursive HDL generation. A configured Sellafield asks the top module for the first file
 * set matching the purpose and runs it with Callbacks bound to a directory and an
 * EntityGenerationInfo. When that file set's generator instantiates a child, Callbacks names the
 * child and generates it the same way unless an equal one was already made. It then returns the
 * name and parameters to instantiate. Results list the top entity first, then children in the
 * order they are first needed, and each opened file is added to its entity's list.
 */
package com.torrazo.sopc.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.sopcmodel.util.MessageUtils;

/** The generation of a module and its children into files, and what it records. */
public class Util {

	/** When a child already generated is used again instead of generated anew. */
	public enum EReusePolicy {
		/** When its class and parameter values are the same. */
		PARAMS_MATCH,
	}

	/** A generated file and its type. */
	public static class EntityFileInfo {
		private final String path;
		private final FileType type;

		EntityFileInfo(String path, FileType type) {
			this.path = path;
			this.type = type;
		}

		public String getPath() {
			return path;
		}

		public FileType getType() {
			return type;
		}
	}

	/** A generated entity and its files, each for synthesis, simulation or both. */
	public static class EntityGenerationInfo {
		private final String name;
		/**
		 * Set from the run's purpose; getGeneratedFiles uses it to choose which of its two flags
		 * applies.
		 */
		private final boolean synthesis;
		private final List<EntityFileInfo> files = new ArrayList<EntityFileInfo>();

		EntityGenerationInfo(String name, boolean synthesis) {
			this.name = name;
			this.synthesis = synthesis;
		}

		public String getName() {
			return name;
		}

		/** The files, when the run was for synthesis and synthesis is asked, or for simulation and that is. */
		public List<EntityFileInfo> getGeneratedFiles(boolean forSynthesis, boolean forSimulation) {
			// For a synthesis run, (true, false) gives the files and (false, true) gives an empty
			// list. The returned list is the internal one itself.
			return (synthesis ? forSynthesis : forSimulation) ? files : Collections.<EntityFileInfo>emptyList();
		}
	}

	/**
	 * Generates a module into a directory with the file set of a purpose; each child that its
	 * generation instantiates is generated into the directory and under the name that the naming
	 * pattern gives (%c the child's class, %i its instance name), or, when it has a fixed HDL name,
	 * once per fixed name into the output directory under that name.
	 */
	public static class Sellafield {
		private IModule module;
		private String outputDirectory;
		private String outputModuleName;
		/**
		 * Class name, underscore, instance name. A '/' in the expanded pattern places the child in
		 * a subdirectory.
		 */
		private String namingPattern = "%c_%i";
		/**
		 * Under PARAMS_MATCH, a child whose reuse key was seen before gets the earlier name and is
		 * not generated again.
		 */
		private EReusePolicy reusePolicy = EReusePolicy.PARAMS_MATCH;
		private final List<EntityGenerationInfo> results = new ArrayList<EntityGenerationInfo>();
		/**
		 * Maps what has been generated to the child name used. Pattern-named children are keyed by
		 * class and parameters, and fixed-name children by the fixed name itself. Both share this
		 * one map.
		 */
		private final Map<String, String> generated = new HashMap<String, String>();

		public static Sellafield create() {
			return new Sellafield();
		}

		public void setModule(IModule module) {
			this.module = module;
		}

		public void setOutputDirectory(String outputDirectory) {
			this.outputDirectory = outputDirectory;
		}

		public void setOutputModuleName(String outputModuleName) {
			this.outputModuleName = outputModuleName;
		}

		public void setSubmoduleNamingPattern(String namingPattern) {
			this.namingPattern = namingPattern;
		}

		public void setReusePolicy(EReusePolicy reusePolicy) {
			this.reusePolicy = reusePolicy;
		}

		public void generate(EFilesetPurpose purpose, IMessageLogger logger) {
			// Both records are cleared, so nothing is reused from an earlier run; a results list
			// obtained before is the same object and is emptied too.
			results.clear();
			generated.clear();
			generateEntity(module, outputModuleName, outputDirectory, purpose, logger);
		}

		public List<EntityGenerationInfo> getResultGeneratedEntityInfos() {
			return results;
		}

		private void generateEntity(IModule m, String name, String directory, EFilesetPurpose purpose, IMessageLogger logger) {
			// The first available set whose purposes include the requested one wins; later matches
			// are ignored.
			IModuleGenerateFileSets sets = m.getExtension(IModuleGenerateFileSets.class);
			IModuleGenerateFileSets.IFileSet set = null;
			if (sets != null)
				for (IModuleGenerateFileSets.IFileSet s : sets.getAvailableFilesets())
					if (set == null && s.getPurpose().contains(purpose))
						set = s;
			// Without the extension or a matching set, an error is logged and no entity is
			// recorded; a parent still instantiates the name it was given.
			if (set == null) {
				MessageUtils.errorF(logger, m, EMessageID.GenerationRelated, UtilMsgs.NO_FILESET, m.getName(), purpose);
				return;
			}
			// Only the two synthesis purposes count as synthesis; any other purpose is recorded as
			// simulation.
			boolean synthesis = purpose == EFilesetPurpose.SYNTH_VERILOG || purpose == EFilesetPurpose.SYNTH_VHDL;
			EntityGenerationInfo info = new EntityGenerationInfo(name, synthesis);
			// Added before generating, so a parent precedes the children its generator triggers.
			results.add(info);
			set.generate(name, logger, new Callbacks(directory, info, purpose, logger));
		}

		/** The HDL parameter values of a module, by name. */
		static Map<String, String> hdlParametersOf(IModule m) {
			// A parameter is kept only when its descriptor has the HDL-presence extension marking
			// it as present on the child HDL and the module has a non-null value string for it.
			// Order follows getParameterDescriptors.
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Object o : m.getParameterDescriptors()) {
				IParameterDescriptor<?> pd = (IParameterDescriptor<?>) o;
				IParameterHDLPresence presence = pd.getExtension(IParameterHDLPresence.class);
				if (presence != null && presence.isExistsOnChildHdl() && m.getValueString(pd.getName()) != null)
					values.put(pd.getName(), m.getValueString(pd.getName()));
			}
			return values;
		}

		private class Callbacks implements IGenerateCallbacks {
			private final String directory;
			private final EntityGenerationInfo info;
			private final EFilesetPurpose purpose;
			private final IMessageLogger logger;

			Callbacks(String directory, EntityGenerationInfo info, EFilesetPurpose purpose, IMessageLogger logger) {
				this.directory = directory;
				this.info = info;
				this.purpose = purpose;
				this.logger = logger;
			}

			public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException {
				// The leaf is resolved under this entity's directory, and its parent folders are
				// created first. The file is listed before it is opened.
				File file = new File(directory, leafName);
				file.getAbsoluteFile().getParentFile().mkdirs();
				info.files.add(new EntityFileInfo(file.getPath(), type));
				return new FileOutputStream(file);
			}

			public IInstantiationInfo triggerChildInstantiation(IModule child, FileType language) {
				IGetFixedHdlName fixed = child.getExtension(IGetFixedHdlName.class);
				final String fixedName = fixed == null ? null : fixed.getFixedHdlName();
				// Only fixed-name children pass parameters to the instance; pattern-named children
				// get an empty map.
				final Map<String, String> parameters = fixedName == null ? Collections.<String, String>emptyMap() : hdlParametersOf(child);
				String childName = fixedName;
				if (childName == null) {
					// Reuse key: class name, the parameter map's toString and the descriptor
					// count, so fifo with WIDTH 8 and three descriptors gives "fifo{WIDTH=8}3".
					String key = child.getElementClass().getName() + hdlParametersOf(child) + child.getParameterDescriptors().size();
					// With any policy other than PARAMS_MATCH, null included, the lookup is
					// skipped and the child is always generated anew.
					childName = reusePolicy == EReusePolicy.PARAMS_MATCH ? generated.get(key) : null;
					if (childName == null) {
						// Pattern "sub/%c_%i" for class fifo and instance f0 gives "sub/fifo_f0",
						// so the name is fifo_f0 and the directory is outputDirectory followed by
						// "sub". They are joined without a separator, and the top outputDirectory
						// is used, not this entity's directory.
						String path = namingPattern.replace("%c", child.getElementClass().getName()).replace("%i", child.getName());
						int slash = path.lastIndexOf('/');
						childName = path.substring(slash + 1);
						// Recorded before generating, so an equal child triggered during that
						// generation reuses the name.
						generated.put(key, childName);
						generateEntity(child, childName, slash < 0 ? outputDirectory : outputDirectory + path.substring(0, slash), purpose, logger);
					}
				} else if (generated.put(fixedName, fixedName) == null) {
					// put returns null only the first time a fixed name is seen, so each fixed
					// name is generated once, into the top output directory.
					generateEntity(child, fixedName, outputDirectory, purpose, logger);
				}
				final String name = childName;
				return new IInstantiationInfo() {
					public String getChildModuleName() {
						return name;
					}

					public Map<String, String> getChildHdlParameters() {
						return parameters;
					}
				};
			}

			public void registerFiles(Collection<File> files) {
			}

			public void registerName(String verilogRawName, String vhdlName, File entity, int suffixNumber) {
			}
		}
	}
}

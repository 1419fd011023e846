/*
 * Stand-in for the FPGA vendor's synthesis tool run that writes a simulation model of a design,
 * which is not had here. It translates nothing: the model it writes is the design's own HDL, the
 * text of the support files it is given, each once, in the order given.
 */
package com.torrazo.hdlcomponent;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.utilities.AltFile;

public class QuartusMapSimulationModelGenerator extends QuartusMapAnalyzer {

	private File outputDirectory;
	private String topLevelName;
	private boolean vhdl;

	public void setOutputDirectory(File outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public void setTopLevelName(String topLevelName) {
		this.topLevelName = topLevelName;
	}

	public void setVHDL(boolean vhdl) {
		this.vhdl = vhdl;
	}

	public void setFamily(EDeviceFamily family) {
	}

	public void setHasTulip(boolean hasTulip) {
	}

	public void setObfuscated(boolean obfuscated) {
	}

	public void setCpriSpr331359(boolean cpriSpr331359) {
	}

	/** Writes the support files' text into the output file; false when none can be read. */
	public boolean generateSimulationModel() {
		Set<String> paths = new LinkedHashSet<String>();
		for (File f : supportFiles)
			paths.add(f.toPath().toAbsolutePath().normalize().toString());
		StringBuilder model = new StringBuilder();
		for (String path : paths) {
			String text = AltFile.readFile(path);
			if (text != null)
				model.append(text);
		}
		if (model.length() == 0)
			return false;
		AltFile.writeFile(getOutputFile().getPath(), model.toString());
		return true;
	}

	/** Where a model would be written. */
	public File getOutputFile() {
		return new File(outputDirectory, topLevelName + (vhdl ? ".vho" : ".vo"));
	}
}

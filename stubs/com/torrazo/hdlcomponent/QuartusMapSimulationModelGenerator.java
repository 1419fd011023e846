/*
 * Stand-in for the FPGA vendor's synthesis tool run that writes a simulation model of a design,
 * which is not had here. It keeps what it is told and makes no model: generateSimulationModel
 * reports false, which the callers take as "no model", so the ordinary simulation files are used.
 */
package com.torrazo.hdlcomponent;

import java.io.File;

import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;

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

	/** No model is made here. */
	public boolean generateSimulationModel() {
		return false;
	}

	/** Where a model would be written. */
	public File getOutputFile() {
		return new File(outputDirectory, topLevelName + (vhdl ? ".vho" : ".vo"));
	}
}

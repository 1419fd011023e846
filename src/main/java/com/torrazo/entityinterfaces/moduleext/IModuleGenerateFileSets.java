package com.torrazo.entityinterfaces.moduleext;

import java.util.Collection;
import java.util.List;

import com.torrazo.entityinterfaces.message.IMessageLogger;

/** A module that generates its HDL in file sets, one for each language and purpose. */
public interface IModuleGenerateFileSets {
	public enum EFilesetPurpose {
		SYNTH_VERILOG,
		SYNTH_VHDL,
		SIM_VERILOG,
		SIM_VHDL,
	}

	public interface IFileSet {
		String getDisplayName();

		Collection<EFilesetPurpose> getPurpose();

		void generate(String outputName, IMessageLogger logger, IGenerateCallbacks link);
	}

	List<IFileSet> getAvailableFilesets();
}

package com.torrazo.entityinterfaces.moduleext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;

/** What a generating module asks of the generator that runs it. */
public interface IGenerateCallbacks {
	public enum FileCategory {
		FILESET,
	}

	/** How the generated child is instantiated: its HDL module name and parameter values. */
	public interface IInstantiationInfo {
		String getChildModuleName();

		Map<String, String> getChildHdlParameters();
	}

	/** Generates the child and tells how to instantiate it. */
	IInstantiationInfo triggerChildInstantiation(IModule module, FileType language);

	/** A stream into a new output file of the leaf name. */
	OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException;

	void registerFiles(Collection<File> files);

	void registerName(String verilogRawName, String vhdlName, File entity, int suffixNumber);
}

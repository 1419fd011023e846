package com.torrazo.entityinterfaces.etcprivate;

import java.io.PrintWriter;

import com.torrazo.entityinterfaces.FileType;

/** A module written into its parent's HDL instead of a file of its own. */
public interface IModuleGenerateInline {
	/** What the HDL writer offers the module while it writes. */
	public interface WriterHelper {
	}

	/** Writes the module's HDL; false when it has none in that language. */
	boolean writeInlineHDL(PrintWriter pw, FileType language, WriterHelper helper);
}

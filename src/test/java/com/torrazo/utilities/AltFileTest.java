/*
 * Checks AltFile path helpers. A relative path is resolved against the directory of a file, or
 * against the directory itself when given one, with ".." steps folded, and an absolute path passes
 * through unchanged. Relative paths back are taken from the base file's directory. It also covers
 * slash conversion, base names, reading a missing file and a null directory.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AltFileTest {

	@TempDir
	Path dir;

	@Test
	void pathsAreTakenFromTheBaseFilesDirectory() {
		String base = AltFile.goodSlash(dir.toString());
		String tclFile = base + "/ip/fifo_hw.tcl";
		// Writing the file makes tclFile an existing file, so its directory ip is the base.
		AltFile.writeFile(tclFile, "# fifo\n");

		assertEquals(base + "/ip/icon.png", AltFile.getAbsolutePath(tclFile, "icon.png"));
		// base + "/ip" is a directory, so the path is resolved inside it and "hdl/../hdl" folds to
		// "hdl".
		assertEquals(base + "/ip/hdl/fifo.v", AltFile.getAbsolutePath(base + "/ip", "hdl/../hdl/fifo.v"));
		// A cache file not written yet is a file too.
		String cache = base + "/ip/fifo_hdl_cache.xml";
		assertEquals("hdl/fifo.v", AltFile.getRelativePath(cache, base + "/ip/hdl/fifo.v"));
		assertEquals(base + "/ip/hdl/fifo.v", AltFile.getAbsolutePath(cache, "hdl/fifo.v"));
		// From the ip directory, a file one level up is reached through "..".
		assertEquals("../top.v", AltFile.getRelativePath(tclFile, base + "/top.v"));
		assertEquals("/abs/x.v", AltFile.getAbsolutePath(tclFile, "/abs/x.v"));
	}

	@Test
	void namesAndUnreadableFiles() {
		assertEquals("C:/ip/fifo.v", AltFile.goodSlash("C:\\ip\\fifo.v"));
		assertEquals("fifo", AltFile.getBaseName("/ip/fifo.v"));
		// A missing file reads as null rather than throwing.
		assertNull(AltFile.readFile(new File(dir.toFile(), "missing.tcl")));
		assertFalse(AltFile.isExistingDirectory(null));
	}
}

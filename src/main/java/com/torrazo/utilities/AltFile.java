package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File paths and contents. Paths come back absolute or relative with forward slashes. A base
 * path that is an existing directory, or ends with a slash, is a directory; any other base path
 * is a file, and paths are taken relative to its directory.
 */
public class AltFile {

	/** Back slashes become forward ones. */
	public static String goodSlash(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/** The absolute path; null for null. */
	public static String getAbsolutePath(File file) {
		return file == null ? null : goodSlash(file.getAbsoluteFile().toPath().normalize().toString());
	}

	public static String getAbsolutePath(String path) {
		return path == null ? null : getAbsolutePath(new File(path));
	}

	/** path when it is absolute, else path taken from base's directory (or the working one). */
	public static String getAbsolutePath(String base, String path) {
		if (isAbsolute(path) || base == null)
			return getAbsolutePath(path);
		return getAbsolutePath(new File(baseDirectory(base), path));
	}

	/** The same as getAbsolutePath(base, path). */
	public static String append(String base, String path) {
		return getAbsolutePath(base, path);
	}

	/** path relative to base's directory, or path absolute when they share no root. */
	public static String getRelativePath(String base, String path) {
		Path from = Paths.get(getAbsolutePath(baseDirectory(base)));
		Path to = Paths.get(getAbsolutePath(path));
		if (!from.getRoot().equals(to.getRoot()))
			return goodSlash(to.toString());
		return goodSlash(from.relativize(to).toString());
	}

	private static String baseDirectory(String base) {
		base = goodSlash(base);
		if (base.endsWith("/") || new File(base).isDirectory())
			return base;
		String parent = new File(base).getAbsoluteFile().getParent();
		return parent == null ? base : parent;
	}

	public static boolean isAbsolute(String path) {
		path = goodSlash(path);
		return path.startsWith("/") || path.matches("^[A-Za-z]:/.*") || new File(path).isAbsolute();
	}

	/** The parent directory; null for null. */
	public static String getParent(String path) {
		return path == null ? null : goodSlash(new File(path).getParent());
	}

	public static String getName(String path) {
		return new File(path).getName();
	}

	/** The name without its last extension: fifo for /ip/fifo.v. */
	public static String getBaseName(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String ensureTrailingSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/** The path with forward slashes and a slash at its end. */
	public static String ensureDirectorySlash(String path) {
		return ensureTrailingSlash(goodSlash(path));
	}

	public static boolean isExistingFile(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean isExistingDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/** The contents, or null when the file cannot be read. */
	public static byte[] readFileBytes(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}

	/** The text in UTF-8, or null when the file cannot be read. */
	public static String readFile(String path) {
		byte[] bytes = readFileBytes(path);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static String readFile(File file) {
		return readFile(file.getPath());
	}

	/** Writes the text in UTF-8, making the file's directory when it is missing. */
	public static void writeFile(String path, String text) {
		try {
			Path p = Paths.get(path).toAbsolutePath();
			Files.createDirectories(p.getParent());
			Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text of the resource beside the class, or null when there is none. */
	public static String readResource(Class<?> c, String name) {
		try (InputStream in = c.getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A new empty directory under the system's temporary directory; its path. */
	public static String createTempDir(String prefix) {
		try {
			return getAbsolutePath(Files.createTempDirectory(prefix).toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Deletes the directory and all it holds. */
	public static void deleteDirectory(String path) {
		if (!new File(path).exists())
			return;
		try (Stream<Path> walk = Files.walk(Paths.get(path))) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

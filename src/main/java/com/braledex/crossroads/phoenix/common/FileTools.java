package com.braledex.crossroads.phoenix.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Static file-system helpers: existence, directories, sizes, time stamps, CRC32, reading and writing whole files
 */
public final class FileTools {

	private FileTools() {
	}

	/**
	 * A directory at the path gives false; only a regular file counts.
	 */
	public static final boolean isFileExists(String path) throws Exception {
		return new File(path).isFile();
	}

	public static final boolean isDirectoryExists(String path) throws Exception {
		return new File(path).isDirectory();
	}

	/**
	 * Creates the directory and any missing parent directories
	 */
	public static final void makeDirectory(String path) throws Exception {
		// Also creates missing parents. An existing directory is left as it is and raises no
		// error.
		new File(path).mkdirs();
	}

	public static final void deleteFile(String path) throws Exception {
		// A missing file raises no error here.
		new File(path).delete();
	}

	public static final long getLastModified(String path) throws Exception {
		// Gives 0 when the file does not exist or cannot be read.
		return new File(path).lastModified();
	}

	public static final long getFileSize(String path) throws Exception {
		// Gives 0 when the file does not exist.
		return new File(path).length();
	}

	/**
	 * Human readable size for directory listings ("512 B", "12.3 KB", "3.4 MB")
	 */
	public static final String getSize(long bytes) throws Exception {
		if (bytes < 1024) {
			return bytes + " B";
		}
		// Picks the unit from the magnitude: 1536 gives exp 1, so "1.5 KB", and 5000000 gives exp
		// 2, so "4.8 MB".
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
		return String.format(Locale.ROOT, "%.1f %cB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	/**
	 * CRC32 of the file content, as decimal text (written unquoted into JSON responses)
	 */
	public static final String getCRC32(String path) throws Exception {
		try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(path), new CRC32())) {
			// Reading the stream to its end is what feeds every byte into the CRC.
			in.transferTo(OutputStream.nullOutputStream());
			// The value is an unsigned 32-bit number held in a long, so the text is never
			// negative.
			return Long.toString(in.getChecksum().getValue());
		}
	}

	/**
	 * True when the file is unchanged since the cached time stamp (a value of getLastModified)
	 */
	public static final boolean isLatest(String path, long timestamp) throws Exception {
		// A missing file reads as 0, so it matches only a cached 0.
		return getLastModified(path) == timestamp;
	}

	/**
	 * Files and directories of a directory; null when the directory does not exist
	 */
	public static final File[] listDirectory(String dir) throws Exception {
		return listDirectory(new File(dir));
	}

	public static final File[] listDirectory(File dir) throws Exception {
		// Gives null when the path is not a directory or cannot be read.
		return dir.listFiles();
	}

	/**
	 * Files of a directory whose name ends with the extension (".xml"); null when the directory does not exist
	 */
	public static final File[] listDirectory(String dir, String extension) throws Exception {
		return new File(dir).listFiles(f -> f.isFile() && f.getName().endsWith(extension));
	}

	/**
	 * Paths of the files of a directory, ready for readFromTextFile
	 */
	public static final String[] listDirectoryAsString(String dir) throws Exception {
		// Unlike listDirectory, a missing directory throws a NullPointerException here rather than
		// giving null.
		return Arrays.stream(new File(dir).listFiles(File::isFile)).map(File::getPath).toArray(String[]::new);
	}

	/**
	 * Whole file content (text or binary)
	 */
	public static final byte[] readFromTextFile(String path) throws Exception {
		return readFromTextFile(new File(path));
	}

	public static final byte[] readFromTextFile(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Writes data to the file, creating it when missing
	 * @param append true to append, false to replace the content
	 */
	public static final void updateTextFile(String path, byte[] data, boolean append) throws Exception {
		// CREATE opens a missing file. APPEND writes at the end; TRUNCATE_EXISTING empties an
		// existing file first.
		Files.write(new File(path).toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}
}

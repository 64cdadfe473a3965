package com.braledex.crossroads.phoenix.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Java serialisation, GZIP/ZLIB compression and ZIP archives in memory
 */
public final class SerializeTools {

	// the project's own classes and the java.lang and java.util ones they hold
	private static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter("com.braledex.**;java.lang.*;java.util.*;!*");

	private SerializeTools() {
	}

	/**
	 * Java serialisation of an object (value maps, log objects); read back by getObject
	 */
	public static final byte[] getBytes(Object obj) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
			out.writeObject(obj);
		}
		return baos.toByteArray();
	}

	/**
	 * Reads back only the project's own classes and the java.lang and java.util ones they hold
	 */
	public static final Object getObject(byte[] data) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			in.setObjectInputFilter(OBJECT_FILTER);
			return in.readObject();
		}
	}

	public static final byte[] compressGZIP(byte[] data) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(baos)) {
			out.write(data);
		}
		return baos.toByteArray();
	}

	public static final byte[] uncompressGZIP(byte[] data) throws Exception {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	/**
	 * Inflates ZLIB ("deflate" content encoding) data; truncated input yields what could be inflated
	 */
	public static final byte[] uncompressZLIB(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] temp = new byte[4096];
		while (!inflater.finished()) {
			int rc = inflater.inflate(temp);
			baos.write(temp, 0, rc);
			// stop when the input is used up
			if (rc == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
		}
		inflater.end();
		return baos.toByteArray();
	}

	/**
	 * ZIP archive of the files of a directory whose name ends with the extension
	 */
	public static final byte[] zipDirectory(String dir, String extension) throws Exception {
		return writeZipFile(new ArrayList<File>(Arrays.asList(FileTools.listDirectory(dir, extension))));
	}

	/**
	 * ZIP archive of the given files, one entry per file named after it
	 */
	public static final byte[] writeZipFile(ArrayList<File> files) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			for (File file : files) {
				ZipEntry entry = new ZipEntry(file.getName());
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Content of a ZIP archive: entry name to entry data (directory entries skipped)
	 */
	public static final HashMap<String, byte[]> unzipDirectory(byte[] zip) throws Exception {
		HashMap<String, byte[]> hmap = new HashMap<String, byte[]>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (!entry.isDirectory()) {
					hmap.put(entry.getName(), zis.readAllBytes());
				}
			}
		}
		return hmap;
	}
}

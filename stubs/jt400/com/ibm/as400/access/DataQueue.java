/*
 * Stand-in for IBM Toolbox for Java (jt400, com.ibm.as400.access), for runs and tests here only; not the real
 * toolbox. A data queue is a folder of the store (see AS400), each entry one file in it, named so that the
 * oldest sorts first; a read takes the oldest entry by renaming its file, so that of several processes only one
 * gets it. Create a queue with mkdir, as CRTDTAQ would.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class DataQueue {

	private static final AtomicInteger counter = new AtomicInteger();

	private final String path;

	public DataQueue(AS400 system, String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean exists() {
		return AS400.object(path).isDirectory();
	}

	public void write(byte[] data) throws IOException, AS400Exception {
		File dir = queue();
		String name = String.format("%013d-%d-%06d", System.currentTimeMillis(), ProcessHandle.current().pid(), counter.incrementAndGet());
		File tmp = new File(dir, name + ".tmp");
		Files.write(tmp.toPath(), data);
		Files.move(tmp.toPath(), new File(dir, name + ".entry").toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** waits up to wait seconds (-1 for ever, 0 not at all); null when no entry came. */
	public DataQueueEntry read(int wait) throws IOException, AS400Exception, InterruptedException {
		File dir = queue();
		long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
		do {
			String[] names = dir.list((d, n) -> n.endsWith(".entry"));
			if (names == null) throw new IOException("Data queue " + path + " is not readable.");
			Arrays.sort(names);
			for (String name : names) {
				File taken = new File(dir, name + ".taken");
				try {
					Files.move(new File(dir, name).toPath(), taken.toPath(), StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException ex) {
					continue; // another process got it
				}
				try {
					return new DataQueueEntry(Files.readAllBytes(taken.toPath()));
				} finally {
					taken.delete();
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private File queue() throws AS400Exception {
		File dir = AS400.object(path);
		if (!dir.isDirectory()) throw new AS400Exception("CPF9801 Object " + path + " not found.");
		return dir;
	}
}

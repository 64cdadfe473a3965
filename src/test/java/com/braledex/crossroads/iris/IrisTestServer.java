package com.braledex.crossroads.iris;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Test fixture: an IrisService child JVM started, as the README starts it from the project root, on a copy of the sample config CBI/ with a free port.
 * The copy (with the server's logs) stays in base() after close().
 */
public final class IrisTestServer implements AutoCloseable {

	private final Path base;
	private final int port;
	private final Process process;
	/**
	 * StringBuffer because the reader thread appends while log() reads from the test thread.
	 */
	private final StringBuffer log = new StringBuffer();

	public static IrisTestServer start(Consumer<Path> configure) {
		return start(configure, null);
	}

	/** classpathFirst (may be null) goes before the test JVM's classpath on the child's classpath. */
	public static IrisTestServer start(Consumer<Path> configure, String classpathFirst) {
		return start(configure, classpathFirst, new String[0]);
	}

	/** jvmOptions (e.g. -Dname=value) go to the child JVM before the main class. */
	public static IrisTestServer start(Consumer<Path> configure, String classpathFirst, String... jvmOptions) {
		try {
			return new IrisTestServer(configure, classpathFirst, jvmOptions);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private IrisTestServer(Consumer<Path> configure, String classpathFirst, String[] jvmOptions) throws IOException {
		// Each server gets its own copy of CBI, so configure edits only that copy.
		base = copySample();
		if (configure != null) configure.accept(base);
		// The port is chosen after configure has run. Every occurrence of 18080 in webconfig.xml
		// is replaced with it.
		port = freePort();
		replaceIn(base.resolve("iris_cfg/webconfig.xml"), "18080", String.valueOf(port));
		// classpathFirst comes first, so its classes win over same-named classes on the test
		// classpath.
		String cp = (classpathFirst == null ? "" : classpathFirst + File.pathSeparator) + classpath();
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
		cmd.addAll(List.of(jvmOptions));
		cmd.addAll(List.of(IrisService.class.getName(), "Server1", base + "/"));
		// One merged stream keeps stdout and stderr in a single order in log().
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The reader drains the child's output continuously. Without it, a chatty server could
		// block on a full pipe and log() would stay empty.
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] b = new byte[8192];
				// read returns -1 at end of stream, which ends the loop when the child closes its
				// output.
				for (int n; (n = in.read(b)) > 0;) log.append(new String(b, 0, n, StandardCharsets.UTF_8));
			} catch (IOException ex) {
				// child ended
			}
		});
		// Daemon, so a reader waiting on a child that never closes does not keep the test JVM
		// alive.
		reader.setDaemon(true);
		reader.start();
		try {
			awaitPort(process, port);
		} catch (IllegalStateException ex) {
			// close() waits up to 10 s for the child to end before the output gathered so far goes
			// into the message.
			close();
			throw new IllegalStateException("Iris did not start on port " + port + ":\n" + log);
		}
	}

	/** A copy of the sample config CBI in a new temporary folder. */
	public static Path copySample() throws IOException {
		// CBI is resolved against the working directory, so the tests must run from the project
		// root.
		Path base = Files.createTempDirectory("iris-base"), cbi = Paths.get("CBI").toAbsolutePath();
		try (Stream<Path> files = Files.walk(cbi)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = base.resolve(cbi.relativize(p).toString());
				// Files.walk yields a directory before its contents, so every target folder exists
				// before a file is copied into it. Copying never overwrites, which holds because
				// base is new.
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		return base;
	}

	/** Points the sample's TCP endpoints (port 19100), its Nexus endpoint (19200) and its TCP startpoint (19300) at the given ports. */
	public static void ports(Path base, int host, int nexus, int startpoint) {
		// replaceIn changes every occurrence, so any other text in these files containing these
		// numbers changes too.
		replaceIn(base.resolve("iris_cfg/webendpoints.xml"), "19100", String.valueOf(host));
		replaceIn(base.resolve("iris_cfg/webendpoints.xml"), "19200", String.valueOf(nexus));
		replaceIn(base.resolve("iris_cfg/webstartpoints.xml"), "19300", String.valueOf(startpoint));
	}

	/** Enables the Database of the config in base and creates its log tables (iris_cfg/dbschema) with IrisCreateDBSchema. */
	public static void database(Path base) {
		// Only this exact text is switched. If the element reads differently, the file stays as it
		// was and no error is raised.
		replaceIn(base.resolve("iris_cfg/webconfig.xml"), "<Database Enabled=\"false\">", "<Database Enabled=\"true\">");
		try {
			// Runs in the test JVM against the copy in base, before the child starts.
			new IrisCreateDBSchema(base + "/", base + "/iris_cfg/webconfig.xml", base + "/iris_cfg/dbschema").execute();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A stand-in stubs/<file> as a child JVM (its first argument is its port), once that port accepts; its output goes to output, or nowhere. */
	public static Process stub(Path output, String file, String... args) throws IOException {
		// The java launcher runs the .java source file directly, so the stubs need no compile
		// step. The path is relative to the working directory.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs" + File.separator + file));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output.toFile())).start();
		// args[0] must be the port the stub listens on.
		awaitPort(p, Integer.parseInt(args[0]));
		return p;
	}

	private static void awaitPort(Process p, int port) {
		// Tries every 200 ms, plus up to 500 ms per connect, for 30 s. It stops early once the
		// process has exited.
		for (long end = System.currentTimeMillis() + 30000; ; sleep(200)) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			} catch (IOException ex) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					// The process is destroyed before throwing, so a failed start leaves no child
					// behind.
					p.destroy();
					throw new IllegalStateException("nothing listens on port " + port, ex);
				}
			}
		}
	}

	/** The test JVM's classpath: java.class.path (set to the test classpath by surefire) plus any URLClassLoader's URLs (JUnit console -cp). */
	public static String classpath() {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = IrisTestServer.class.getClassLoader(); l != null; l = l.getParent()) {
			if (l instanceof URLClassLoader u) {
				for (var url : u.getURLs()) cp.append(File.pathSeparator).append(url.getPath());
			}
		}
		return cp.toString();
	}

	public Path base() {
		return base;
	}

	public int port() {
		return port;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** The child's output so far. */
	public String log() {
		return log.toString();
	}

	@Override
	public void close() {
		// destroy asks the child to end. It is killed forcibly if it is still running after 10 s.
		process.destroy();
		try {
			if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		} catch (InterruptedException ex) {
			process.destroyForcibly();
			// Restores the interrupt flag cleared by the exception.
			Thread.currentThread().interrupt();
		}
	}

	public static int freePort() {
		// Port 0 lets the OS pick a free port. The socket is closed on return, so the child can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static void replaceIn(Path file, String from, String to) {
		try {
			// Every occurrence is replaced. Text that is not found leaves the file unchanged
			// without an error.
			Files.writeString(file, Files.readString(file).replace(from, to));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			// The flag stays set, so later sleeps return at once. awaitPort still ends at its
			// deadline.
			Thread.currentThread().interrupt();
		}
	}
}

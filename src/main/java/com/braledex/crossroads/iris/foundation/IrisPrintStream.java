/*
 * Prefixes println(String) output with the calling thread's name when that name starts with pool-,
 * as threads from the default executor factory do. Only this overload is overridden.
 */
package com.braledex.crossroads.iris.foundation;

import java.io.OutputStream;
import java.io.PrintStream;

public class IrisPrintStream extends PrintStream {

	public IrisPrintStream(OutputStream out) {
		super(out);
	}

	public final void println(String x) {
		
		String threadName = Thread.currentThread().getName();
		
		if (threadName.startsWith("pool-")) {
			super.println("[System.Out : " + threadName + "] " + x);
		}
		else {
			super.println(x);
		}
	}
}

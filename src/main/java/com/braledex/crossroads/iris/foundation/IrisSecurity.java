/*
 * Security manager that prints a trace line at each thread or thread-group access check and then
 * runs the inherited check. It reports a null thread group.
 */
package com.braledex.crossroads.iris.foundation;

public class IrisSecurity extends SecurityManager {

	public void checkAccess(Thread t) {
		System.out.println("thread check 3");
		super.checkAccess(t);
	}

	public void checkAccess(ThreadGroup g) {
		System.out.println("thread check 2");
		super.checkAccess(g);
	}

	public ThreadGroup getThreadGroup() {
		System.out.println("thread check");
		return null;
	}
}

/*
 * Wraps IrisService as a start/stop pair for a service host. start runs IrisService.main on one
 * background thread with the command word removed, and stop exits the JVM. The static service
 * field holds that thread between calls.
 */
package com.braledex.crossroads.iris;

public class IrisWindowsService extends Thread{
	private String[] parameters = null;
	private static IrisWindowsService service = null;
	/**
	 * Conversion to Windows Service Class.
	 */
	public IrisWindowsService(String[] args) {
		// Drops args[0], the command word, so IrisService sees its argument positions unchanged.
		// main only reaches this with at least one argument.
		this.parameters = new String[args.length - 1];
		for(int i = 1; i < args.length; i++) {
			this.parameters[i - 1] = args[i];
		}
	}
	public static void main(String[] args) {
		if (args.length >=1) {
			String command = args[0];
			if (command.equalsIgnoreCase("start")) {
				start(args);
			}
			else if (command.equalsIgnoreCase("stop")) {
				stop(args);
			}
		}
	}
	public static void start(String[] args) {
		try {
			String basePath = System.getProperty("user.home");
			if (basePath != null) {
				basePath = basePath.endsWith("/") ? basePath : basePath + "/";
			}
			else {
				basePath = "";
			}
			// A second start while a thread is held is ignored.
			if (service == null) {
				service = new IrisWindowsService(args);
				service.start();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void stop(String[] args) {
		if (service != null) {
			try {
				service.shutdown();
			}
			catch (Exception ex) {
			}
			service = null;
		}
	}
	@Override
	public void run() {
		try {
			IrisService.main(parameters);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public synchronized void shutdown() {
		System.exit(0);
	}
}

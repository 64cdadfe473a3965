/*
 * Load-tests a socket endpoint with four threads that start their traffic together. Each Simulator
 * builds its own Network and a 12288-byte payload, then blocks on the shared lock until main calls
 * notifyAll. It then runs 75 send-and-receive round trips and prints the average and total
 * milliseconds. Host and port come from the host and port system properties, with defaults.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.sockets.Network;

import java.util.ArrayList;
import java.util.Arrays;

public class Simulator extends Thread {
	
	private int cnt;
	private Object lock;
	private Network nw;
	private byte[] b;
	/**
	 * astart and aend are paired by index: entry i holds the time before the send and after the
	 * reply of round trip i.
	 */
	private ArrayList<Long> astart;
	private ArrayList<Long> aend;
	
	public Simulator(int cnt, Object lock) {
		this.cnt = cnt;
		this.lock = lock;
		b = new byte[12288];
		Arrays.fill(b, (byte)241);
		astart = new ArrayList<Long>();
		aend = new ArrayList<Long>();
		nw = new Network(System.getProperty("host", "10.1.199.55"), Integer.getInteger("port", 30521), null, 0, false, 13, 9, true);
	}
	
	@Override
	public void run() {
		try {
			// wait can only be called while holding the lock's monitor, and each thread shares
			// this one lock object with main.
			synchronized(lock) {
				System.out.println("Thread " + cnt +" waiting on sync");
				try {
					lock.wait();
				} catch (InterruptedException ex) {
				}
			}
			
			System.out.println("Thread " + cnt + " released.");
			
			for (int i = 0; i < 75; i++) {
				
				astart.add(System.currentTimeMillis());
				
				nw.doOutput(b);
				nw.doInput(60000);
				
				aend.add(System.currentTimeMillis());
			}
			
			System.out.println("Thread " + cnt + " completed.");
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The connection is closed whether the loop finishes or throws.
			nw.close();
		}
		
		long elapsed = 0;
		
		for (int i = 0; i < astart.size(); i++) {
			elapsed += aend.get(i) - astart.get(i);
		}
		
		// Integer division: 75 round trips totalling 3000 ms print an average of 40.
		System.out.println("Thread " + cnt + " average elapsed: " + (elapsed / astart.size()));
		System.out.println("Thread " + cnt + " total elapsed: " + elapsed);
		
	}
	
	public static void main(String[] args) {
		try {
			Object lock = new Object();
			
			for (int i = 0; i < 4; i++) {
				new Simulator(i, lock).start();
			}
			
			try {
				// A thread that reaches lock.wait() after notifyAll has run is not woken, so the
				// pause gives all four threads time to start waiting first.
				Thread.sleep(2000);
			} catch (InterruptedException ex) {}
			
			//Release all waiting threads at once
			synchronized(lock) {
				lock.notifyAll();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}

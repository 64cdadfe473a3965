/*
 * Runs a timer thread that expires web service requests whose deadline passes before a matching
 * response key is recorded. run waits on q_notify for the computed sleep time, hands the received
 * bean and everything flushed with it to timerList, then lets checkList expire or retire entries
 * and pick the next wait. An expired request's TCP object is stamped and put on the queue that
 * q_request_timeout maps to the bean's queue name. Pending requests sit in areqs with their keys
 * in areqs_ref, and response keys wait in aresp_ref.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerTimerWS extends ThreadChild {
	private TimeoutWSObjectQueueImpl q_notify;
	/**
	 * Output queues by name; each timed-out request goes to the one matching its getQueueName.
	 */
	private HashMap<String, EPQueueImpl> q_request_timeout;
	private ArrayList<BeanTimeoutWS> areqs;
	private ArrayList<String> areqs_ref;
	private ArrayList<String> aresp_ref;

	public ServerTimerWS(ThreadParentImpl ti, String n, String pi,
							TimeoutWSObjectQueueImpl q_notify,
							HashMap<String, EPQueueImpl> q_request_timeout) {
		super(ti, n, pi);
		
		this.q_notify = q_notify;
		this.q_request_timeout = q_request_timeout;
		
		areqs = new ArrayList<BeanTimeoutWS>();
		areqs_ref = new ArrayList<String>();
		aresp_ref = new ArrayList<String>();
	}

	public void run() {
		try {
			this.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: [" + 
		                  Long.toString(Thread.currentThread().getId()) + 
		                  "] " + getFullName() + ".");

		int sleeptime = 120000;

		// Loops until isEnd is set; a null from dequeue means the wait elapsed, and checkList
		// still runs to expire overdue requests.
		while (!isEnd) {
			try {
				BeanTimeoutWS otimeout = null;
				otimeout = q_notify.dequeue(sleeptime);

				if (otimeout != null) {
					timerList(otimeout);

					// Takes the rest of the queued beans in one call so they all register before
					// the next check.
					ArrayList<BeanTimeoutWS> anotify = q_notify.flush();

					if (anotify != null) {
						for (BeanTimeoutWS snotify_ : anotify) {
							timerList(snotify_);
						}
					}
				}

				sleeptime = checkList();
				
				// Caps the next wait at 120000 ms and replaces a negative result with that cap.
				if (sleeptime < 0 || sleeptime > 120000) {
					sleeptime = 120000;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		
		shutdownParent();
	}

	/**
	 * RQ and RS are matched ignoring case. A do-not-forward response is recorded only while its
	 * request is pending; other responses are always recorded and later pruned by checkList if
	 * unmatched.
	 */
	private final void timerList(BeanTimeoutWS otimeout) throws Exception {
		String key = otimeout.getKey();

		if (otimeout.getMode().equalsIgnoreCase("RQ")) {
			areqs.add(otimeout);
			areqs_ref.add(key);
		} else if (otimeout.getMode().equalsIgnoreCase("RS")) {
			if (otimeout.isDoNotForward()) {
				if (areqs_ref.contains(key)) {
					aresp_ref.add(key);
				}
			} else {
				aresp_ref.add(key);
			}
		}
	}

	private final int checkList() throws Exception {
		long now = System.currentTimeMillis();
		// Value returned when no pending request is left that is not yet due.
		long sleeptime = 10000;
		boolean hasTimeout = true;

		int index = 0;

		// Stops at the first entry not yet due; later entries wait for a later pass.
		while (areqs.size() > 0 && hasTimeout && index < areqs.size()) {
			try {
				BeanTimeoutWS otimeout = areqs.get(index);
				long next = otimeout.getTimeout();
				String key = otimeout.getKey();

				if (aresp_ref.contains(key)) {
					// Removal shifts the next entry into index, hence continue without
					// incrementing.
					areqs.remove(index);
					areqs_ref.remove(key);
					aresp_ref.remove(key);
					continue;
				}

				if (next <= now) {
					BeanTimeoutWS tmo = areqs.remove(index);
					areqs_ref.remove(key);

					// Only when setTimeout(true) returns true are the read and write times set and
					// the TCP object queued; otherwise the expired request is dropped without
					// output.
					if (tmo.getTCPObject().setTimeout(true)) {
						tmo.getTCPObject().setTCPReadTime(now);
						tmo.getTCPObject().setTCPWriteTime(tmo.getStarted());
						q_request_timeout.get(tmo.getQueueName()).enqueue(tmo.getTCPObject());
					}
				} else {
					hasTimeout = false;

					sleeptime = next - now;
					// E.g. 4999 ms left gives 4000 + 1000 = 5000, and 4000 left also gives 5000,
					// one whole second past the truncated remainder.
					sleeptime = sleeptime - (sleeptime % 1000) + 1000;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				index++;
			}
		}
		
		index = 0;

		// Prunes response keys whose request is gone, keeping aresp_ref to keys still present in
		// areqs_ref.
		while (index < aresp_ref.size()) {
			try {
				String key = aresp_ref.get(index);
	
				if (!areqs_ref.contains(key)) {
					aresp_ref.remove(index);
					continue;
				}
	
				index++;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				index++;
			}
		}

		return (int)sleeptime;
	}

	public boolean hasTimer() {
		// True by default so a failed size read errs toward reporting pending work.
		boolean hasTimer = true;
		
		try {
			hasTimer = (areqs.size() > 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		return hasTimer;
	}

	public final void printPendingKeys() throws Exception {
		EventLogger.debug("Pending Web Service request array: " + areqs.size());
		for (String s : areqs_ref) {
			EventLogger.debug("Pending Web Service request key: " + s);
		}
	}
}

/*
 * Runs a timer thread that reports HTTP requests whose deadline passes before a response with the
 * same key is seen. run waits on q_http_notify for up to the current sleep time, passes each
 * received bean and any others flushed with it to timerList, then calls checkList to expire or
 * retire entries and to choose the next wait. Pending requests are kept in areqs with their keys
 * in areqs_ref, while response keys wait in aresp_ref until checkList matches them.
 */
package com.braledex.crossroads.iris.servers;

import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutHTTP;
import com.braledex.crossroads.iris.foundation.beans.BeanTimeoutWS;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.TimeoutHTTPObjectQueueImpl;
import com.braledex.crossroads.iris.queues.TimeoutWSObjectQueueImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

import java.util.ArrayList;

public class ServerTimerHTTP extends ThreadChild {
	private TimeoutHTTPObjectQueueImpl q_http_notify;
	private TimeoutHTTPObjectQueueImpl q_request_timeout;
	private TimeoutWSObjectQueueImpl q_ws_notify;
	/**
	 * Pending request beans; areqs_ref holds the keys of the same beans so checks by key need not
	 * read each bean.
	 */
	private ArrayList<BeanTimeoutHTTP> areqs;
	private ArrayList<String> areqs_ref;
	/**
	 * Keys of responses seen; a key here cancels the pending request with the same key at the next
	 * checkList.
	 */
	private ArrayList<String> aresp_ref;

	public ServerTimerHTTP(ThreadParentImpl ti, String n, String pi,
							TimeoutHTTPObjectQueueImpl q_http_notify,
							TimeoutHTTPObjectQueueImpl q_request_timeout,
							TimeoutWSObjectQueueImpl q_ws_notify) {
		super(ti, n, pi);
		
		this.q_http_notify = q_http_notify;
		this.q_request_timeout = q_request_timeout;
		this.q_ws_notify = q_ws_notify;
		
		areqs = new ArrayList<BeanTimeoutHTTP>();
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

		while (!isEnd) {
			try {
				BeanTimeoutHTTP onotify = null;
				onotify = q_http_notify.dequeue(sleeptime);

				if (onotify != null) {
					timerList(onotify);
					
					// Drains whatever else is queued so a burst of notifications is registered
					// before the single checkList pass below.
					ArrayList<BeanTimeoutHTTP> anotify = q_http_notify.flush();
					
					if (anotify != null) {
						for (BeanTimeoutHTTP onotify_ : anotify) {
							timerList(onotify_);
						}
					}
				}

				// Runs even when dequeue timed out with null, which is how overdue requests get
				// expired without new traffic.
				sleeptime = checkList();
				
				// A negative result or one over two minutes falls back to 120000 ms, the cap on
				// how long the loop waits for notifications.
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
	 * RQ registers a request and RS records its key; when a WS notify queue was supplied, the
	 * response is also forwarded there, flagged true. Modes are compared case-sensitively, and any
	 * other mode is ignored.
	 */
	private final void timerList(BeanTimeoutHTTP onotify) throws Exception {
		String key = onotify.getKey();

		if (onotify.getMode().equals("RQ")) {
			areqs.add(onotify);
			areqs_ref.add(key);
		} else if (onotify.getMode().equals("RS")) {
			aresp_ref.add(key);
			
			if (q_ws_notify == null) { return; }

			try {
				q_ws_notify.enqueue(new BeanTimeoutWS(key, onotify.getHTTPResponse(), true));
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, key);
			}
		}
	}

	/**
	 * Returns the milliseconds until the first pending request not yet due, or 10000 when no such
	 * request remains.
	 */
	private final int checkList() throws Exception {
		long now = System.currentTimeMillis();
		long sleeptime = 10000;
		boolean hasTimeout = true;

		int index = 0;

		// The scan stops at the first request not yet due, so entries behind it are checked only
		// on a later pass.
		while (areqs.size() > 0 && hasTimeout && index < areqs.size()) {
			try {
				BeanTimeoutHTTP otimeout = areqs.get(index);
				long next = otimeout.getTimeout();
				String key = otimeout.getKey();

				// A response was seen for this request, so all three records go; index stays put
				// because remove shifts the next entry into this slot.
				if (aresp_ref.contains(key)) {
					areqs.remove(index);
					areqs_ref.remove(key);
					aresp_ref.remove(key);
					continue;
				}

				if (next <= now) {
					areqs.remove(index);
					areqs_ref.remove(key);

					q_request_timeout.enqueue(otimeout);
				} else {
					hasTimeout = false;

					sleeptime = next - now;
					// Truncates to whole seconds and adds one: 2350 ms becomes 3000, and exactly
					// 2000 also becomes 3000, so the wake-up falls after the deadline.
					sleeptime = sleeptime - (sleeptime % 1000) + 1000;
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
				// Moves past the entry that failed so the loop does not retry it forever.
				index++;
			}
		}
		
		index = 0;

		// Discards response keys with no pending request left, such as one whose request has
		// already timed out.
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
		// Starts true so a failure while reading the size reports a timer as still pending.
		boolean hasTimer = true;
		
		try {
			hasTimer = (areqs.size() > 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		return hasTimer;
	}

	public final void printPendingKeys() throws Exception {
		EventLogger.debug("Pending HTTP request array: " + areqs.size());
		for (String s : areqs_ref) {
			EventLogger.debug("Pending HTTP request key: " + s);
		}
	}
}

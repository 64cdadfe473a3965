/*
 * Collects request and response messages as key/value maps and pairs them by sequence number. A
 * holder instance keeps a list of child instances. addMsg finds the child whose seq matches, fills
 * in its request or response map, and keeps the list ordered by seq. This way a request and its
 * response, arriving in either order, end up in one child. Each instance records its creation time
 * in milliseconds.
 */
package com.braledex.crossroads.iris.foundation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class EventMsgObj {
	long tims;
	int seq;
	ArrayList<EventMsgObj> aemo;
	HashMap<String, String> reqMsg;
	HashMap<String, String> rspMsg;

	public EventMsgObj() {
		tims = System.currentTimeMillis();
	}

	public void addMsg(HashMap<String, String> msg, int seq, boolean isRequest) {
		EventMsgObj tmpObj = new EventMsgObj();
		if (aemo != null) {
			for (int i = 0; i < aemo.size(); i++)
				// search for appropriate messages (request/response) to make
				// matching pair to hold if any
				if (aemo.get(i).getSeq() == seq) {
					// Removing the match here and re-adding it below keeps one child per seq; if
					// none matches, the fresh object from above becomes a new child instead.
					tmpObj = aemo.remove(i);
					break;
				}
		} else aemo = new ArrayList<EventMsgObj>(); // an object for that message
													// have not created, so make
													// one
		if (isRequest) // request for the object
			tmpObj.setReqMsg(msg, seq);
		else
			// response for the object
			tmpObj.setRspMsg(msg, seq);
		aemo.add(tmpObj);
		sort();
	}

	public EventMsgObj[] getMsg() {
		if (aemo != null) return aemo.toArray(new EventMsgObj[0]);
		// Returns null, not an empty array, until addMsg has been called at least once.
		return null;
	}

	public HashMap<String, String> getRequestMap() {
		return reqMsg;
	}

	public HashMap<String, String> getResponseMap() {
		return rspMsg;
	}

	public long getTime() {
		return tims;
	}

	private void sort() {
		Comparator<EventMsgObj> cemo = new Comparator<EventMsgObj>() {
			@Override
			public int compare(EventMsgObj o1, EventMsgObj o2) {
				return o1.getSeq() - o2.getSeq();
			}
		};
		aemo.sort(cemo);
	}

	public void setSingleRequestMsg(HashMap<String, String> msg, int seq) {
		// A fresh map replaces any earlier request, and the copied entries no longer follow later
		// puts or removes on the caller's map.
		reqMsg = new HashMap<String, String>();
		for (String k : msg.keySet().toArray(new String[0]))
			reqMsg.put(k, msg.get(k));
		this.seq = seq;
	}

	public void setSingleResponseMsg(HashMap<String, String> msg, int seq) {
		rspMsg = new HashMap<String, String>();
		for (String k : msg.keySet().toArray(new String[0]))
			rspMsg.put(k, msg.get(k));
		this.seq = seq;
	}

	private void setReqMsg(HashMap<String, String> msg, int seq) {
		reqMsg = new HashMap<String, String>();
		for (String k : msg.keySet().toArray(new String[0]))
			reqMsg.put(k, msg.get(k));
		this.seq = seq;
	}

	private void setRspMsg(HashMap<String, String> msg, int seq) {
		rspMsg = new HashMap<String, String>();
		for (String k : msg.keySet().toArray(new String[0]))
			rspMsg.put(k, msg.get(k));
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}
}

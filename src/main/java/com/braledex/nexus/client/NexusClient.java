package com.braledex.nexus.client;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.nexus.common.ConfigurationLoader;
import com.braledex.nexus.common.Reference;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A {@code NexusClient} instance, enqueues and dequeues data, creates and 
 * manages {@link com.braledex.nexus.client.NexusQueue NexusQueue}.
 * 
 * <p>To access the server with the default configuration (use sever/service 
 * configuration file):<br><blockquote><pre>
 *     public NexusClient()</pre></blockquote></p>
 * 
 * <p>To provide the server address and/or port:<br><blockquote><pre>
 *     public NexusClient(String ip, int port)</pre></blockquote></p>
 * 
 * <p>To enable the client socket to utilize SSL to the server, use the 
 * following constructor:<br><blockquote><pre>
 *     public NexusClient(String ip, int port, boolean ssl)</pre></blockquote></p>
 * 
 * @see com.braledex.nexus.client.NexusQueueManager NexusQueueManager
 */
public class NexusClient implements NexusClientImpl {

	private NexusQueueManager qm;
	
	private NexusTCPSocketWriter nstcp;
	
	private Reference ref;
	
	/** Maps thread ids to their reply queue references. */
	private Hashtable<Long, String> ht;
	
	/** Lock serializing writes to the socket. */
	private Object writeObject;
	
	/** Marker put into a reply queue to interrupt a waiting request. */
	private static final String ESCAPE_STRING = "*X";
	
    /**
     * Constructs a {@code NexusClient}.
     * @throws Exception failure creating {@code NexusClient}
     */
	public NexusClient() throws Exception {
		this(null, -1, false);
	}

    /**
     * Constructs a {@code NexusClient}.
     * @param ip address to send/receive data
     * @param port socket number to send/receive data
     * @throws Exception failure creating {@code NexusClient}
     */
	public NexusClient(String ip, int port) throws Exception {
		this(ip, port, false);
	}
	
	/**
     * Constructs a {@code NexusClient}.
	 * @param ip address to send/receive data
	 * @param port socket number to send/receive data
	 * @param ssl flag to use ssl
	 * @throws Exception failure creating {@code NexusClient}
	 */
	public NexusClient(String ip, int port, boolean ssl) throws Exception {
		// With no ip, the address comes from the service configuration. Port and SSL are read from
		// it only when port is also negative, so a non-negative port here keeps the caller's port
		// and ssl flag. With an ip given, the configuration file is never read.
		if (ip == null) {
	        ConfigurationLoader svc = new ConfigurationLoader("cfg/service.xml");
	        Hashtable<String, String> hsvc = svc.loadConfiguration();
	        ip = hsvc.get("Nexus/Server/Ip");		    
		    if (port < 0) {
		        port = Integer.parseInt(hsvc.get("Nexus/Server/Port"));
		        ssl = Boolean.parseBoolean(hsvc.get("Nexus/Server/SSL"));
		    }
	    }
		// The queue manager must exist before the writer, whose constructor connects and starts a
		// reader that delivers replies into it.
		qm = new NexusQueueManager();
	    nstcp = new NexusTCPSocketWriter(ip, port, ssl, qm, this);
	    ref = new Reference();
	    ht = new Hashtable<Long, String>();
	    writeObject = new Object();
	}

	/**
	 * Enqueues data.
     * @param name of queue to enqueue
     * @param data to enqueue
     * @return true if server received data, false if data not received
	 * @throws Exception failed enqueue request
	 */
	public boolean enqueue(String name, byte[] data) throws Exception {
		return enqueue(name, data, null, true, false);
	}
	
	/**
	 * Enqueues data.
     * @param name of queue to enqueue
     * @param data to enqueue
	 * @param key to be used if supported by the queue
     * @return true if server received data, false if data not received
	 * @throws Exception failed enqueue request
	 */	
	public boolean enqueue(String name, byte[] data, String key) throws Exception {
		return enqueue(name, data, key, true, false);
	}
	

	/**
	 * Enqueues data.
     * @param name of queue to enqueue
     * @param data to enqueue
	 * @param hasresp flag to ask server was data received
	 * @param ovrprs flag to overprocess received data (auto dequeue or eject)
     * @return true if server received data, false if data not received
     * @throws Exception failed enqueue request
	 */
	public boolean enqueue(String name, byte[] data, boolean hasresp, boolean ovrprs) throws Exception {
		return enqueue(name, data, null, hasresp, ovrprs);
	}
	
	/**
	 * Enqueues data.
     * @param name of queue to enqueue
     * @param data to enqueue
	 * @param key to be used if supported by the queue
	 * @param hasresp flag to ask server was data received
	 * @param ovrprs flag to overprocess received data (auto dequeue or eject)
     * @return true if server received data, false if data not received
	 * @throws Exception failed enqueue request
	 */
	public boolean enqueue(String name, byte[] data, String key, boolean hasresp, boolean ovrprs) throws Exception {
		boolean success = false;
		// Every request has a 200-byte header filled with padding. Byte 0 holds the request type,
		// the queue name starts at 2, the thread reference at 42, the wait time at 114-117, the
		// two flags at 118 and 119, and the key at 138. The payload follows at 200. A name longer
		// than 40 bytes runs into the reference field, which is written after it.
		byte[] reqs = new byte[200+data.length];
		Arrays.fill(reqs, (byte) 0x20);
		System.arraycopy(data, 0, reqs, 200, data.length);
		reqs[0] = (byte) 0x45;
		byte[] qnam = getQueueName(name);
		System.arraycopy(qnam, 0, reqs, 2, qnam.length);
		byte[] uuid = getThreadReference();
		System.arraycopy(uuid, 0, reqs, 42, uuid.length);
		byte[] ekey = getEntryKey(key);
		System.arraycopy(ekey, 0, reqs, 138, ekey.length);
		// The same byte value marks "true" in these flags and in byte 1 of a reply.
		if (hasresp) reqs[118] = (byte) 0x31; else reqs[118] = (byte) 0x30;
		if (ovrprs) reqs[119] = (byte) 0x31; else reqs[119] = (byte) 0x30;
        // The lock keeps one thread's whole request from interleaving with another's on the
        // socket.
        synchronized(writeObject) {nstcp.doOutput(reqs);}
		if (hasresp) {
			// A missing reply within 60 seconds yields false, the same as a refused enqueue.
			byte[] resp = qm.get(getString(uuid), (60*1000));
			if (resp != null) {
				if (resp[1]==(byte) 0x31) success = true;
			}
		} else {
			// Without a requested response, true only means the bytes were written.
			success = true;
		}
		return success;
	}
	
	/**
	 * Dequeues data.
     * @param name of queue to dequeue
     * @param wait time to wait for data in milliseconds
     * @return data received
	 * @throws Exception failed dequeue request
	 */
	public byte[] dequeue(String name, int wait) throws Exception {
		return dequeue(name, null, wait);
	}
	
	/**
	 * dequeues data.
     * @param name of queue to dequeue
	 * @param key to be used if supported by the queue
     * @param wait time to wait for data in milliseconds
     * @return data received
	 * @throws Exception failed dequeue request
	 */
	public byte[] dequeue(String name, String key, int wait) throws Exception {
		byte[] resp = null;
		byte[] reqs = new byte[200];
		Arrays.fill(reqs, (byte) 0x20);
		reqs[0] = (byte) 0x44;
		byte[] qnam = getQueueName(name);
		System.arraycopy(qnam, 0, reqs, 2, qnam.length);
		byte[] uuid = getThreadReference();
		System.arraycopy(uuid, 0, reqs, 42, uuid.length);
		byte[] ekey = getEntryKey(key);
		System.arraycopy(ekey, 0, reqs, 138, ekey.length);
		// Non-zero values below 1000 are taken as seconds, everything else as milliseconds, and
		// one second is added. Examples: 0 becomes 1000, 30 becomes 31000, 5000 becomes 6000,
		// 200000 is capped at 120000 and -1 becomes 0.
		wait = ((wait == 0) || (wait >= 1000)) ? ((wait > (120*1000)) ? (120*1000) : wait+1000) : ((wait < 0) ? 0 : (wait*1000)+1000);
        byte[] secs = getWaitingTime(wait);
        System.arraycopy(secs, 0, reqs, 114, secs.length);
        synchronized(writeObject) {nstcp.doOutput(reqs);}
		// The local wait is one second longer than the time sent to the server, so a late server
		// answer can still arrive.
		byte[] resp_ = qm.get(getString(uuid), wait+(1*1000));
		if (resp_ != null) {
			if (resp_[1]==(byte) 0x31) {
				if (resp_.length == ESCAPE_STRING.length() && new String(resp_).equalsIgnoreCase(ESCAPE_STRING)) {
					resp = null;
				} else {
					// Assumes every reply carries the full 200-byte header before its payload.
					resp = new byte[resp_.length-200];
					System.arraycopy(resp_, 200, resp, 0, resp.length);
                    // An empty payload is reported as null, like a timeout.
                    if (resp.length == 0) resp = null;
				}				
			} else if (resp_[1]==(byte) 0x30) {
				byte[] msg = new byte[resp_.length-200];
				System.arraycopy(resp_, 200, msg, 0, msg.length);
				// A failure reply is logged and null is returned, so callers cannot tell it apart
				// from an empty queue.
				ErrorLogger.log(new String(msg), new Exception(new String(resp_)), null);
			}
		}
		return resp;
	}
	
	/** 
	 * Lists queues in server's queue manager.
     * @return data listing queues
	 * @throws Exception failed request
	 */
	public String list() throws Exception {
		byte[] data = new byte[] {(byte) 0x4c, (byte) 0x49, (byte) 0x53, (byte) 0x54};
		String list = null;
		byte[] resp = query("*", null, data);
        if (resp != null) try {
        	list = getString(resp);
        } catch (Exception e) {
        }
        return list;
	}
	
	/** 
	 * Lists server info.
     * @return data of server info
	 * @throws Exception failed request
	 */
	public String serverinfo() throws Exception {
		byte[] data = new byte[] {(byte) 0x56, (byte) 0x45, (byte) 0x52, (byte) 0x53};
		String list = null;
		byte[] resp = query("*", null, data);
        if (resp != null) try {
        	list = getString(resp);
        } catch (Exception e) {
        }
        return list;
	}	
	
	/**
	 * Queries the size of queue.
     * @param name of queue to query
     * @return size of queue
	 * @throws Exception failed request
	 */
	public int size(String name) throws Exception {
		byte[] data = new byte[] {(byte) 0x53, (byte) 0x49, (byte) 0x5a, (byte) 0x45};
		int size = 0;
		byte[] resp = query(name, null, data);
        // Returns 0 when there is no reply or the payload is not an integer.
        if (resp != null) try {
            size = Integer.parseInt(getString(resp));
        } catch (Exception e) {
        }
        return size;
	}
	
	/**
	 * Peeks at first data in queue.
     * @param name queue to peek
	 * @return data first in queue or null
	 * @throws Exception failed request
	 */
	public byte[] peekFirst(String name) throws Exception {
		return peekFirst(name, null);
	}
	
	/**
	 * Peeks at first data in queue.
     * @param name queue to peek
	 * @param key to be used if supported by the queue
	 * @return data first in queue or null
	 * @throws Exception failed request
	 */	
	public byte[] peekFirst(String name, String key) throws Exception {
		byte[] data = new byte[] {(byte) 0x50, (byte) 0x45, (byte) 0x45, (byte) 0x4b, (byte) 0x46};
		return query(name, key, data);
	}
	
	/**
	 * Peeks at last data in queue.
     * @param name queue to peek
     * @return data last in queue or null
	 * @throws Exception failed request
	 */
	public byte[] peekLast(String name) throws Exception {
		return peekLast(name, null);
	}
	
	/**
	 * Peeks at last data in queue.
     * @param name queue to peek
	 * @param key to be used if supported by the queue
	 * @return data last in queue or null
	 * @throws Exception failed request
	 */	
	public byte[] peekLast(String name, String key) throws Exception {
		byte[] data = new byte[] {(byte) 0x50, (byte) 0x45, (byte) 0x45, (byte) 0x4b, (byte) 0x4c};
		return query(name, key, data);
	}
	
	/**
	 * Clears queue.
     * @param name queue to reset
	 * @throws Exception failed request
	 */
	public void reset(String name) throws Exception {
		byte[] data = new byte[] {(byte) 0x43, (byte) 0x4c, (byte) 0x45, (byte) 0x41, (byte) 0x52};
		query(name, null, data);
	}	
	
	/**
	 * Query queue for information not requiring data.
     * @param name queue to query
	 * @param key to be used if supported by the queue
	 * @param data query command
	 * @return data requested
	 * @throws Exception failed request
	 */
	private byte[] query(String name, String key, byte[] data) throws Exception {
		byte[] resp = null;
		byte[] reqs = new byte[200+data.length];
		Arrays.fill(reqs, (byte) 0x20);
		System.arraycopy(data, 0, reqs, 200, data.length);
		reqs[0] = (byte) 0x49;
		byte[] qnam = getQueueName(name);
		System.arraycopy(qnam, 0, reqs, 2, qnam.length);
		byte[] uuid = getThreadReference();
		System.arraycopy(uuid, 0, reqs, 42, uuid.length);
		byte[] ekey = getEntryKey(key);
		System.arraycopy(ekey, 0, reqs, 138, ekey.length);
		// The server is given 1000 ms, while the client waits 2000 ms for the answer.
		byte[] secs = getWaitingTime(1000);
		System.arraycopy(secs, 0, reqs, 114, secs.length);
        synchronized(writeObject) {nstcp.doOutput(reqs);}		
		byte[] resp_ = qm.get(getString(uuid), 2000);
		if (resp_ != null) {
			if (resp_[1]==(byte) 0x31) {
				if (resp_.length == ESCAPE_STRING.length() && new String(resp_).equalsIgnoreCase(ESCAPE_STRING)) {
					resp = null;
				} else {
					resp = new byte[resp_.length-200];
					System.arraycopy(resp_, 200, resp, 0, resp.length);
				}				
			} else if (resp_[1]==(byte) 0x30) {
				byte[] msg = new byte[resp_.length-200];
				System.arraycopy(resp_, 200, msg, 0, msg.length);
				ErrorLogger.log(new String(msg), new Exception(new String(resp_)), null);
			}
		}
		return resp;
	}
	
	/**
	 * Closes the client.
	 */
	public void close() {
		nstcp.shutdown();
	}
	
	/** 
	 * Returns string 
	 * @param val bytes to convert to string
	 * @return string of bytes
	 */
	private String getString(byte[] val) {
		char[] cval = new char[val.length];
		for (int i=0;i<cval.length;i++)  {
			cval[i]=(char)val[i];
		}
		return new String(cval);		
	}
	
	/**
	 * Returns entry key.
	 * @param key string key
	 * @return byte representation of key
	 */
	private byte[] getEntryKey(String key) {
       // Each char keeps only its low 8 bits. A null key yields no bytes, leaving the key field
       // padded.
       if (key != null) {
          char[] ckey = key.toCharArray();
          byte[] bkey = new byte[ckey.length];
          for (int i=0;i<bkey.length;i++) {
            bkey[i] = (byte) ckey[i];
          }
          return bkey;
       }
       return new byte[0];
	}
	
	/** 
	 * Returns queue name
	 * @param name of queue
	 * @return byte representation of queue name
	 */
	private byte[] getQueueName(String name) {
		// A null name throws NullPointerException.
		char[] cname = name.toCharArray();
		byte[] bname = new byte[cname.length];
		for (int i=0;i<bname.length;i++) {
			bname[i] = (byte) cname[i];
		}
		return bname;
	}
	
	/**
	 * Converts request timeout to bytes.
	 * @param secs request timeout 
	 * @return bytes of timeout
	 */
	private byte[] getWaitingTime(int secs){
		// Big-endian, four bytes: 1000 becomes 00 00 03 E8.
		return new byte[] {
			            (byte)(secs >>> 24),
			            (byte)(secs >>> 16),
			            (byte)(secs >>> 8),
			            (byte)secs};    	
	}
	
	/**
	 * Creates a thread reference.
	 * @return reference of thread
	 * @throws Exception failure to create thread reference
	 */
	private byte[] getThreadReference() throws Exception {
		// Each thread gets one reply queue, created on first use and reused afterwards, so replies
		// find the thread that asked. The check-then-put needs no extra lock because only the
		// current thread ever inserts its own id.
		Long id = Thread.currentThread().getId();
		String uuid = null;
		if (ht.containsKey(id)) {
			uuid = ht.get(id);
		} else {
			uuid = ref.getReferenceNumber();
			qm.create(uuid);
			ht.put(id, uuid);
		}
		char[] cuuid = uuid.toCharArray();
		byte[] buuid = new byte[cuuid.length];
		for (int i=0;i<buuid.length;i++) {
			buuid[i] = (byte) cuuid[i];
		}
		return buuid;
	}
	
	/**
	 * Interrupts client.
	 */
	@Override
	public final void interrupt() {
		try {
			// Only the first queue the manager's key iterator yields receives the marker. With no
			// queues, next() throws and the exception is swallowed.
			Iterator<String> ikeys = qm.list().keySet().iterator(); 
		    String key = ikeys.next();
		    qm.put(key, StringTools.toByteArray(NexusClient.ESCAPE_STRING));
		} catch (Exception e) {
		}
	}	

}

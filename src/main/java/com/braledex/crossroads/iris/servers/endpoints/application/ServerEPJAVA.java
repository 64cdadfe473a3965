/*
 * Runs a worker thread that takes endpoint requests from a TCP request queue, hands each to a
 * user-supplied Java service class found from the service name through the application table and
 * classpath monitor, and posts successful results to the return queue chosen by the request's
 * index. Each user call runs as a FutureTask on a four-thread pool, bounded by the application's
 * timeout in seconds, in one of three modes: init, main or fini. Startup waits on a shared
 * monitor, creates and initializes a container instance for every configured application, clones
 * one parser per engine, then notifies the monitor. A container is replaced when the monitor
 * reports a newer class modification time, and timeouts of two SMS services produce an SQL report
 * row with the encrypted message text.
 */
package com.braledex.crossroads.iris.servers.endpoints.application;

import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.foundation.EPObject;
import com.braledex.crossroads.iris.foundation.EndpointWebApplicationObject;
import com.braledex.crossroads.iris.foundation.InternalErrorObject;
import com.braledex.crossroads.iris.foundation.ServerApplicationObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.CommsLogQueueImpl;
import com.braledex.crossroads.iris.queues.EPQueueImpl;
import com.braledex.crossroads.iris.queues.InternalErrorQueueImpl;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.ServerClasspathMonitorInterface;
import com.braledex.crossroads.iris.servers.core.ServerWSImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.tables.MIMETableImpl;
import com.braledex.crossroads.iris.tables.WebApplicationObject;
import com.braledex.crossroads.iris.tables.WebApplicationTableImpl;
import com.braledex.crossroads.iris.threads.ThreadEPSessionAbs;
import com.braledex.crossroads.iris.threads.ThreadEPSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.fenghuang.core.ProprietaryInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves requests one at a time from run(); user code runs on the executor threads, while the maps
 * and caches below are touched only from this thread's own methods.
 */
public class ServerEPJAVA extends ThreadEPSessionAbs implements
		ThreadParentImpl, ThreadEPSessionImpl {

	/**
	 * Source of work; run() polls it with a 120 s wait so the end flag is rechecked at least that
	 * often.
	 */
	private EPQueueImpl q_tcp_request;

	/**
	 * Indexed by each request's return queue index; an index of -1 or an empty slot raises an
	 * exception that ends up on the internal error queue.
	 */
	private EPQueueImpl[] arr_q_ws_response;

	/**
	 * Receives an InternalErrorObject for each failed request except timeouts raised from the user
	 * call.
	 */
	private InternalErrorQueueImpl q_internal_error;

	/**
	 * May be null, in which case enqueueCommsLog does nothing; it is also handed to every
	 * ServerEPJAVACallable.
	 */
	private CommsLogQueueImpl q_comms_log;

	/**
	 * Carries the SMS timeout insert rows and is also handed to every ServerEPJAVACallable.
	 */
	private SerializedSQLLogObjectQueueImpl q_sql_logger_java;

	/**
	 * Read only during initialize(), to collect one parser per engine name.
	 */
	private ArrayList<ServerWSImpl> wsrequest;

	/**
	 * Keyed by service name, as invokeUserMethod looks requests up by getServiceName();
	 * initialize() and uninitialize() walk every entry.
	 */
	private HashMap<String, EndpointWebApplicationObject> hmap_epwao;

	/**
	 * Gives, per context, the loaded class and its last-modified time used to decide on reloads.
	 */
	private ServerClasspathMonitorInterface si;

	/**
	 * Resolves application names to WebApplicationObject, which supplies the context, timeout,
	 * properties and name.
	 */
	private WebApplicationTableImpl ai;

	private String name_instance;
	private String declaredIp;
	private String localIp;
	private int localPort;
	private boolean isSSL;

	private MIMETableImpl mt;

	/**
	 * Shared monitor: run() waits on it before initializing and calls notify() once done, so
	 * threads sharing it initialize one after another once the first notify arrives.
	 */
	private Object javaEPSyncObject;

	/**
	 * One clone per engine name, taken from the first ServerWSImpl seen for that engine.
	 */
	private HashMap<String, ProprietaryInterface> parser;

	/**
	 * Set to null by uninitialize() after shutdownNow(), so no user call can be made after that.
	 */
	private ExecutorService executor = null;

	/**
	 * Live container instance per context; always changed together with htimestamp through
	 * add/remove.
	 */
	private HashMap<String, ServerEPJAVAInterface> hcontainer;

	/**
	 * Class modification time each container was created from; a larger value from the monitor
	 * triggers a reload.
	 */
	private HashMap<String, Long> htimestamp;

	/* Cache of the last resolved lookups */

	private String lastServiceName;
	/**
	 * One-entry cache of service name to application; filled only on a miss in the single-argument
	 * invokeUserMethod.
	 */
	private WebApplicationObject lastWebApplicationObject;
	/**
	 * One-entry cache of context to container; refreshed on reload so the replaced instance is not
	 * served again.
	 */
	private String lastContext;
	private ServerEPJAVAInterface lastJavaInterface;

	/**
	 * Main-mode call whose user method returned null; run() sends no reply for it.
	 */
	public static final int TYPE_COMPLETED_NULL = -1;

	/**
	 * The only completion type for which run() puts the request back on a return queue.
	 */
	public static final int TYPE_COMPLETED_NORMALLY = 0;

	/**
	 * The application's timeout elapsed while waiting on the FutureTask.
	 */
	public static final int TYPE_TIMEOUT = 1;

	/**
	 * Any other failure while waiting, such as interruption or cancellation.
	 */
	public static final int TYPE_EXCEPTION = 2;

	/**
	 * The user method threw; FutureTask reports this as an ExecutionException.
	 */
	public static final int TYPE_USER_EXCEPTION = 3;

	/**
	 * Only stores references and builds the pool and empty maps; containers are created later, in
	 * run(), after the shared monitor is notified.
	 */
	public ServerEPJAVA(ThreadParentImpl ti, String name, String pi,
			EPQueueImpl q_tcp_request, EPQueueImpl[] arr_q_ws_response,
			InternalErrorQueueImpl q_internal_error,
			CommsLogQueueImpl q_comms_log,
			SerializedSQLLogObjectQueueImpl q_sql_logger_java,
			ArrayList<ServerWSImpl> wsrequest,
			HashMap<String, EndpointWebApplicationObject> hmap_epwao,
			ServerClasspathMonitorInterface si, WebApplicationTableImpl ai,
			String name_instance, String declaredIp, String localIp, int localPort, boolean isSSL,
			MIMETableImpl mt, Object javaEPSyncObject) {
		super(ti, name, pi);

		this.q_tcp_request = q_tcp_request;
		this.arr_q_ws_response = arr_q_ws_response;
		this.q_internal_error = q_internal_error;
		this.q_comms_log = q_comms_log;
		this.q_sql_logger_java = q_sql_logger_java;
		this.wsrequest = wsrequest;
		this.hmap_epwao = hmap_epwao;
		this.si = si;
		this.ai = ai;
		this.name_instance = name_instance;
		this.declaredIp = declaredIp;
		this.localIp = localIp;
		this.localPort = localPort;
		this.isSSL = isSSL;
		this.mt = mt;
		this.javaEPSyncObject = javaEPSyncObject;

		// A cancelled task that ignores interruption keeps its pool thread; once all four are
		// held, new tasks wait in the pool queue and can time out there.
		this.executor = Executors.newFixedThreadPool(4);

		this.hcontainer = new HashMap<String, ServerEPJAVAInterface>();
		this.htimestamp = new HashMap<String, Long>();

	}

	public void run() {
		try {
			// Raises the thread to priority 7, two above normal; a refusal is only logged.
			this.setPriority(Thread.NORM_PRIORITY + 2);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: ["
				+ Long.toString(Thread.currentThread().getId()) + "] "
				+ this.getFullName() + ".");
		EventLogger.debug("Entering wait state: ["
				+ Long.toString(Thread.currentThread().getId()) + "] "
				+ this.getFullName() + ".");
		try {
			synchronized (javaEPSyncObject) {
				// An interrupt here is ignored, so the thread goes on to initialize regardless.
				javaEPSyncObject.wait();
			}
		} catch (InterruptedException ex) {
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		EventLogger.debug("Exiting wait state: ["
				+ Long.toString(Thread.currentThread().getId()) + "] "
				+ this.getFullName() + ".");

		try {
			// A failed initialization is only logged; the request loop still starts with whatever
			// containers were registered.
			this.initialize();
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		/* START - Display Memory Usage */
		Runtime rt = Runtime.getRuntime();
		EventLogger.debug("Memory monitor [Allocated] " + rt.totalMemory()
				/ (1024 * 1024) + "MB " + "[Free] " + rt.freeMemory()
				/ (1024 * 1024) + "MB " + "[Used] "
				+ (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
				+ "MB " + "[Maximum] " + rt.maxMemory() / (1024 * 1024) + "MB");
		rt = null;
		/* END - Display Memory Usage */

		EventLogger.debug("Releasing wait state: ["
				+ Long.toString(Thread.currentThread().getId()) + "] "
				+ this.getFullName() + ".");
		try {
			synchronized (javaEPSyncObject) {
				// Wakes one thread waiting on the shared monitor, passing on the turn to
				// initialize.
				javaEPSyncObject.notify();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		while (!this.isEnd) {
			EPObject epobj = null;
			try {
				// Returns null after 120 s with no request, which just loops back to the end-flag
				// check.
				epobj = this.q_tcp_request.dequeue(120000);

				if (epobj != null) {
					long received = System.currentTimeMillis();

					int idx_q_return = -1;
					EPQueueImpl q = null;

					// Original reference, count and node come from the system values keys
					// "__reference", "__count" and "__node" and stay null without system values.
					String org_ref = null, org_cnt = null, org_nod = null;
					if (epobj.getSystemValues() != null) {
						org_ref = epobj.getSystemValues().get(
								"__reference");
						org_cnt = epobj.getSystemValues().get(
								"__count");
						org_nod = epobj.getSystemValues().get("__node");
					}

					ServerEPJAVARequest reqs = new ServerEPJAVARequest(
							epobj.getEngineName(), epobj.getServiceName(),
							epobj.getMethod(), epobj.getRequestedWith(),
							epobj.getReference(), epobj.getCounter(),
							epobj.getNode(), org_ref, org_cnt, org_nod,
							epobj.getIp(), epobj.getPort(),
							epobj.getRequestTime(), epobj.getTimeoutTime(),
							epobj.getCookies(), epobj.getHashMap(),
							epobj.getData(), this.localPort);

					// "S" is logged before the call and "R" after it; a thrown exception skips the
					// "R" entry.
					this.enqueueCommsLog(epobj, "S", reqs.getServiceName());
					// wantserror is true, so timeouts and user exceptions are rethrown into the
					// catch below instead of coming back as a response.
					ServerEPJAVAResponse resp = this.invokeUserMethod(reqs,
							true, epobj.getReferenceAndCount());
					this.enqueueCommsLog(epobj, "R", reqs.getServiceName());

					if (resp.getCompletionType() == ServerEPJAVA.TYPE_COMPLETED_NORMALLY) {
						idx_q_return = epobj.getReturnQueueIndex();
						if (idx_q_return != -1) {
							q = this.arr_q_ws_response[idx_q_return];
							if (q != null) {
								// The same EPObject goes back, with the receive time and the
								// completion time stored in these two fields and its payload
								// replaced by the response data.
								epobj.setTCPWriteTime(received);
								epobj.setTCPReadTime(System.currentTimeMillis());
								epobj.setHashMap(resp.getMappedData());
								epobj.setData(resp.getRawData());
								q.enqueue(epobj);
							} else {
								throw new Exception("Return queue not available");
							}
						} else {
							throw new Exception("Return queue is null");
						}
					}
				}
			} catch (InterruptedException iex) { /* Exception Ignored */
			} catch (Exception ex) {
				// A TimeoutException whose stack trace passes through invokeUserMethod, as one
				// raised by FutureTask.get there does, is kept off the internal error queue
				// because invokeUserMethod already logged it.
				boolean isSuppressed = false;
				if (ex instanceof TimeoutException) {
					// Only for these two service names, compared ignoring case, a timeout also
					// writes an SQL report row.
					if (epobj.getServiceName().equalsIgnoreCase(
							"ZX_SMSSMSService")
							|| epobj.getServiceName().equalsIgnoreCase(
									"ZY_SMSBulkSMSService")) {

						try {
							this.toStringFormSQLSMSReport(epobj,
									this.name_instance);
						} catch (Exception ex1) {
							ErrorLogger.log(
									ex1.getMessage(),
									ex1,
									epobj != null ? epobj
											.getReferenceAndCount() : null);
						}

					}
					for (StackTraceElement st : ex.getStackTrace()) {
						if (st.getMethodName().indexOf("invokeUserMethod") >= 0) {
							isSuppressed = true;
						}
					}
				}

				if (epobj != null && !isSuppressed) {
					try {
						this.q_internal_error.enqueue(new InternalErrorObject(
								epobj.getHost(), epobj.getTimeoutTime(),
								epobj.getReference(),
								epobj.getCounter(), epobj.getNode(),
								epobj.getRequestTime(), epobj.getIp(),
								epobj.getPort(), epobj.getUserAgent(),
								epobj.getURI(), epobj.getMethod(),
								epobj.getRequestedWith(),
								epobj.getCorrelationId(),
								epobj.getMessageId(), epobj.getMessageSequence(),
								epobj.getReturnQueue(),
								epobj.getDSPParameters(),
								System.currentTimeMillis(), epobj.getCookies(),
								ex));
					} catch (Exception ex1) {
					}
				}

				// Timeouts and execution failures are skipped here because invokeUserMethod logged
				// them already.
				if (!(ex instanceof TimeoutException)
						&& !(ex instanceof ExecutionException)) {
					ErrorLogger.log(
							ex.getMessage(),
							ex,
							epobj != null ? epobj.getReferenceAndCount()
									: null);
				}
			}
		}

		// Containers are finalized before the parent is told to shut down; uninitialize() runs
		// their fini calls before stopping the pool they need.
		this.uninitialize();

		this.shutdownParent();
	}

	/**
	 * Builds a fresh container for every configured application; init=true forces creation
	 * whatever the stored timestamp.
	 */
	private final void initialize() throws Exception {
		String k = null;
		EndpointWebApplicationObject epwao = null;
		WebApplicationObject wao = null;
		Iterator<String> ikeys = null;
		ikeys = this.hmap_epwao.keySet().iterator();
		while (ikeys.hasNext()) {
			k = ikeys.next();
			epwao = this.hmap_epwao.get(k);
			wao = this.ai.getWebApplication(epwao.getApplicationName());
			this.getServerContainerInterface(wao, true, null);
		}

		try {
			Thread.sleep(2000);
		} catch (InterruptedException iex) {
		}

		boolean isError = true;
		int nRetry = 0;
		// Up to 10 attempts, 1 s apart: the tenth failure rethrows. The map is recreated on each
		// attempt so a partial set from a failed attempt is dropped.
		while (isError) {
			try {
				this.parser = new HashMap<String, ProprietaryInterface>();

				for (ServerWSImpl wsreq : this.wsrequest) {
					if (!parser.containsKey(wsreq.getEngineName())) {
						parser.put(wsreq.getEngineName(), wsreq.getParser().clone());
					}
				}

				isError = false;
			} catch (Exception ex) {
				nRetry++;
				if (nRetry >= 10) {
					throw ex;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException iex) {
					}
				}
			}
		}
	}

	/**
	 * Runs the fini mode for each application's container and removes it, then stops the pool with
	 * shutdownNow(), which interrupts tasks still running.
	 */
	private final void uninitialize() {
		String k = null;
		EndpointWebApplicationObject epwao = null;
		WebApplicationObject wao = null;
		Iterator<String> ikeys = null;
		ikeys = this.hmap_epwao.keySet().iterator();
		while (ikeys.hasNext()) {
			k = ikeys.next();
			epwao = this.hmap_epwao.get(k);
			wao = this.ai.getWebApplication(epwao.getApplicationName());
			this.shutdownServerContainerInterface(wao);
		}

		if (this.executor != null) {
			try {
				this.executor.shutdownNow();
			} catch (Exception ex) {
			}
			this.executor = null;
		}
	}

	/**
	 * Resolves service name to application, reusing the cached one when the name repeats, and
	 * calls the container in main mode; an unknown service throws before any user code runs.
	 */
	private final ServerEPJAVAResponse invokeUserMethod(
			ServerEPJAVARequest reqs, boolean wantserror, String ref)
			throws Exception {
		WebApplicationObject wao = null;
		ServerEPJAVAResponse resp = null;

		/* Reuse the last resolved application when the service repeats */

		if (this.lastServiceName != null
				&& this.lastServiceName.equals(reqs.getServiceName())
				&& this.lastWebApplicationObject != null) wao = this.lastWebApplicationObject;

		if (wao == null) {
			EndpointWebApplicationObject epwao = this.hmap_epwao.get(reqs
					.getServiceName());
			if (epwao == null) {
				throw new Exception("Application " + reqs.getServiceName()
						+ " not defined");
			} else {
				wao = this.ai.getWebApplication(epwao.getApplicationName());
				this.lastServiceName = reqs.getServiceName();
				this.lastWebApplicationObject = wao;
			}
		}

		resp = this.invokeUserMethod(wao, this.getServerContainerInterface(wao,
				false, ref), reqs, null, null,
				ServerEPJAVACallable.MODE_MAIN, wantserror, ref);
		return resp;
	}

	/**
	 * Runs one user call in the given mode on the pool and waits up to the application's timeout
	 * in seconds; for a timeout of 30 the get() gives up after 30 s and yields TYPE_TIMEOUT.
	 */
	private final ServerEPJAVAResponse invokeUserMethod(WebApplicationObject wo,
			ServerEPJAVAInterface sci, ServerEPJAVARequest crq,
			String phoenixpath, HashMap<String, String> hprops, int mode,
			boolean wantserror, String ref) throws Exception {
		ServerEPJAVAResponse crs = null;
		Exception exp = null;

		FutureTask<ServerEPJAVAResponse> userMethod = new FutureTask<ServerEPJAVAResponse>(
				new ServerEPJAVACallable(this.getFullName(), sci, crq,
						phoenixpath, hprops, this.name_instance, this.declaredIp, this.localIp,
						this.localPort, this.isSSL, this.mt, this.q_comms_log,
						this.q_sql_logger_java, mode));

		this.executor.execute(userMethod);
		try {
			long start = System.currentTimeMillis();
			// Elapsed time covers only the wait in get(), including any time the task sat queued
			// in the pool.
			crs = userMethod.get(wo.getTimeout(), TimeUnit.SECONDS);
			long elapsed = System.currentTimeMillis() - start;
			if (crs != null) {
				crs.setElapsedTime(elapsed);
			}

			// mode: 0 = initialization, 1 = processing, 2 = termination
			if (mode == ServerEPJAVACallable.MODE_INIT) {
				EventLogger.info("Initialization of " + wo.getName() + " took "
						+ elapsed + "ms from " + this.getFullName() + ".");
			} else if (mode == ServerEPJAVACallable.MODE_MAIN) {
				EventLogger.info("Processing of " + wo.getName() + " took "
						+ elapsed + "ms from " + this.getFullName() + ".");
				if (crs == null) {
					EventLogger.warn("Execution of " + wo.getName()
							+ " returned null.");
					crs = new ServerEPJAVAResponse(ServerEPJAVA.TYPE_COMPLETED_NULL);
				}
			} else if (mode == ServerEPJAVACallable.MODE_FINI) {
				EventLogger.info("Termination of " + wo.getName() + " took "
						+ elapsed + "ms from " + this.getFullName() + ".");
			}
		} catch (TimeoutException ex) {
			ErrorLogger.log("Timeout : " + wo.getName() + " : "
					+ wo.getContext(), ex, ref);
			crs = new ServerEPJAVAResponse(ServerEPJAVA.TYPE_TIMEOUT);
			exp = ex;
		} catch (ExecutionException ex) {
			ErrorLogger.log("Execution : " + wo.getName() + " : "
					+ wo.getContext(), ex, ref);
			crs = new ServerEPJAVAResponse(ServerEPJAVA.TYPE_USER_EXCEPTION);
			exp = ex;
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, ref);
			crs = new ServerEPJAVAResponse(ServerEPJAVA.TYPE_EXCEPTION);
			exp = ex;
		} finally {
			// Always cancelled; cancel() returns false for a finished task, so the debug line
			// appears only for calls still running, such as after a timeout.
			boolean cancelled = userMethod.cancel(true);
			userMethod = null;
			if (cancelled) {
				EventLogger.debug("Cancelled : " + wo.getName() + " : "
						+ wo.getContext());
			}
			// With wantserror the original exception is rethrown and the error response is
			// discarded; without it the caller gets the error response.
			if (wantserror && exp != null) {
				throw exp;
			}
		}
		return crs;
	}

	/**
	 * Three cases: init always builds a new container; a class newer than the stored timestamp,
	 * with a missing timestamp counted as 0, triggers a reload; otherwise the registered or cached
	 * container is returned. Containers are stored under sao.getContext() but read under
	 * wao.getContext(), so the two must match.
	 */
	private final ServerEPJAVAInterface getServerContainerInterface(
			WebApplicationObject wao, boolean init, String ref) {
		ServerEPJAVAInterface sci = null;
		Long previousL = init ? Long.valueOf(0L) : this.htimestamp.get(wao.getContext());
		long previous = previousL == null ? 0 : previousL.longValue();

		ServerApplicationObject sao = this.si.getKlazz(wao.getContext());

		if (init) {
			sci = this.getNewServerContainerInterface(wao, sao, ref);
			if (sci != null) {
				this.addServerContainerInterface(sao.getContext(), sci,
						sao.getLastModified());
			}
		} else if (sao.getLastModified() > previous) {
			// The new instance is created and initialized first; only on success is the old one
			// finalized and replaced. On failure null is returned and the old timestamp remains,
			// so the next call retries the reload.
			sci = this.getNewServerContainerInterface(wao, sao, ref);
			if (sci != null) {
				try {
					// The outgoing container gets its fini call with no request and errors only
					// logged, so a failing fini never blocks the swap.
					this.invokeUserMethod(wao, this.hcontainer
							.get(wao.getContext()), null, null, null,
							ServerEPJAVACallable.MODE_FINI, false, ref);
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(), ex, ref);
				}
				this.removeServerContainerInterface(wao.getContext());
				this.addServerContainerInterface(sao.getContext(), sci,
						sao.getLastModified());
				this.lastContext = wao.getContext();
				this.lastJavaInterface = sci;
			}
		} else {

			/* Reuse the last resolved container when the context repeats */

			if (this.lastContext != null
					&& this.lastContext.equals(wao.getContext())
					&& this.lastJavaInterface != null)
				sci = this.lastJavaInterface;

			if (sci == null) {
				sci = this.hcontainer.get(wao
						.getContext());
				this.lastContext = wao.getContext();
				this.lastJavaInterface = sci;
			}
		}

		return sci;
	}

	/**
	 * Creates an instance through the class's no-arg constructor and runs its init mode with the
	 * application's path and properties; any failure logs a message and returns null, discarding
	 * the instance.
	 */
	private final ServerEPJAVAInterface getNewServerContainerInterface(
			WebApplicationObject wao, ServerApplicationObject sao, String ref) {
		ServerEPJAVAInterface sci = null;
		Exception exp = null;
		try {
			sci = (ServerEPJAVAInterface) sao.getKlazz().newInstance();
			this.invokeUserMethod(wao, sci, null, wao.getContextPhoenix(),
					wao.getProperties(), ServerEPJAVACallable.MODE_INIT, true,
					ref);
		} catch (ClassCastException ccex) {
			// Raised when the loaded class is not a ServerEPJAVAInterface; a ClassCastException
			// thrown inside the user's init arrives wrapped in ExecutionException and takes the
			// branch below.
			ErrorLogger.log(
					"Class \"" + sao.getContext() + "\" assigned to "
							+ this.getFullName()
							+ " is not an instance of \""
							+ ServerEPJAVAAbstract.class.getName() + "\".",
					ccex, ref);
			exp = ccex;
		} catch (Exception ex) {
			if (sao != null) {
				ErrorLogger.log("Class \"" + sao.getContext()
						+ "\" assigned to " + this.getFullName()
						+ " is not loaded.", ex, ref);
			} else if (wao != null) {
				String errmsg = (ex.getMessage() == null ? "" : ex
						.getMessage() + "\r\n")
						+ "Service "
						+ wao.getName()
						+ " not available. "
						+ "Class not loaded. ";
				ErrorLogger.log(errmsg, ex, ref);
			} else {
				ErrorLogger.log(ex.getMessage(), ex, ref);
			}
			exp = ex;
		}
		if (exp != null) {
			sci = null;
		}
		return sci;
	}

	/**
	 * Runs fini with an empty request and errors only logged, then removes the container even if
	 * fini failed.
	 */
	private final void shutdownServerContainerInterface(WebApplicationObject wao) {
		ServerEPJAVAInterface sci = this.hcontainer
				.get(wao.getContext());
		if (sci != null) {
			try {
				this.invokeUserMethod(wao, sci, new ServerEPJAVARequest(),
						null, null, ServerEPJAVACallable.MODE_FINI, false,
						null);
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
			this.removeServerContainerInterface(wao.getContext());
		}
	}

	/**
	 * Keeps hcontainer and htimestamp in step, so every registered container has a timestamp.
	 */
	private final void addServerContainerInterface(String context,
			ServerEPJAVAInterface sci, long current) {
		this.hcontainer.put(context, sci);
		this.htimestamp.put(context, current);
	}

	private final void removeServerContainerInterface(String context) {
		this.hcontainer.remove(context);
		this.htimestamp.remove(context);
	}

	/**
	 * Both shutdown callbacks do nothing; the id is ignored.
	 */
	@Override
	public void callbackShutdown(int id) {
		this.callbackShutdown();
	}

	@Override
	public void callbackShutdown() {

	}

	/**
	 * Builds an insert for table SR describing a timed-out SMS request and queues it to the SQL
	 * logger; text values are quoted with embedded quotes doubled, while date, time, counter and
	 * node are inserted without quotes.
	 */
	private final void toStringFormSQLSMSReport(EPObject epobj,
			String name_instance) throws Exception {
		HashMap<String, String> mapData = new HashMap<String, String>();
		mapData.putAll(epobj.getHashMap());

		SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
		SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");

		long timestamps = epobj.getRequestTime();
		// The request time is split into yyyyMMdd, HHmmss and milliseconds in the default time
		// zone; 14:05:09.042 gives time "140509" and milliseconds "042".
		String sqlDate = DATE_FORMAT_1.format(timestamps);
		String sqlTime = TIME_FORMAT_1.format(timestamps);
		String sqlTims = TIME_FORMAT_2.format(timestamps);

		String sqlRefConn = "'" + epobj.getReference() + "'";
		String sqlRefReqs = epobj.getCounter();
		String sqlRefNode = epobj.getNode();

		// Original reference fields are fixed to 'X', 0 and 0 in this row.
		String sqlOriRefConn = "X";
		sqlOriRefConn = "'" + sqlOriRefConn + "'";
		String sqlOriRefReqs = "0";
		String sqlOriRefNode = "0";

		String sqlHstTcd = null;
		// The host transaction code falls back to two spaces when the header field is absent.
		sqlHstTcd = mapData.get("message/header/HDFILR") != null ? mapData
				.get("message/header/HDFILR") : "  ";
		sqlHstTcd = "'" + sqlHstTcd.replace("'", "''") + "'";

		String sqlRespDesc = "'TIMEOUT - No Response from Server'";
		String sqlCompFlag = "'T'"; // TIMEOUT - No Response from Server
		String sqlServerName = "'" + name_instance + "'";
		// String.valueOf turns a missing mobile number into the text "null".
		String sqlPhoneNum = "'"
				+ String.valueOf(mapData.get("message/body/WSMBLNUM_mobileNumber")).replace("'", "''") + "'";

		// Builds an AES/CBC/NoPadding encryptor, so the data must be padded to whole blocks before
		// encrypting.
		Cipher cipher = this.initCipher("PLACEHOLDER_KEY_", "AES",
				"00000000000000000000000000000000", "AES/CBC/NoPadding");

		String sdata_raw = mapData.get("message/body/WSMSS_message");
		// A missing message is encrypted as a single space, which pads to one 16-byte block.
		byte[] bdata_raw = (sdata_raw == null) ? StringTools.toByteArray(" ")
				: StringTools.toByteArray(sdata_raw);
		byte[] outData = null;
		int data_length;
		byte b[];
		try {
			if (bdata_raw != null) {
				// NoPadding needs a multiple of 16 bytes; zero-fill the tail
				if ((bdata_raw.length & 0xF) != 0) {
					// Rounds up to the next multiple of 16: 20 bytes gives (20 | 15) + 1 = 32,
					// leaving 12 zero bytes; a length of 32 stays unchanged.
					data_length = (bdata_raw.length | 0xF) + 1;
					b = new byte[data_length];
					System.arraycopy(bdata_raw, 0, b, 0, bdata_raw.length);
					outData = this.getEncryptedData(b, cipher);
				} else {
					outData = this.getEncryptedData(bdata_raw, cipher);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		// The ciphertext is written as a hex BLOB literal; a single space stands in if nothing was
		// encrypted.
		String stringoutData = (outData == null) ? " " : StringTools
				.unpackHex(outData);
		String sqlRawData = "BLOB(x'" + stringoutData + "')";

		String sqlInsertstmt = "insert into SR ( DATE_LOGD, TIME_LOGD, TIMS_LOGD, REF_CONN, REF_REQS, REF_NODE, ORI_REF_CONN, ORI_REF_REQS, ORI_REF_NODE, HOST_TXCD, RESP_DESC, COMP_FLAG, SERVER_NAME, SMS_PROVIDER, PHONE_NUM, RAW_DATA ) values ( "
				+ sqlDate
				+ ", "
				+ sqlTime
				+ ", "
				+ sqlTims
				+ ", "
				+ sqlRefConn
				+ ", "
				+ sqlRefReqs
				+ ", "
				+ sqlRefNode
				+ ", "
				+ sqlOriRefConn
				+ ", "
				+ sqlOriRefReqs
				+ ", "
				+ sqlOriRefNode
				+ ", "
				+ sqlHstTcd
				+ ", "
				+ sqlRespDesc
				+ ", "
				+ sqlCompFlag
				+ ", "
				+ sqlServerName
				+ ", "
				+ "'SERVION', "
				+ sqlPhoneNum
				+ ", " + sqlRawData + ") ";

		this.q_sql_logger_java.enqueue(new SerializedSQLLogObject(
				sqlInsertstmt, SerializedSQLLogObject.OUTPUT_TYPE_SQL));

	}

	/**
	 * Takes the key bytes from the key string and the IV from its hex text, and returns a cipher
	 * set up for encryption only.
	 */
	public final Cipher initCipher(String key, String cipher, String iv,
			String mode) throws Exception {
		Cipher encryptCipher = null;
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key),
				cipher); // Create key
		try {
			encryptCipher = Cipher.getInstance(mode);
			encryptCipher.init(Cipher.ENCRYPT_MODE, bsecretKey,
					new IvParameterSpec(StringTools.packHex(iv)));
		} catch (Exception ex) {
			throw ex;
		} finally {
			bsecretKey = null;
		}
		return encryptCipher;
	}

	/**
	 * Streams the data through the cipher in 1 KB reads and returns all output; with a no-padding
	 * cipher the input length must already be a whole number of blocks.
	 */
	public final byte[] getEncryptedData(byte[] data, Cipher encryptCipher)
			throws Exception {
		byte[] outputData = null;
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;

		try {
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, encryptCipher);

			byte buf[] = new byte[1024];
			int bytesRead;
			while ((bytesRead = cipherInputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, bytesRead);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (cipherInputStream != null) {
				try {
					cipherInputStream.close();
				} catch (Exception ex) {
				}
				cipherInputStream = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
				inputStream = null;
			}
			if (outputStream != null) {
				try {
					// The output is taken in finally after the cipher stream is closed, but on an
					// exception it is never returned because the exception propagates.
					outputData = outputStream.toByteArray();
					outputStream.close();
				} catch (Exception ex) {
				}
				outputStream = null;
			}
		}

		return outputData;
	}

	/**
	 * Logs a "JAVAEX" entry tagged with the thread's full name and the service name, using mode
	 * "S" or "R"; does nothing when there is no comms log queue.
	 */
	private final void enqueueCommsLog(EPObject epobj, String mode,
			String servicename) throws Exception {
		if (this.q_comms_log != null) {
			CommsLogObject co = new CommsLogObject(System.currentTimeMillis(),
					epobj.getReference(), epobj.getCounter(), epobj.getNode(),
					mode, 0, "", "JAVAEX", this.getFullName() + " :: "
							+ (servicename == null ? "" : servicename), null,
					null);
			this.q_comms_log.enqueue(co);
		}
	}
}

/*
 * Holds state shared by the service's thread-aware objects: load timestamps, database product
 * name, an admin flag, an end flag, a lock object and a startup count; the count is set and read
 * under the instance lock.
 */
package com.braledex.crossroads.iris;

import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;

/**
 * Abstract class that defines the startup count and provides a common place
 * to synchronize all objects.
 */
public abstract class IrisBaseAbs implements ThreadParentImpl, ThreadIrisSessionImpl {
    protected long tstm_loading = 0;
    protected long tstm_loaded = 0;
    protected boolean isAdminInstance = false;
    protected boolean usedb = false;
    protected String dbproduct = null;
    /**
     * -1 means no count has been set yet.
     */
    protected volatile int startupcount = -1;
    protected volatile boolean isEnd = false;
    protected volatile Object syncObject = new Object();
    public synchronized void setStartCount(int reqcount) {
        startupcount = reqcount;
    }
    public synchronized int getStartCount() {
        return startupcount;
    }
    /**
     * Returns the name of whichever thread calls it, not a name stored on this object.
     */
    public String getFullName() {
        return(Thread.currentThread().getName());
    }
    /**
     * The reason code is dropped and the call goes on to the no-argument callback, which does
     * nothing here.
     */
    public void callbackShutdown(int reason) {
        callbackShutdown();
    }
    public void callbackShutdown() {
        return;
    }
    public String getDBVersion() {
        return(dbproduct);
    }
    public long getStartTime() {
        return(tstm_loading);
    }
    public long getStartedTime() {
        return(tstm_loaded);
    }
}

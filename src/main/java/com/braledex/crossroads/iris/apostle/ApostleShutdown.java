package com.braledex.crossroads.iris.apostle;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadIrisSessionImpl;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.FileTools;

import java.io.File;

/**
 * <p>ApostleShutdown class</p>
 */
public class ApostleShutdown extends ThreadChild implements ThreadParentImpl {
    private ThreadIrisSessionImpl ts;
    private String path_base;

    /**
     * <p>ApostleShutdown Constructor</p>
     * 
     * @param ti Parent of this thread
     * @param name name of this thread
     * @param pi Full name of this thread <code>Parents.Self</code>
     * @param ts ThreadIrisSession 
     * @param path_base home of Iris
     */        
    public ApostleShutdown(ThreadParentImpl ti, String name, String pi, ThreadIrisSessionImpl ts, String path_base) {
        super(ti, name, pi);
        this.ts = ts;
        this.path_base = path_base;
    }

    /**
     * <p>Polls the base path for a shutdown file and shuts the session down when it appears.</p>
     */        
    @Override
    public void run() {
        File[] afiles;
        File shutdown_file;
        
        // The base folder is checked every five seconds until isEnd is set.
        while (!isEnd) {
            afiles = null;
            shutdown_file = null;
            try {
                // Look out on drop area
                afiles = FileTools.listDirectory(path_base);
            }
            catch (Exception ex) {
                // A failed listing is only logged; the loop sleeps and tries again.
                ErrorLogger.log(ex.getMessage(), ex, null);
            }

            // Check for file and shutdown
            if (afiles != null) {
                for (File fil : afiles) {
                    // Matching ignores case, so "SHUTDOWN_APOSTLE.TXT" also triggers shutdown.
                    if (fil.getName().equalsIgnoreCase("shutdown_apostle.txt")) {
                        shutdown_file = fil;
                        this.shutdown();
                        break;
                    }
                }
            }
            
            // Wait & check shutdown
            if (isEnd) {
                // shutdown_file is null when isEnd was set without the file being found; then only
                // the session is shut down.
                if (shutdown_file != null) {
                    // Deleting the file keeps it from triggering shutdown again on a later poll or
                    // run.
                    shutdown_file.delete();       // Remove file
                    shutdown_file = null;
                }
                ts.shutdown();                
            }
            else {
                try {
                    // An interrupt only cuts the wait short; the loop then re-checks isEnd.
                    Thread.sleep(5000);
                } 
                catch (InterruptedException ex) {}
            }
        }
    }

    /**
     * <p>Child shutdown callback; does nothing.</p>
     * 
     * @param id id of the child thread
     */
    @Override
    public void callbackShutdown(int id) {}
    
    /**
     * <p>Shutdown callback; does nothing.</p>
     */
    @Override
    public void callbackShutdown() {}
    
}

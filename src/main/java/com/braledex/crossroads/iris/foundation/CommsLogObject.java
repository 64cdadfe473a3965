/*
 * Serializable record of one communications log entry: timestamp, connection, request and node
 * references, entry type and size, codepage, thread details, a compression tag and a payload
 * capped at 65535 bytes. The constructor does all the work: payloads within the cap are kept as
 * passed, larger ones are copied into a new 65535-byte array, and are first GZIP-uncompressed when
 * a compression value is given. An instance name can be attached afterward with setInstanceName.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.phoenix.common.SerializeTools;

import java.io.Serializable;

/**
* Communications log entry.
*
* Raw data larger than 65535 bytes is truncated to 65535 bytes; when a compression
* is set, the data is uncompressed first.
*/


public class CommsLogObject
    implements Serializable
{
    /**
     * Fixed value so serialized entries stay readable while this number is unchanged.
     */
    private static final long serialVersionUID = 834757436668575914L;
    private long tstm;
    private String ref_conn;
    private String ref_reqs;
    private String ref_node;
    private String entry_type;
    /**
     * Stored as passed; it is not adjusted when raw_data is cut, so it can differ from
     * getRawData().length.
     */
    private int entry_size;
    private String codepage;
    private String thread_type;
    private String thread_name;
    private String compression; // set to null once the data has been uncompressed and truncated
     
    private byte[] raw_data;

    private String name_instance;
  
    public CommsLogObject(long tstm, String ref_conn, String ref_reqs, String ref_node, String entry_type, int entry_size, String codepage,
                          String thread_type, String thread_name, String compression, byte[] raw_data)
    {
        this.tstm = tstm;
        this.ref_conn = ref_conn;
        this.ref_reqs = ref_reqs;
        this.ref_node = ref_node;
        this.entry_type = entry_type;
        this.entry_size = entry_size;
        this.codepage = codepage;
        this.thread_type = thread_type;
        this.thread_name = thread_name;
        this.compression = compression;
        //
        // Oversized data is truncated, uncompressing it first if 'compression' has been set
        //
        if ((raw_data == null) || (raw_data.length <= 65535))
            this.raw_data = raw_data;
        else
        {      
            // Reads the field assigned above, so any non-null compression argument, whatever its
            // text, triggers GZIP uncompression.
            if (getCompression() != null)
            {
                try
                {
                    byte[] raw_data_temp = SerializeTools.uncompressGZIP(raw_data);
                    this.raw_data = new byte[65535];
                    // Keeps the first 65535 uncompressed bytes, e.g. 200000 expanded bytes keep
                    // indexes 0 to 65534; if the expanded data is shorter than 65535, arraycopy
                    // throws and the catch below runs.
                    System.arraycopy(raw_data_temp, 0, this.raw_data, 0, this.raw_data.length);
                    // Set compression to null to indicate data is no longer compressed
                    this.compression = null;
                }
                catch (Exception ex)
                {
                    String ref = null;
                    try
                    {
                        // Uses fields already assigned above; the inner try stops a failure here
                        // from skipping the fallback copy.
                        ref = getReferenceAndCount();
                    }
                    catch (Exception e) {}
                    ErrorLogger.log(ex.getMessage(), ex, ref);
                    this.raw_data = new byte[65535];
                    // Fallback keeps the first 65535 bytes as received, and compression stays set
                    // because the reset above was not reached.
                    System.arraycopy(raw_data, 0, this.raw_data, 0, this.raw_data.length);                            
                }
            }
            else
            {
                // No compression tag: a 100000-byte payload keeps bytes 0 to 65534.
                this.raw_data = new byte[65535];
                System.arraycopy(raw_data, 0, this.raw_data, 0, this.raw_data.length);
            }
        }
    }

    public long getTimestamp()
    {
        return tstm;
    }

    public String getReference()
    {
        return ref_conn;
    }

    public String getCounter()
    {
        return ref_reqs;
    }

    public String getNode()
    {
        return ref_node;
    }

    public String getEntryType()
    {
        return entry_type;
    }

    public int getEntrySize()
    {
        return entry_size;
    }

    public String getCodepage()
    {
        return codepage;
    }
    
    public String getThreadType()
    {
        return thread_type;
    }

    public String getThreadName()
    {
        return thread_name;
    }

    public String getCompression()
    {
        return compression;
    }

    public byte[] getRawData()
    {
        return raw_data;
    }

    public final String getReferenceAndCount()
    {
        // Joins reference, counter and node with colons, e.g. "R1:5:0"; null parts appear as the
        // text "null".
        return new StringBuilder(String.valueOf(getReference())).append(":").append(getCounter()).append(":").append(getNode()).toString();
    }
    
    /**
     * Not set by the constructor, so getInstanceName returns null until this is called.
     */
    public final void setInstanceName(String name_instance)
    {  
        this.name_instance = name_instance;
    }
    
    public final String getInstanceName()
    {
        return name_instance;
    }
}

/*
 * A worker thread for one comms-log connection. It reads frames that start with the LOGD marker
 * and deserialises each payload into a CommsLogObject. The raw bytes are decompressed when
 * compression is set, then zero-padded and AES/CBC-encrypted. The result goes to the shared SQL
 * queue as a single binary column, together with the object's descriptive fields. The cipher is
 * set up once before reading begins, is reused for every frame, and is dropped only after the
 * connection has been closed.
 */
package com.braledex.crossroads.iris.apostle.servers.core;

import com.braledex.crossroads.iris.apostle.foundation.ApostleConstants;
import com.braledex.crossroads.iris.foundation.CommsLogObject;
import com.braledex.crossroads.iris.helpers.SQLHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.SerializedSQLLogObjectQueueImpl;
import com.braledex.crossroads.iris.servers.logger.SerializedSQLLogObject;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.sockets.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApostleWorkerLoggerComms extends ThreadChild
{
	private Network nw;
	private SerializedSQLLogObjectQueueImpl q_sql_logger;
	private boolean isdb2;
	private String dbname;
	private String tableid;
	private ArrayList<FieldDefinition> afds;
	/**
	 * Set by initCipher, used by each call to getEncryptedData, and cleared by finishCipher.
	 */
	private Cipher encryptCipher;
	
	/**
	 * These formatters are instance fields, so each worker thread uses its own copies.
	 */
	private SimpleDateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat TIME_FORMAT_1 = new SimpleDateFormat("HHmmss");
	private SimpleDateFormat TIME_FORMAT_2 = new SimpleDateFormat("SSS");
	
	public ApostleWorkerLoggerComms(ThreadParentImpl ti, String name, String pi, Network nw, SerializedSQLLogObjectQueueImpl q_sql_logger, boolean isdb2, String dbname, String tableid, ArrayList<FieldDefinition> afds)
	{
		super(ti, name, pi);
		this.nw = nw;
		this.q_sql_logger = q_sql_logger;
		
		this.isdb2 = isdb2;
		this.dbname = dbname;
		this.tableid = tableid;
		this.afds = afds;
	}
	
	public void run()
	{
		try
		{
			this.setPriority(ApostleConstants.PRIORITY_SOCKET);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
 		EventLogger.debug(new StringBuilder().append("Thread started: [").append(Long.toString(Thread.currentThread().getId())).append("] ").append(getFullName()).append(".").toString());
 		
 		try
 		{
 			// If cipher setup fails, the error is logged and the read loop still runs.
 			initCipher("CHANGE_ME_KEY_16",	"AES",
 										"00000000000000000000000000000000",	"AES/CBC/NoPadding");
 			
 		}
 		catch (Exception ex)
 		{
 			ErrorLogger.log(ex.getMessage(), ex, null);
 		}
		
		try
		{
			// Wait for data and process only that...
			while (!isEnd)
			{
				// Wait at most 5 seconds
				byte[] b = nw.doInput(5000);
				// A null or empty read, or a frame without the LOGD prefix, is dropped. Control
				// then returns to the isEnd check.
				if ((b != null) && (b.length > 0) && isEqual(b, ApostleConstants.LOGD_MESSAGE, ApostleConstants.LOGD_MESSAGE.length))
				{
					// Save data
					logSQL(b);
				}
			}
		}
		catch (SocketException e)
		{
			// Do not print or log anything
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		finally
		{
			try
			{
				// Closing errors are swallowed so that finishCipher and shutdownParent always run.
				nw.close();
			}
			catch (Exception e) {}
			nw = null;
		}
		
		finishCipher();
		shutdownParent();
	}
	
	/**
	 * Returns false when either array is shorter than len; otherwise it compares only the first
	 * len bytes. For example, a four-byte frame "*LOG" with len 5 returns false.
	 */
	private final boolean isEqual(byte[] data, byte[] prefix, int len)
	{
		if ((data.length < len) || (prefix.length < len))
		{
			return false;
		}
		
		return (Arrays.equals(java.util.Arrays.copyOfRange(data, 0, len), java.util.Arrays.copyOfRange(prefix, 0, len)));
	}
	
	/**
	 * Strips the five marker bytes, so a 105-byte frame yields a 100-byte serialized object. A
	 * payload that is not a CommsLogObject fails the cast, is logged at the bottom, and nothing is
	 * enqueued.
	 */
	private final void logSQL(byte[] bdata)
	{
		// Data starts after LOGD constant
		byte[] bobj = new byte[bdata.length - ApostleConstants.LOGD_MESSAGE.length];
		System.arraycopy(bdata, ApostleConstants.LOGD_MESSAGE.length, bobj, 0, bobj.length);
		
		try
		{
			CommsLogObject co = (CommsLogObject) SerializeTools.getObject(bobj);
			
			// Insert data
			byte[] raw_data = co.getRawData();
			if (raw_data != null)
			{
				// First uncompress
				if (co.getCompression() != null)
				{
					try
					{
						raw_data = SerializeTools.uncompressGZIP(raw_data);
					}
					catch (Exception ex)
					{
						// If decompression fails, the error is logged with the object's reference
						// and count when available. The still-compressed bytes are then encrypted
						// and stored anyway.
						String ref = null;
						try
						{
							ref = co.getReferenceAndCount();
						}
						catch (Exception x) {}
						ErrorLogger.log(ex.getMessage(), ex, ref);
					}
				}
				// Then encrypt
				raw_data = getEncrypted(raw_data);
			}
			ArrayList<byte[]> abvals = new ArrayList<byte[]>();
			// The list holds exactly one binary value, the encrypted bytes, or null when the
			// object had no raw data or encryption failed.
			abvals.add((raw_data == null) ? null : raw_data);
			
			// One timestamp is split into three strings: date as yyyyMMdd, time as HHmmss, and
			// milliseconds as SSS. These are followed by the object's fields and a fixed final
			// marker string.
			SerializedSQLLogObject oLog = SQLHelper.getSQLInsertStatement(this.isdb2, true, true, this.dbname, this.tableid, this.afds, abvals, new String[]{DATE_FORMAT_1.format(co.getTimestamp()), TIME_FORMAT_1.format(co.getTimestamp()), TIME_FORMAT_2.format(co.getTimestamp()), co.getReference(), co.getCounter(), co.getNode(), co.getEntryType(), Integer.toString(co.getEntrySize()), co.getCodepage(), co.getThreadType(), co.getThreadName(), co.getInstanceName(), "*IRIS*BYTE*"});
			
			// The statement object goes onto the shared queue; no database write happens on this
			// thread.
			q_sql_logger.enqueue(oLog);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
	}
	
	/**
	 * AES/CBC/NoPadding accepts only whole 16-byte blocks, so shorter tails are padded with zero
	 * bytes. For a length of 20, (20 | 15) + 1 = 32, so 12 zero bytes are added, while 32 stays as
	 * it is. Returns null for null input or any encryption failure.
	 */
	private final byte[] getEncrypted(byte[] data)
	{
		byte[] outData = null;
		
		try
		{
			if (data != null)
			{
				// If data not divisible by 16 then expand for encryption
				if ((data.length & 0xF) != 0)
				{
					int data_length = (data.length | 0xF) + 1;
					byte[] b = new byte[data_length];
					System.arraycopy(data, 0, b, 0, data.length);
					outData = getEncryptedData(b);
				}
				else
				{
					outData = getEncryptedData(data);
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
			
		return outData;
	}
	
	/**
	 * The key bytes come from StringTools.toByteArray and the IV from StringTools.packHex. AES
	 * needs a key of 16, 24 or 32 bytes and CBC needs a 16-byte IV, so any other lengths make init
	 * throw.
	 */
	private final void initCipher(String key, String cipher, String iv, String mode) throws Exception
	{
		SecretKey bsecretKey = new SecretKeySpec(StringTools.toByteArray(key), cipher);
		try
		{
			encryptCipher = Cipher.getInstance(mode);
			encryptCipher.init(Cipher.ENCRYPT_MODE, bsecretKey, new IvParameterSpec(StringTools.packHex(iv)));
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			bsecretKey = null;
		}
	}
	
	/**
	 * CipherInputStream returns -1 only after the cipher has processed the final block. With no
	 * padding, the output is therefore as long as the input.
	 */
	private final byte[] getEncryptedData(byte[] data) throws Exception
	{
		byte[] outputData = null;
		
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		CipherInputStream cipherInputStream = null;
		
		try
		{
			// Run the data through the cipher stream in 1 KB chunks
			inputStream = new ByteArrayInputStream(data);
			outputStream = new ByteArrayOutputStream();
			cipherInputStream = new CipherInputStream(inputStream, encryptCipher);
			
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = cipherInputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, bytesRead);
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Close the streams and collect whatever output was produced
			if (cipherInputStream != null)
			{
				try
				{
					cipherInputStream.close();
				}
				catch (Exception ex)
				{
					// do nothing
				}
				cipherInputStream = null;
			}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception ex)
				{
					// do nothing
				}
				inputStream = null;
			}
			if (outputStream != null)
			{
				try
				{
					// The bytes are taken in finally, but if reading threw, the exception is
					// rethrown and this value is never returned.
					outputData = outputStream.toByteArray();
					outputStream.close();
				}
				catch (Exception ex)
				{
					// do nothing
				}
				outputStream = null;
			}
		}

		return outputData;
	}
	
	/**
	 * Only drops the reference; a new initCipher call is needed before encrypting again.
	 */
	private final void finishCipher()
	{
		encryptCipher = null;
	}
}

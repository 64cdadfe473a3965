/*
 * Puts the bytes of a file onto one IBM MQ queue, then waits for a message on a second queue of
 * the same queue manager and prints it. Connection settings go into the static MQEnvironment
 * fields, which have to be set before the MQQueueManager is created because the client reads them
 * when it connects. Only the host can be changed, through the host system property, and the first
 * program argument replaces the input path.
 */
package com.braledex.crossroads.temp;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.braledex.crossroads.phoenix.common.FileTools;

/**
 * Test MQ Put.
 *
 */
public class TestMQPUT {
	
	public static void main (String args[]) {
		
		try {
			
			byte[] bdata = FileTools.readFromTextFile(args.length > 0 ? args[0] : "/Users/devuser/Documents/workspace/DSPCV3.9/Iris V6.00/sample/case2 1302_FPMS_Request_XML.xml");
			
			MQEnvironment.hostname = System.getProperty("host", "10.211.55.3");
			MQEnvironment.port =  1414;
			MQEnvironment.channel = "SERVERCONN.CHANNEL";
			MQEnvironment.userID = "mqclient";
			
			System.out.println("connecting");
			MQQueueManager qm = new MQQueueManager("DSPC.QM");
			// MQOO_OUTPUT opens the queue for putting only. MQOO_FAIL_IF_QUIESCING makes the open
			// fail instead of waiting while the queue manager is shutting down.
			MQQueue q = qm.accessQueue("DSPC.RECV.Q", (CMQC.MQOO_FAIL_IF_QUIESCING | CMQC.MQOO_OUTPUT));
			System.out.println("connected");
			
			MQMessage msg = new MQMessage();
			// The write starts at the beginning of the message buffer.
			msg.setDataOffset(0);
			msg.write(bdata);
			
			try {
				System.out.println("writing");
				MQPutMessageOptions mqputo = new MQPutMessageOptions();
				q.put(msg, mqputo);
				System.out.println("done writing");
			} catch (Exception ex) {
				throw ex;
			}
		
			
			
			MQMessage msgo = new MQMessage();
			MQGetMessageOptions mqgeto = new MQGetMessageOptions();
			// With MQGMO_WAIT the get waits up to 1000 ms. If no message arrives it throws, and
			// the outer catch prints the error. MQGMO_NO_SYNCPOINT removes the message from the
			// queue at once, outside any unit of work.
			mqgeto.waitInterval = 1000;
			mqgeto.options = CMQC.MQGMO_WAIT | CMQC.MQGMO_NO_SYNCPOINT;
			
			try {
				System.out.println("getting");
				MQQueue qo = qm.accessQueue("DSPC.SEND.Q", (CMQC.MQOO_FAIL_IF_QUIESCING | CMQC.MQOO_INPUT_SHARED));
				qo.get(msgo, mqgeto);
				System.out.println("gotten");
			} catch (Exception ex) {
				throw ex;
			}
			// The buffer is sized to getDataLength, the number of bytes in the retrieved message
			// that are still to be read.
			byte[] data = new byte[msgo.getDataLength()];
			msgo.readFully(data, msgo.getDataOffset(), data.length);
			
			System.out.println(new String (data));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	
	
}

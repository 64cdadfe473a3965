/*
 * Puts one test message on a queue through the IBM MQ Java client. It sets the client connection
 * fields, connects to the queue manager and opens the queue for output. It then writes a
 * correlation ID and a text body, and puts the message with default options.
 */
package com.braledex.crossroads.iris.tools;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.braledex.crossroads.phoenix.common.ConvertTools;
import com.braledex.crossroads.phoenix.common.StringTools;

public class SendToMQ {
	public static void main(String[] args) {
		try {
	        MQEnvironment.hostname = "10.211.55.3";
	        MQEnvironment.port = 1414;
	        MQEnvironment.channel = "SERVERCONN.CHANNEL";
	        // These static fields are read when the queue manager is constructed, so they must be
	        // set before the MQQueueManager is created.
	        MQEnvironment.userID = "mqclient";
	        
	        MQQueueManager qm = new MQQueueManager("DSPC.QM");
	        MQQueue q = qm.accessQueue("TEST.Q", CMQC.MQOO_OUTPUT);
	
	        MQMessage msg = new MQMessage();
	        msg.correlationId = ConvertTools.cvIntegerToBytes(11);
	        msg.write(StringTools.toByteArray("This is not a monkey"));
	        MQPutMessageOptions mqputo = new MQPutMessageOptions();
	        
	        q.put(msg, mqputo);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

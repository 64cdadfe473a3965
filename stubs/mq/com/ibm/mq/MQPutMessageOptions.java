/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq), for runs and tests here only; not the real client.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
}

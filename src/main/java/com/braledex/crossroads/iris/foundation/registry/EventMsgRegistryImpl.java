/*
 * Contract for the event message store. Every keyed call takes the same reference, count and node
 * triple. Callers add maps, test readiness with either check, take the set with removeMsg, and
 * purge stale entries with cleanMsg.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.EventMsgObj;

import java.util.HashMap;

public interface EventMsgRegistryImpl {

    void putMsg(String ref, String count, String node, 
            int nodeSeq, HashMap<String, String> msg, boolean isRequest);

    EventMsgObj[] getMsg(String ref, String count, String node);

    EventMsgObj[] removeMsg(String ref, String count, String node);

    boolean checkComplete(String ref, String count, String node);

    boolean checkCompleteComposite(String ref, String count, String node);

    boolean containsKey(String ref, String count, String node);

    void cleanMsg();
}

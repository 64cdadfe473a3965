/*
 * Collects message maps per event under a fixed-width key built from a reference, count and node.
 * putMsg adds a request or response map to the EventMsgObj stored under that key. The check
 * methods read the stored objects back through getMsg to decide whether a set is ready, and
 * callers then take it out with removeMsg. Public methods build the key and delegate to
 * synchronized private overloads, so adds, reads and removals run one at a time. cleanMsg evicts
 * by age without taking that lock.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.foundation.EventMsgObj;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class EventMsgRegistry implements EventMsgRegistryImpl {

    /**
     * Maps each padded key to the EventMsgObj gathering that event's messages.
     */
    private volatile ConcurrentHashMap<String, EventMsgObj> hmsg;

    public EventMsgRegistry() {
        hmsg = new ConcurrentHashMap<String, EventMsgObj>(300);
    }

    public void putMsg(String ref, String count, String node, int nodeSeq,
            HashMap<String, String> msg, boolean isRequest) {
        putEMsg(getKey(ref, count, node), nodeSeq, msg, isRequest);
    }

    /**
     * Get-or-create followed by put, under the lock, so two concurrent adds for one key cannot
     * each create a fresh EventMsgObj and lose the other's map.
     */
    private synchronized void putEMsg(String key, int nodeSeq,
            HashMap<String, String> msg, boolean isRequest) {
        EventMsgObj emo = null;
        if (hmsg.containsKey(key))
            emo = hmsg.get(key);
        else
            emo = new EventMsgObj();
        emo.addMsg(msg, nodeSeq, isRequest);
        hmsg.put(key, emo);
    }

    public EventMsgObj[] getMsg(String ref, String count, String node) {
        return getMsg(getKey(ref, count, node));
    }

    private synchronized EventMsgObj[] getMsg(String ref) {
        EventMsgObj emo = hmsg.get(ref);
        if (emo != null)
            return emo.getMsg();
        else
            return null;
    }

    public EventMsgObj[] removeMsg(String ref, String count, String node) {
        return removeMsg(getKey(ref, count, node));
    }

    private synchronized EventMsgObj[] removeMsg(String ref) {
        EventMsgObj emo = hmsg.remove(ref);
        if (emo != null)
            return emo.getMsg();
        else
            return null;
    }

    public boolean containsKey(String ref, String count, String node) {
        return containsKey(getKey(ref, count, node));
    }

    private synchronized boolean containsKey(String key) {
        return hmsg.containsKey(key);
    }

    /**
     * Complete when the sequence numbers add up to 0..n-1 and every entry
     * holds both a request and a response map.
     */
    public boolean checkComplete(String ref, String count, String node) {
        // Example: entries with getSeq values 2, 0, 1 give sumSeq 3, and the indices 0+1+2 also
        // give 3, so the set passes if every entry has both maps. An empty array gives 0 on both
        // sides and returns true. No stored entry returns false.
        EventMsgObj[] msgSet = getMsg(getKey(ref, count, node));
        // check for completeness
        boolean completePair = true;
        if (msgSet != null) {
            int sumSeq = 0;
            int sum = 0;
            for (int i = 0; i < msgSet.length; i++) {
                sumSeq += msgSet[i].getSeq();
                sum += i;
                if (msgSet[i].getRequestMap() == null
                        || msgSet[i].getResponseMap() == null)
                    completePair = false;
            }
            if (sum == sumSeq && completePair)
                return true;
            else
                return false;
        } else
            return false;
    }


    public boolean checkCompleteComposite(String ref, String count, String node) {
        EventMsgObj[] msgSet = getMsg(getKey(ref, count, node));
        // check for completeness
        if (msgSet != null) {
            for (int i = 0; i < msgSet.length; i++) {
                // Ready as soon as any entry carries sequence 0, whatever the other entries hold
                // and whether their maps are filled.
                if (msgSet[i].getSeq() == 0) { return true; }
            }
            return false;
        }
        else
            return false;
    }

    // Drops entries older than two minutes.
    public void cleanMsg() {
        if (hmsg.size() > 0 && hmsg.keySet() != null) {
            // Keys are copied to an array first, so removals inside the loop do not disturb the
            // traversal.
            String[] key = hmsg.keySet().toArray(new String[] {});

            long curTim = System.currentTimeMillis();
            long objTim = 0;

            for (String k : key) {
                EventMsgObj emo = hmsg.get(k);
                // The key may have been removed by another caller since the copy was taken.
                if (emo == null) continue;
                objTim = emo.getTime();
                // 1000 * 60 * 2 is 120000 ms. An entry exactly that old is also removed, because
                // the test is >=.
                if ((curTim - objTim) >= (1000 * 60 * 2)) hmsg.remove(k);
            }
        }
    }

    // Builds a fixed-width key; each part is left-padded with '0'.
    private String getKey(String ref, String count, String node) {
        // Example, if StringTools yields one byte per character: ref "AB", count "7" and node "3"
        // become ten '0's plus AB, nine '0's plus 7, and nine '0's plus 3, joined into one
        // 32-character key.
        byte[] nref = StringTools.toByteArray(ref);
        byte[] ncount = StringTools.toByteArray(count);
        byte[] nnode = StringTools.toByteArray(node);
        byte[] bref = new byte[12];
        byte[] bcount = new byte[10];
        byte[] bnode = new byte[10];
        byte[] bkey = new byte[(bref.length + bcount.length + bnode.length)];

        Arrays.fill(bref, (byte) 48);
        Arrays.fill(bcount, (byte) 48);
        Arrays.fill(bnode, (byte) 48);

        // A part longer than its width makes the offset negative and System.arraycopy throws
        // IndexOutOfBoundsException. So ref must fit in 12 bytes, and count and node must each fit
        // in 10.
        System.arraycopy(nref, 0, bref, (bref.length - nref.length), nref.length);
        System.arraycopy(ncount, 0, bcount, (bcount.length - ncount.length), ncount.length);
        System.arraycopy(nnode, 0, bnode, (bnode.length - nnode.length), nnode.length);

        System.arraycopy(bref, 0, bkey, 0, bref.length);
        System.arraycopy(bcount, 0, bkey, bref.length, bcount.length);
        System.arraycopy(bnode, 0, bkey, (bref.length + bcount.length), bnode.length);

        return StringTools.toString(bkey);
    }
}

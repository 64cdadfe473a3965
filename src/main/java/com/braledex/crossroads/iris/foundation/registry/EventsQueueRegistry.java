/*
 * Holds response queues by a uuid string. A queue stored with putQueue can later be claimed once
 * by removeQueue, which returns null when nothing is stored under that id. Both calls are
 * synchronized on the registry.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.queues.ResponseQueueImpl;

import java.util.concurrent.ConcurrentHashMap;

public class EventsQueueRegistry implements EventsQueueRegistryImpl {
    private volatile ConcurrentHashMap<String, ResponseQueueImpl> hresponse;
    private static EventsQueueRegistry instance;

    public EventsQueueRegistry() {
        super();
        hresponse = new ConcurrentHashMap<String, ResponseQueueImpl>(20);
    }

    public synchronized void putQueue(ResponseQueueImpl q, String uuid) {
        hresponse.put(uuid, q);
    }
    public synchronized ResponseQueueImpl removeQueue(String uuid) {
        return hresponse.remove(uuid);
    }

    /**
     * Created on the first call and returned unchanged afterwards. The public constructor can
     * still build separate registries that do not share queues.
     */
    public final static EventsQueueRegistry getInstance() {
        if (instance == null) {
            instance = new EventsQueueRegistry();
        }
        return instance;
    }
}

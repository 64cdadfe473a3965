/*
 * Contract for storing a response queue under a uuid and taking it back out.
 */
package com.braledex.crossroads.iris.foundation.registry;

import com.braledex.crossroads.iris.queues.ResponseQueueImpl;

public interface EventsQueueRegistryImpl {
    void putQueue(ResponseQueueImpl q, String uuid);
    ResponseQueueImpl removeQueue(String uuid);
}

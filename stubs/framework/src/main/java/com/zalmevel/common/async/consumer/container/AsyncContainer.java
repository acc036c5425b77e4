package com.zalmevel.common.async.consumer.container;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's consumer container: it subscribes to the dynamic topics registered
 * here, and only those reach the listeners.
 */
public class AsyncContainer {

    private static final Set<String> TOPICS = ConcurrentHashMap.newKeySet();

    public static void setAsyncDynamicTopic(String topic) {
        TOPICS.add(topic);
    }

    public static boolean isSubscribed(String topic) {
        return TOPICS.contains(topic);
    }
}

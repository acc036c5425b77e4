package com.zalmevel.common.async.consumer.dynamic.queue;

/**
 * Stand-in for the platform's hook through which a bean registers its dynamic topics.
 */
public interface AsyncDynamicQueue {

    String initAsyncDynamicQueue();
}

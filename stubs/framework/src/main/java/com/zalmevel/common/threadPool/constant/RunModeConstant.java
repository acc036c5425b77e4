package com.zalmevel.common.threadPool.constant;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the platform's pool run modes: each makes the work queue of a pool.
 */
public enum RunModeConstant {
    LBQUEUE {
        @Override
        public BlockingQueue<Runnable> newQueue(int capacity) {
            return new LinkedBlockingQueue<>(capacity);
        }
    };

    public abstract BlockingQueue<Runnable> newQueue(int capacity);
}

package com.zalmevel.common.threadPool;

import com.zalmevel.common.threadPool.constant.RunModeConstant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Stand-in for the platform's pool registry: one pool per name, made on first use and reused.
 */
public class ThreadPoolUtil {

    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getPool(String name, int coreSize, int maxSize, int queueSize, int keepAliveSeconds,
                                          RunModeConstant runMode, RejectedExecutionHandler handler) {
        return POOLS.computeIfAbsent(name, n -> new ThreadPoolExecutor(coreSize, maxSize, keepAliveSeconds, TimeUnit.SECONDS,
                runMode.newQueue(queueSize), new CustomizableThreadFactory(n + "-"), handler));
    }
}

package com.zalmevel.common.cache.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's shared cache, kept in memory per module and key.
 */
@Component
public class BaseCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String module, String key) {
        return values.get(module + ":" + key);
    }

    public void put(String module, String key, Object value) {
        values.put(module + ":" + key, value);
    }
}

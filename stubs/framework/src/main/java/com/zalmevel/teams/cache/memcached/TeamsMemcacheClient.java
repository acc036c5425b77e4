package com.zalmevel.teams.cache.memcached;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's memcached client, kept in memory; entries do not expire.
 */
@Component
public class TeamsMemcacheClient<T> {

    private final Map<String, T> values = new ConcurrentHashMap<>();

    public T getAndTouch(String key, int exp) {
        return values.get(key);
    }

    /**
     * Keeps an existing value, as memcached's add does.
     */
    public boolean add(String key, T value) {
        return values.putIfAbsent(key, value) == null;
    }

    public void delete(String key) {
        values.remove(key);
    }
}

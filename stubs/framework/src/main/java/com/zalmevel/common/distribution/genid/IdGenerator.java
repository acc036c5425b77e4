package com.zalmevel.common.distribution.genid;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's global id service: unique ids in this JVM, all at or above 10^16,
 * growing with the clock.
 */
public class IdGenerator {

    private static final long MIN_ID = 10000000000000000L;

    private static final AtomicLong LAST = new AtomicLong();

    public static long generate() {
        return generateRangeId(1)[0];
    }

    public static long[] generateRangeId(int size) {
        long now = MIN_ID + System.currentTimeMillis() * 1000;
        long last = LAST.accumulateAndGet(size, (previous, count) -> Math.max(previous, now) + count);
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
            ids[i] = last - size + 1 + i;
        }
        return ids;
    }
}

package com.zalmevel.publishkit.api.genid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids of one group: seconds since 2020-01-01 in the bits from 19 up, the group key in bits 9 to 18
 * and a sequence of 0 to 511 below, so PublishKitUtil.parseGroupKey gives the group back. The
 * sequence is shared by every instance of a group, so ids never repeat.
 */
public class CusPearFlowerId {

    private static final long EPOCH_SECONDS = 1577836800L;

    /**
     * Per group, the last tick handed out; a tick is seconds * 512 + sequence, so more than 512 ids
     * in one second go on into the next one.
     */
    private static final Map<Long, AtomicLong> LAST_TICKS = new ConcurrentHashMap<>();

    private final long groupKey;

    public CusPearFlowerId(long groupKey) {
        this.groupKey = groupKey;
    }

    public long get() {
        return getRangeId(1)[0];
    }

    public long[] getRangeId(int size) {
        long now = (System.currentTimeMillis() / 1000 - EPOCH_SECONDS) << 9;
        long last = LAST_TICKS.computeIfAbsent(groupKey, key -> new AtomicLong())
                .accumulateAndGet(size, (previous, count) -> Math.max(previous, now - 1) + count);
        long[] ids = new long[size];
        for (int i = 0; i < size; i++) {
            long tick = last - size + 1 + i;
            ids[i] = (tick >>> 9) << 19 | groupKey << 9 | (tick & 511);
        }
        return ids;
    }
}

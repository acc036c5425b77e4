/*
 * Checks that group ids carry their group key in bits 9 to 18 and stay unique past the 512 ids one
 * second holds. It also checks that values that are not group ids parse to key 0.
 */
package com.zalmevel.publishkit.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.publishkit.api.genid.CusPearFlowerId;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PublishKitUtilIdTest {

    @Test
    void idsOfAGroupParseBackToItAndNeverRepeat() {
        Set<Long> seen = new HashSet<>();
        // more than the 512 ids one second holds
        for (long id : PublishKitUtil.genIdRangeByGroupKey(1L, 1200)) {
            assertEquals(1L, PublishKitUtil.parseGroupKey(id));
            // 1200 ids run past 512, so they take ticks of later seconds, and any repeat would
            // fail here.
            assertTrue(seen.add(id));
        }
        // the string forms take the group key as it is
        for (long id : PublishKitUtil.genIdRangeByGroupKey("1", 3)) {
            assertEquals(1L, PublishKitUtil.parseGroupKey(id));
        }
        long single = PublishKitUtil.genIdByGroupKey("1");
        assertTrue(seen.add(single));
        assertEquals(1L, PublishKitUtil.parseGroupKey(single));
        // an id of a group gives ids of the same group
        assertEquals(1L, PublishKitUtil.parseGroupKey(PublishKitUtil.genIdByEbBusinessId(String.valueOf(single))));
        // An id made for group 7 yields ids of group 7 again through the business-id forms.
        for (long id : PublishKitUtil.genIdRangeByEbBusinessId(String.valueOf(new CusPearFlowerId(7).get()), 3)) {
            assertEquals(7L, PublishKitUtil.parseGroupKey(id));
        }
    }

    @Test
    void idsWithoutAGroupComeFromTheGlobalGenerator() {
        Set<Long> ids = new HashSet<>();
        // None of these is a group id. "100" is below 2^19 and 99999999999999999 is at or above
        // 10^16, so each falls to the global generator, whose ids start at 10^16 and parse to key
        // 0.
        for (String businessId : Arrays.asList("abc", "100", "", "99999999999999999")) {
            long id = PublishKitUtil.genIdByEbBusinessId(businessId);
            assertEquals(0L, PublishKitUtil.parseGroupKey(id));
            assertTrue(ids.add(id));
        }
        assertEquals(0L, PublishKitUtil.parseGroupKey(PublishKitUtil.genIdByGroupKey(0L)));
        assertEquals(4, PublishKitUtil.genIdRangeByGroupKey("x", 4).length);
    }

    @Test
    void groupKeyIsBits9To18OfAnIdFrom2Pow19Below10Pow16() {
        // 524800 is 2^19 + 2^9, which gives second 1, group key 1 and sequence 0.
        assertEquals("1", PublishKitUtil.parseGroupKey("524800"));
        assertEquals(0L, PublishKitUtil.parseGroupKey(524287L));
        assertEquals(0L, PublishKitUtil.parseGroupKey(10000000000000000L));
        // Each entry that is not a group id adds "0". The next line asserts that a single id
        // yields an empty set.
        assertEquals(new HashSet<>(Arrays.asList("1", "0")), PublishKitUtil.getGroupList("524800,100,-5,abc"));
        assertTrue(PublishKitUtil.getGroupList("524800").isEmpty());
    }
}

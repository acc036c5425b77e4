/*
 * Checks how the appIds property is split into the runtime app id list.
 */
package com.zalmevel.publishkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class PublishkitBaseConfigServiceTest {

    @Test
    void appIdsAreSplitOnCommasWithoutBlanks() {
        PublishkitBaseConfigService service = new PublishkitBaseConfigService();
        // Empty pieces between commas are dropped, so "1002,,1003" gives two ids.
        ReflectionTestUtils.setField(service, "appIds", "1002,,1003");
        assertEquals(Arrays.asList("1002", "1003"), service.getPublishkitBaseConfig().getPublishRuntimeAppIds());
        // An empty property gives an empty list rather than one blank id.
        ReflectionTestUtils.setField(service, "appIds", "");
        assertTrue(service.getPublishkitBaseConfig().getPublishRuntimeAppIds().isEmpty());
    }
}

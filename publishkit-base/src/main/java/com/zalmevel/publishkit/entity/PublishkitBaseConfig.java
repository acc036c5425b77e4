/*
 * Holds the publish runtime app ID list; the setter stores the given list reference, and the
 * getter returns it, or null until set.
 */
package com.zalmevel.publishkit.entity;

import java.util.List;

public class PublishkitBaseConfig {
    private List<String> publishRuntimeAppIds;

    public List<String> getPublishRuntimeAppIds() {
        return publishRuntimeAppIds;
    }

    public void setPublishRuntimeAppIds(List<String> publishRuntimeAppIds) {
        this.publishRuntimeAppIds = publishRuntimeAppIds;
    }
}

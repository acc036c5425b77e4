package com.zalmevel.publishkit.util;

import org.apache.commons.lang3.ObjectUtils;

public class PublishKitUtils {

    /**
     * Not null, and not an empty string, array, collection or map.
     */
    public static boolean isNotEmpty(Object object) {
        return ObjectUtils.isNotEmpty(object);
    }
}

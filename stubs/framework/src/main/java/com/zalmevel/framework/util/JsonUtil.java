package com.zalmevel.framework.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Stand-in for the platform's JSON helper. Getters that fail are skipped, so objects such as a
 * Thread are written too.
 */
public class JsonUtil {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, SerializerFeature.IgnoreErrorGetter);
    }
}

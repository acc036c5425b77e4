package com.zalmevel.framework.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

/**
 * Stand-in for the platform's JSON helper. It writes by reflection, because serializers generated
 * for the JDK's internal classes, such as its InnocuousThread, may not access them.
 */
public class JsonUtil {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.setAsmEnable(false);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, CONFIG);
    }
}

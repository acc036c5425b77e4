package com.zalmevel.publishkit.api.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class JsonConverter {

    /**
     * The object's JSON as a map of its properties.
     */
    public static Map<String, Object> toJsonMap(Object object) {
        return JSON.parseObject(JSON.toJSONString(object));
    }
}

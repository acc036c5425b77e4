package com.zalmevel.publishkit.server;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Part of the publishkit server stand-in: its own settings, the group module of each runtime app
 * (publishkit.server.runtime-groups.APPID=MODULE) and the app of each business object
 * (publishkit.server.ref-apps.REFTYPE.REFID=APPID).
 */
@Component
@ConfigurationProperties(prefix = "publishkit.server")
public class PublishkitServerProperties {

    private Map<String, String> runtimeGroups = new HashMap<>();

    private Map<String, Map<String, String>> refApps = new HashMap<>();

    public Map<String, String> getRuntimeGroups() {
        return runtimeGroups;
    }

    public void setRuntimeGroups(Map<String, String> runtimeGroups) {
        this.runtimeGroups = runtimeGroups;
    }

    public Map<String, Map<String, String>> getRefApps() {
        return refApps;
    }

    public void setRefApps(Map<String, Map<String, String>> refApps) {
        this.refApps = refApps;
    }
}

/*
 * Holds publishkit connection settings injected from weaver.publishkit.* properties and turns them
 * into service URLs and server lists. After injection, init falls back to a default host when the
 * host is blank, parses the group key and splits the comma-separated server lists into static
 * fields. Other code can then read servers, inoneServers, enableTenantKey and publishKitGroupKey
 * without a bean reference; servers and inoneServers stay null until init or their getter runs.
 * The URL getters rebuild their result from publishKitHost on every call, so setPublishKitHost
 * takes effect at once.
 */
package com.zalmevel.publishkit.api.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings("AlibabaLowerCamelCaseVariableNaming")
@Configuration
public class PublishkitConfig {

    /**
     * Spring field injection replaces this initializer; a blank host is handled by init and the
     * getters, which fall back to the same service host.
     */
    @Value("${weaver.publishkit.host}")
    private String publishKitHost = "http://weaver-publishkit-service/";

    @Value("${weaver.publishkit.servers:}")
    private String publishKitServers = "";

    @Value("${weaver.publishkit.allinoneservers:}")
    private String allinoneServers;

    @Value("${weaver.publishkit.tenantkey:all}")
    private String enableTenant = "all";

    @Value("${weaver.publishkit.group:0}")
    private String groupKey = "0";

    @Value("${weaver.publishkit.groupModule:''}")
    private String groupModule;

    @Value("${weaver.publishkit.switched:0}")
    private String switched = "0";


    private static final String url = "/sapi/publishkit/server/nodes?groupKey=";

    private static final String publishServerUrl = "/sapi/publishkit/server/nodes/update";

    private static final String publishServerLoggerUrl = "/sapi/publishkit/logger/put";

    private static final String initRuntimeGroupCacheUrl = "/sapi/publishkit/server/initRuntimeGroupCache";

    private String loadPublishNodeUrl;

    public static List<String> servers = null;

    public static List<String> inoneServers = null;

    public static String enableTenantKey = "all";

    public static long publishKitGroupKey = 0;




    @PostConstruct
    public void init() {
        if (publishKitHost == null || publishKitHost.isEmpty()) {
            publishKitHost = "http://weaver-publishkit-service/";
        }
        loadPublishNodeUrl = "";
        if (!publishKitHost.endsWith("/")) {
            loadPublishNodeUrl += publishKitHost + "/";
        }
        loadPublishNodeUrl += url;

        try {
            // Blank or non-numeric keys yield 0: "12" gives 12, while "abc" makes valueOf throw
            // NumberFormatException, which is caught.
            publishKitGroupKey = groupKey != null && !groupKey.isEmpty() ? Long.valueOf(groupKey) : 0;
        } catch (Exception e) {
            publishKitGroupKey = 0;
        }

        // Split does not trim, so "a, b" gives ["a", " b"]; both the Arrays.asList result and the
        // empty list reject additions.
        servers = publishKitServers != null && !publishKitServers.isEmpty() ? Arrays.asList(publishKitServers.split(",")) : Collections.emptyList();
        inoneServers = allinoneServers != null && !allinoneServers.isEmpty() ? Arrays.asList(allinoneServers.split(",")) : Collections.emptyList();

        enableTenantKey = enableTenant;
    }


    /**
     * Builds the same list as init if init has not run; since servers is static, whichever
     * instance fills it first decides what later calls return until init reassigns it.
     */
    public List<String> getServers() {
        if (servers == null) {
            servers = publishKitServers != null && !publishKitServers.isEmpty() ? Arrays.asList(publishKitServers.split(",")) : Collections.emptyList();
        }
        return servers;
    }

    public List<String> getAllinoneServers() {
        if (inoneServers == null) {
            inoneServers = allinoneServers != null && !allinoneServers.isEmpty() ? Arrays.asList(allinoneServers.split(",")) : Collections.emptyList();
        }
        return inoneServers;
    }

    public String getPublishKitHost() {
        return publishKitHost;
    }

    public void setPublishKitHost(String publishKitHost) {
        this.publishKitHost = publishKitHost;
    }

    public String getLoadPublishNodeUrl() {
        if (publishKitHost == null || publishKitHost.isEmpty()) {
            return "http://weaver-publishkit-service" + url;
        }
        loadPublishNodeUrl = "";
        if (publishKitHost.endsWith("/")) {
            return publishKitHost.substring(0, publishKitHost.length() -1) + url;
        }
        return publishKitHost + url;
    }

    public String getPublishNodeUrl() {
        if (publishKitHost == null || publishKitHost.isEmpty()) {
            return "http://weaver-publishkit-service" + publishServerUrl;
        }
        if (publishKitHost.endsWith("/")) {
            return publishKitHost.substring(0, publishKitHost.length() -1) + publishServerUrl;
        }
        return publishKitHost + publishServerUrl;
    }

    public String getPublishLoggerUrl() {
        if (publishKitHost == null || publishKitHost.isEmpty()) {
            return "http://weaver-publishkit-service" + publishServerLoggerUrl;
        }
        if (publishKitHost.endsWith("/")) {
            return publishKitHost.substring(0, publishKitHost.length() - 1) + publishServerLoggerUrl;
        }
        return publishKitHost + publishServerLoggerUrl;
    }

    public String getInitRuntimeGroupCacheUrl() {
        if (publishKitHost == null || publishKitHost.isEmpty()) {
            return "http://weaver-publishkit-service" + initRuntimeGroupCacheUrl;
        }
        if (publishKitHost.endsWith("/")) {
            return publishKitHost.substring(0, publishKitHost.length() - 1) + initRuntimeGroupCacheUrl;
        }
        return publishKitHost + initRuntimeGroupCacheUrl;
    }

    public void setLoadPublishNodeUrl(String loadPublishNodeUrl) {
        this.loadPublishNodeUrl = loadPublishNodeUrl;
    }

    public String getPublishKitServers() {
        return publishKitServers;
    }

    public void setPublishKitServers(String publishKitServers) {
        this.publishKitServers = publishKitServers;
    }

    public String getGroupModule() {
        return groupModule;
    }

    public String getSwitched() {
        return switched;
    }
}

/*
 * Binds publishkit mapping settings from weaver.publishkit.* properties into maps and a set;
 * ignoreInvalidFields lets the binder skip values whose shape does not fit a field rather than
 * fail. Only getRealService and getRuntimeMapping do more than get and set.
 */
package com.zalmevel.publishkit.api.config;

import com.alibaba.fastjson.JSON;
import com.zalmevel.publishkit.api.entry.PublishKitUrlConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Description: 映射相关配置
 *
 */
@Configuration
@ConfigurationProperties(prefix = "weaver.publishkit", ignoreInvalidFields = true)
public class PublishkitMappingConfig {

    private Map<String, String> serverMapping = new HashMap<>();
    /**
     * Keyed by group module; each value is a JSON object string that only getRealService parses.
     */
    private Map<String, String> servers = new HashMap<>();
    private Map<String, String> runtimeMapping = new HashMap<>();

    private HashSet<String> allowEsMappers = new HashSet<>();

    private Map<String, PublishKitUrlConfig> urlConfigs = new HashMap<>();


    public Map<String, String> getServerMapping() {
        return serverMapping;
    }

    public void setServerMapping(Map<String, String> serverMapping) {
        this.serverMapping = serverMapping;
    }

    public Map<String, String> getServers() {
        return servers;
    }

    public void setServers(Map<String, String> servers) {
        this.servers = servers;
    }

    /**
     * 获取某一应用所配置的服务名对实际服务路径的映射
     *
     * @param groupModule 应用模块
     * @param serviceName 服务名
     */
    @Deprecated
    public String getRealService(String groupModule, String serviceName) {
        // The JSON value maps service names to real services: with servers
        // {appA='{"svc":"real"}'}, getRealService("appA","svc") returns "real"; an unknown module
        // or service yields null.
        String realService = null;
        if(servers.containsKey(groupModule)) {
            String result = servers.get(groupModule);
            Map<String, String> groupServiceMap = (Map<String, String>) JSON.parseObject(result, Map.class);
            realService =  groupServiceMap.getOrDefault(serviceName, null);
        }
        return realService;
    }

    public Map<String, String> getRuntimeMapping() {
        // Never returns null: a null or empty map is swapped for a fresh HashMap that is stored,
        // so entries a caller puts into the returned map persist in this bean.
        if (runtimeMapping == null || runtimeMapping.isEmpty()) {
            runtimeMapping = new HashMap<>();
        }
        return runtimeMapping;
    }

    public void setRuntimeMapping(Map<String, String> runtimeMapping) {
        this.runtimeMapping = runtimeMapping;
    }

    public Map<String, PublishKitUrlConfig> getUrlConfigs() {
        return urlConfigs;
    }

    public void setUrlConfigs(Map<String, PublishKitUrlConfig> urlConfigs) {
        this.urlConfigs = urlConfigs;
    }

    public HashSet<String> getAllowEsMappers() {
        return allowEsMappers;
    }

    public void setAllowEsMappers(HashSet<String> allowEsMappers) {
        this.allowEsMappers = allowEsMappers;
    }
}

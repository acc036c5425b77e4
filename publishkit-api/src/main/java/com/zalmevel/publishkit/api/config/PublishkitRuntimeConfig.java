/*
 * Holds runtime publish settings bound from weaver.publishkit.* and answers lookups over them.
 * @RefreshScope makes Spring Cloud rebuild the bean on a configuration refresh, so the next access
 * sees newly bound maps. App, group and dynamic-table entries are found through linear scans over
 * fields inside each value, not through map keys. getGroupConfigByAppId chains the app lookup into
 * the group lookup through the app's groupModule. Where several values match, the first in the
 * map's iteration order wins.
 */
package com.zalmevel.publishkit.api.config;

import com.zalmevel.publishkit.api.entry.EBDynamicTableBean;
import com.zalmevel.publishkit.api.entry.PublishAppConfig;
import com.zalmevel.publishkit.api.entry.PublishGroupConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.AntPathMatcher;

@RefreshScope
@Configuration
@ConfigurationProperties(prefix = "weaver.publishkit", ignoreInvalidFields = true)
public class PublishkitRuntimeConfig implements Serializable {

    private List<String> syncSettingServices = new ArrayList<>();

    private List<String> diffWhiteList = new ArrayList<>();

    private List<String> groupModules = new ArrayList<>();

    private Map<String, PublishGroupConfig> groupList = new HashMap<>();

    private Map<String, PublishAppConfig> appList = new HashMap<>();

    private Map<String, EBDynamicTableBean> dynamicTable = new HashMap<>();

    public PublishkitRuntimeConfig() {

    }

    public List<String> getDiffWhiteList() {
        return diffWhiteList;
    }

    public void setDiffWhiteList(List<String> diffWhiteList) {
        this.diffWhiteList = diffWhiteList;
    }

    public void setGroupList(Map<String, PublishGroupConfig> groupList) {
        this.groupList = groupList;
    }

    public List<String> getGroupModules() {
        return this.groupModules;
    }

    public void setGroupModules(List<String> groupModules) {
        this.groupModules = groupModules;
    }


    public Map<String, PublishGroupConfig> getGroupList() {
        return this.groupList;
    }

    public Map<String, PublishAppConfig> getAppList() {
        return this.appList;
    }

    public void setAppList(Map<String, PublishAppConfig> appList) {
        this.appList = appList;
    }

    public Map<String, EBDynamicTableBean> getDynamicTable() {
        return this.dynamicTable;
    }

    public void setDynamicTable(Map<String, EBDynamicTableBean> dynamicTable) {
        this.dynamicTable = dynamicTable;
    }

    public PublishAppConfig getAppConfigById(String appId) {
        PublishAppConfig appConfig = null;
        if (!this.appList.isEmpty()) {
            // Matches on each value's appId, not the map key; appId must be non-null when appList
            // has entries, because equals is called on it. Returns null when nothing matches.
            Optional<PublishAppConfig> optional = this.appList.values().stream().filter(n -> appId.equals(n.getAppId())).findFirst();
            if (optional.isPresent()) {
                appConfig = optional.get();
            }
        }
        return appConfig;
    }

    public List<PublishAppConfig> getAppConfigsByTenantKey(String tenantKey) {
        // Filters a copy of the values; an empty appList returns an empty list, and a non-empty
        // one needs a non-null tenantKey.
        List<PublishAppConfig> publishAppConfigs = new ArrayList<>(this.appList.values());
        if (!publishAppConfigs.isEmpty()) {
            return publishAppConfigs.stream().filter(n -> tenantKey.equals(n.getTenantKey())).collect(Collectors.toList());
        }
        return publishAppConfigs;
    }

    public PublishGroupConfig getGroupConfigByAppId(String appId) {
        PublishGroupConfig groupConfig = null;
        // Null when either the app or its group module has no entry.
        PublishAppConfig appConfig = this.getAppConfigById(appId);
        if (appConfig != null) {
            groupConfig = this.getGroupConfigByGroupModule(appConfig.getGroupModule());
        }
        return groupConfig;
    }

    /**
     * Alias that delegates unchanged to getGroupConfigByGroupModule.
     */
    public PublishGroupConfig getGorupConfig(String groupModule) {
        return getGroupConfigByGroupModule(groupModule);
    }

    public PublishGroupConfig getGroupConfigByGroupModule(String groupModule) {
        PublishGroupConfig publishGroupConfig = null;
        // The lambda runs only when groupList has entries, so a null groupModule fails only then.
        Optional<PublishGroupConfig> optional = this.groupList.values().stream().filter(n -> groupModule.equals(n.getGroupModule())).findFirst();
        if (optional.isPresent()) {
            publishGroupConfig = optional.get();
        }
        return publishGroupConfig;
    }

    public EBDynamicTableBean matchUri(String uri) {
        EBDynamicTableBean dynamicTableBean = null;
        if (this.dynamicTable != null && !this.dynamicTable.isEmpty()) {
            AntPathMatcher matcher = new AntPathMatcher();
            Iterator<EBDynamicTableBean> iterator = this.dynamicTable.values().iterator();

            while (iterator.hasNext()) {
                EBDynamicTableBean bean = iterator.next();
                Optional<String> optional = Arrays.stream(bean.getUri().split(",")).filter(n -> {
                    return matcher.match(n, uri);
                }).findFirst();
                if (optional.isPresent()) {
                    dynamicTableBean = bean;
                    break;
                }
            }
        }

        return dynamicTableBean;
    }

    /**
     * 获取动态表的接口
     */
    public List<String> getSyncUriList() {
        // Flattens every pattern from every bean into one list, skipping beans whose uri is null
        // or empty; duplicates across beans are kept, and order follows the map's iteration.
        List<String> uris = new ArrayList<>();
        if (this.dynamicTable != null && !this.dynamicTable.isEmpty()) {
            for (EBDynamicTableBean bean : this.dynamicTable.values()) {
                if (StringUtils.isNotEmpty(bean.getUri())) {
                    uris.addAll(Arrays.asList(bean.getUri().split(",")));
                }
            }
        }
        return uris;
    }

    public List<String> getSyncSettingServices() {
        return syncSettingServices;
    }

    public void setSyncSettingServices(List<String> syncSettingServices) {
        this.syncSettingServices = syncSettingServices;
    }
}

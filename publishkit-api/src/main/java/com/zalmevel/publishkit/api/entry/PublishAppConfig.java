/*
 * Plain mutable bean linking an app id, kept as a String, to the group module it is deployed in
 * and to its tenant key; every field starts null until set.
 */
package com.zalmevel.publishkit.api.entry;

/**
 * An app and the group module it is deployed in.
 */
public class PublishAppConfig {

    private String appId;

    private String groupModule;

    private String tenantKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGroupModule() {
        return groupModule;
    }

    public void setGroupModule(String groupModule) {
        this.groupModule = groupModule;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }
}

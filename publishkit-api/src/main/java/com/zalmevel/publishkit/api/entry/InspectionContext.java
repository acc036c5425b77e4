/*
 * Holds one inspection of an app within a task: app id, task id, tenant key, group module, and
 * context data of a type the caller picks. It is Serializable, but serializing succeeds only when
 * the stored context data is itself serializable.
 */
package com.zalmevel.publishkit.api.entry;

import java.io.Serializable;

/**
 * An inspection of an app within a task, with the data it checked.
 */
public class InspectionContext<T> implements Serializable {

    private Long appId;

    private Long taskId;

    private String tenantKey;

    private String groupModule;

    /**
     * Typed by T, so a reader of the inspection gets the checked data back without a cast.
     */
    private T contextData;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public String getGroupModule() {
        return groupModule;
    }

    public void setGroupModule(String groupModule) {
        this.groupModule = groupModule;
    }

    public T getContextData() {
        return contextData;
    }

    public void setContextData(T contextData) {
        this.contextData = contextData;
    }
}

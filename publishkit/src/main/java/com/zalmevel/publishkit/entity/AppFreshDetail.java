/*
 * Serializable entries of AppFreshRecord.freshCheckDetailList, whose fields repeat the record's
 * app, tenant, task, service, message and address. In AppInfoAbstractServiceTest, a check hook
 * that returns a list holding one entry leads doCheckFreshAppId to end in checkNotPass.
 */
package com.zalmevel.publishkit.entity;

import java.io.Serializable;

/**
 * A step of a run: the run's app, tenant, task and service, what happened and where.
 */
public class AppFreshDetail implements Serializable {

    private Long appId;

    private String tenantKey;

    private Long exeTaskId;

    private String exeTaskName;

    private String exeService;

    /**
     * This is the entry's own message, apart from the record's exeMsg, which holds a failure's
     * exception message.
     */
    private String exeMsg;

    private String exeIp;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getTenantKey() {
        return tenantKey;
    }

    public void setTenantKey(String tenantKey) {
        this.tenantKey = tenantKey;
    }

    public Long getExeTaskId() {
        return exeTaskId;
    }

    public void setExeTaskId(Long exeTaskId) {
        this.exeTaskId = exeTaskId;
    }

    public String getExeTaskName() {
        return exeTaskName;
    }

    public void setExeTaskName(String exeTaskName) {
        this.exeTaskName = exeTaskName;
    }

    public String getExeService() {
        return exeService;
    }

    public void setExeService(String exeService) {
        this.exeService = exeService;
    }

    public String getExeMsg() {
        return exeMsg;
    }

    public void setExeMsg(String exeMsg) {
        this.exeMsg = exeMsg;
    }

    public String getExeIp() {
        return exeIp;
    }

    public void setExeIp(String exeIp) {
        this.exeIp = exeIp;
    }
}

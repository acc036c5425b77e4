/*
 * Input and result of an AppInfoService run. It is passed to the freshAppId or checkFreshAppId
 * hook, and the record that doFreshAppId or doCheckFreshAppId returns has exeStatus set, plus
 * exeMsg on failure. Findings of a check go into freshCheckDetailList as AppFreshDetail entries.
 */
package com.zalmevel.publishkit.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One run of an AppInfoService for an app: who ran it, where, and how it ended.
 */
public class AppFreshRecord implements Serializable {

    private Long appId;

    private String tenantKey;

    private List<String> exeFlags;

    private FreshRecordType recordType;

    /**
     * In AppInfoAbstractServiceTest, doFreshAppId ends in success and doCheckFreshAppId with a
     * finding ends in checkNotPass. Either ends in failed when its hook throws.
     */
    private ExeStatus exeStatus;

    private String exeTaskName;

    private String exeService;

    private String exeIp;

    /**
     * On failed, this holds the thrown exception's message, for example "table locked".
     */
    private String exeMsg;

    private Long exeTaskId;

    private String groupModule;

    /**
     * Filled by checkFreshAppId. In the tests, a list with one entry leads doCheckFreshAppId to
     * checkNotPass.
     */
    private List<AppFreshDetail> freshCheckDetailList;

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

    public List<String> getExeFlags() {
        return exeFlags;
    }

    public void setExeFlags(List<String> exeFlags) {
        this.exeFlags = exeFlags;
    }

    public FreshRecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(FreshRecordType recordType) {
        this.recordType = recordType;
    }

    public ExeStatus getExeStatus() {
        return exeStatus;
    }

    public void setExeStatus(ExeStatus exeStatus) {
        this.exeStatus = exeStatus;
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

    public String getExeIp() {
        return exeIp;
    }

    public void setExeIp(String exeIp) {
        this.exeIp = exeIp;
    }

    public String getExeMsg() {
        return exeMsg;
    }

    public void setExeMsg(String exeMsg) {
        this.exeMsg = exeMsg;
    }

    public Long getExeTaskId() {
        return exeTaskId;
    }

    public void setExeTaskId(Long exeTaskId) {
        this.exeTaskId = exeTaskId;
    }

    public String getGroupModule() {
        return groupModule;
    }

    public void setGroupModule(String groupModule) {
        this.groupModule = groupModule;
    }

    public List<AppFreshDetail> getFreshCheckDetailList() {
        return freshCheckDetailList;
    }

    public void setFreshCheckDetailList(List<AppFreshDetail> freshCheckDetailList) {
        this.freshCheckDetailList = freshCheckDetailList;
    }
}

package com.zalmevel.publishkit.entity;

import com.zalmevel.publishkit.api.entry.PublishKitUrlConfig;

import java.util.List;

/**
 * A URL to put an appId into, with the business ids that allow it, optional rules of its own, and
 * the message that tells what was done.
 */
public class AppendAppIdUrlEntity {

    private String url;

    private String appId;

    private List<String> businessIds;

    private List<PublishKitUrlConfig> publishKitUrlConfig;

    private String msg;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getBusinessIds() {
        return businessIds;
    }

    public void setBusinessIds(List<String> businessIds) {
        this.businessIds = businessIds;
    }

    public List<PublishKitUrlConfig> getPublishKitUrlConfig() {
        return publishKitUrlConfig;
    }

    public void setPublishKitUrlConfig(List<PublishKitUrlConfig> publishKitUrlConfig) {
        this.publishKitUrlConfig = publishKitUrlConfig;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

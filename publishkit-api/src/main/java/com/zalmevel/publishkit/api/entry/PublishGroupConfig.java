package com.zalmevel.publishkit.api.entry;

/**
 * A group module and the service name its apps are served under.
 */
public class PublishGroupConfig {

    private String groupModule;

    private String realServiceName;

    public String getGroupModule() {
        return groupModule;
    }

    public void setGroupModule(String groupModule) {
        this.groupModule = groupModule;
    }

    public String getRealServiceName() {
        return realServiceName;
    }

    public void setRealServiceName(String realServiceName) {
        this.realServiceName = realServiceName;
    }
}

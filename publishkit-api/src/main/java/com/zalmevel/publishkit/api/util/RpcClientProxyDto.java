/*
 * Call settings that an RpcClientProxy reads on each call. RpcClientProxyTest shows that values
 * changed after the proxy is made still reach later calls.
 */
package com.zalmevel.publishkit.api.util;

/**
 * What an RPC client proxy calls: the group, version and appId, and how parameters are sent.
 */
public class RpcClientProxyDto {

    private String group;

    private String version;

    /**
     * Sent as the publishkit-runtime-context-appId header. When left null, the header goes out
     * with an empty value.
     */
    private String appId;

    private String[] restParameterTypes;

    private ParamMode paramMode = ParamMode.simple;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String[] getRestParameterTypes() {
        return restParameterTypes;
    }

    public void setRestParameterTypes(String[] restParameterTypes) {
        this.restParameterTypes = restParameterTypes;
    }

    public ParamMode getParamMode() {
        return paramMode;
    }

    public void setParamMode(ParamMode paramMode) {
        this.paramMode = paramMode;
    }
}

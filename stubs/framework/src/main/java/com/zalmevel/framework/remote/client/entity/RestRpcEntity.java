package com.zalmevel.framework.remote.client.entity;

import org.springframework.http.HttpHeaders;

/**
 * Stand-in for the platform's RPC request description: the target group and service, the method
 * and the headers sent with the call.
 */
public class RestRpcEntity {

    private String group;

    private String version = "1.0";

    private String methodName;

    private String service;

    private HttpHeaders headers = new HttpHeaders();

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

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }
}

package com.zalmevel.framework.remote.client.entity;

/**
 * Stand-in for the platform's routing answer: the service a call is sent to instead.
 */
public class RouteInstance {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}

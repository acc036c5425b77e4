package com.zalmevel.framework.remote.entity;

/**
 * Stand-in for the platform's RPC call body, sent as JSON: service, method, parameter type names
 * and arguments.
 */
public class RestRpcParams {

    private String group;

    private String version;

    private String methodName;

    private String serviceName;

    private String[] restParameterTypes;

    private Object[] restArguments;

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

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String[] getRestParameterTypes() {
        return restParameterTypes;
    }

    public void setRestParameterTypes(String[] restParameterTypes) {
        this.restParameterTypes = restParameterTypes;
    }

    public Object[] getRestArguments() {
        return restArguments;
    }

    public void setRestArguments(Object[] restArguments) {
        this.restArguments = restArguments;
    }
}

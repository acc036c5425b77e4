package com.zalmevel.publishkit.api.entry;

import java.io.Serializable;

/**
 * A node of a publish group: the service name, its REST host:port and its Dubbo host:port.
 */
public class ServerNode implements Serializable {

    private String name;

    private String host;

    private String rpcHost;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRpcHost() {
        return rpcHost;
    }

    public void setRpcHost(String rpcHost) {
        this.rpcHost = rpcHost;
    }
}

/*
 * Interface with one operation that returns a list of Server entries.
 */
package com.zalmevel.publishkit.api.rpc;

import com.zalmevel.publishkit.api.entry.Server;

import java.util.List;

public interface ServerRpc {

    List<Server> getServers();
}

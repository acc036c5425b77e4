/*
 * Interface with one operation that takes a name string and returns a string.
 */
package com.zalmevel.publishkit.api.rpc;

public interface DemoRpc {

    String sayHello(String name);
}

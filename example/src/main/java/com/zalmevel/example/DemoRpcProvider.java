/*
 * Provides DemoRpc as a Spring bean whose sayHello returns "hello " plus the name; a null name
 * gives "hello null" through string concatenation.
 */
package com.zalmevel.example;

import com.zalmevel.publishkit.api.rpc.DemoRpc;

import org.springframework.stereotype.Service;

/**
 * This service's DemoRpc provider.
 */
@Service
public class DemoRpcProvider implements DemoRpc {

    @Override
    public String sayHello(String name) {
        return "hello " + name;
    }
}

/*
 * Echo helper: sayHello returns its argument unchanged, including null.
 */
package com.zalmevel.ebuilder.parameterassist.publishkit.api.rpc;

public class DemoRpc {

    public static String sayHello(String what) {
        return what;
    }
}

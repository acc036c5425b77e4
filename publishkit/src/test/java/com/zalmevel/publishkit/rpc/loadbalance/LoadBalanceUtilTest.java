/*
 * Checks how LoadBalanceUtil finds a call's group key through a parameter assist for the called
 * service and method.
 */
package com.zalmevel.publishkit.rpc.loadbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmevel.publishkit.api.rpc.DemoRpc;

import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.Test;

class LoadBalanceUtilTest {

    private static final Class<?>[] STRING = {String.class};

    @Test
    void parameterAssistGivesTheGroupOfTheFirstId() {
        // 524800 is 2^19 + 2^9, which gives group key 1; 1049088 is 2^20 + 2^9, which gives group
        // 1 as well.
        assertEquals("1", LoadBalanceUtil.getGroupKey(DemoRpc.class.getName(), "sayHello", STRING, new Object[]{"524800,1049088"}));
    }

    @Test
    void parameterAssistFailuresAreRpcExceptions() {
        // null from the assist, no assist method, no assist class
        for (Object[] call : new Object[][]{{DemoRpc.class.getName(), "sayHello"}, {DemoRpc.class.getName(), "other"}, {"com.zalmevel.Missing", "sayHello"}}) {
            RpcException e = assertThrows(RpcException.class,
                    () -> LoadBalanceUtil.getGroupKey((String) call[0], (String) call[1], STRING, new Object[]{null}));
            // Whether the assist returns null or there is no assist method or class, the failure
            // comes out as an RpcException with code 3.
            assertEquals(3, e.getCode());
        }
    }
}

/*
 * Checks how RpcClientProxy derives REST parameter type names and what it puts into each
 * RestRpcEntity it hands to the client.
 */
package com.zalmevel.publishkit.api.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.publishkit.annotation.ParamType;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class RpcClientProxyTest {

    interface Finder {
        String find(@ParamType("com.example.Query") Object query, @ParamType String name, int count);
    }

    @Test
    void parameterTypesFollowParamTypeUnlessTheDtoNamesThem() throws Exception {
        Method find = Finder.class.getMethod("find", Object.class, String.class, int.class);
        RpcClientProxyDto dto = new RpcClientProxyDto();
        assertArrayEquals(new String[]{"com.example.Query", "java.lang.String", "int"}, RpcClientProxy.getRestParameterTypes(find, dto));
        dto.setRestParameterTypes(new String[]{"a"});
        // Types set on the dto replace the derived ones as a whole, even when their count differs
        // from the method's.
        assertArrayEquals(new String[]{"a"}, RpcClientProxy.getRestParameterTypes(find, dto));
    }

    @Test
    void callsCarryTheDtosGroupVersionAndAppId() throws Exception {
        RestRpcClient client = mock(RestRpcClient.class);
        // The mocked client returns "found" for any call, so the proxy's return value comes
        // straight from invoke.
        when(client.invoke(any(), any(), any())).thenReturn("found");
        RpcClientProxyDto dto = new RpcClientProxyDto();
        dto.setGroup("svc_m1");
        Finder finder = RpcClientProxy.create(dto, Finder.class, client).getProxy();

        assertEquals("found", finder.find(null, "n", 1));
        // Version and appId are set only after the proxy exists, yet the second call carries them,
        // so the dto is read per call.
        dto.setVersion("2.0");
        dto.setAppId("1001");
        finder.find(null, "n", 1);

        ArgumentCaptor<RestRpcEntity> entities = ArgumentCaptor.forClass(RestRpcEntity.class);
        verify(client, times(2)).invoke(entities.capture(), eq(Finder.class.getMethod("find", Object.class, String.class, int.class)), any());
        List<RestRpcEntity> sent = entities.getAllValues();
        assertEquals("svc_m1", sent.get(0).getGroup());
        assertEquals(Finder.class.getName(), sent.get(0).getService());
        assertEquals("find", sent.get(0).getMethodName());
        // With no version on the dto, the default version of RestRpcEntity is sent.
        assertEquals(new RestRpcEntity().getVersion(), sent.get(0).getVersion());
        // A null appId goes out as an empty header value.
        assertEquals("", sent.get(0).getHeaders().getFirst("publishkit-runtime-context-appId"));
        assertEquals("2.0", sent.get(1).getVersion());
        assertEquals("1001", sent.get(1).getHeaders().getFirst("publishkit-runtime-context-appId"));
    }
}

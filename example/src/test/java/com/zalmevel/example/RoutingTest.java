/*
 * Tests how published server nodes, their group caches and the runtime config steer REST and Dubbo
 * calls of this service. publish stores a node for a group and clears that group's cache, so the
 * next lookup sees it; nodes and cache entries stay for the rest of the shared context. The
 * routing tests pass a group id as sayHello's argument and expect only the instance or invoker
 * whose host matches that group's node, or an RpcException with a code of 3 or 6. The last test
 * flips the private switched field on and restores it, since the config bean is shared.
 */
package com.zalmevel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson.JSON;
import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.publishkit.api.entry.Server;
import com.zalmevel.publishkit.api.exception.PublishKitRuntimeException;
import com.zalmevel.publishkit.api.rpc.DemoRpc;
import com.zalmevel.publishkit.api.rpc.ServerRpc;
import com.zalmevel.publishkit.api.util.PublishKitRuntimeUtil;
import com.zalmevel.publishkit.api.util.PublishKitUtil;
import com.zalmevel.publishkit.api.util.ServerNodeUtil;
import com.zalmevel.publishkit.rpc.loadbalance.LoadBalanceRouteRule;
import com.zalmevel.publishkit.server.PublishkitServerController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.RouterChain;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.test.util.ReflectionTestUtils;

class RoutingTest extends ExampleTestBase {

    private static final String SERVICE = "weaver-example-service";

    /**
     * Ids of group 1, 2 and 3.
     */
    private static final String GROUP_1_ID = "524800";
    private static final String GROUP_2_ID = "525312";
    private static final String GROUP_3_ID = "525824";

    @Autowired
    private ServerNodeUtil serverNodeUtil;

    @Autowired
    private PublishKitUtil publishKitUtil;

    @Autowired
    private PublishKitRuntimeUtil runtimeUtil;

    @Autowired
    private LoadBalanceRouteRule routeRule;

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private BaseCache baseCache;

    @Autowired
    private PublishkitServerController server;

    /**
     * Builds the node map publishServerNode takes: group key, service name, HTTP host and RPC
     * host.
     */
    private static Map<String, Object> node(String groupKey, String name, String host, String rpcHost) {
        Map<String, Object> node = new HashMap<>();
        node.put("groupKey", groupKey);
        node.put("name", name);
        node.put("host", host);
        node.put("rpcHost", rpcHost);
        return node;
    }

    /**
     * Clearing the group's cache after publishing makes the new node visible to the very next
     * lookup.
     */
    private void publish(String groupKey, String name, String host, String rpcHost) {
        serverNodeUtil.publishServerNode(node(groupKey, name, host, rpcHost));
        publishKitUtil.clearCache(groupKey);
    }

    @Test
    void publishedNodesAreListedForTheirGroupAndCached() {
        publish("9", "svc-a", "h:1", "h:2");
        // "SVC-A" finds the node published as "svc-a", so the name lookup ignores case.
        assertEquals("h:2", publishKitUtil.getNodesByGroupKey("9", "SVC-A").get(0).getRpcHost());
        // 528896 is an id of group 9
        assertEquals(1, publishKitUtil.getNodes("528896", "svc-a").size());
        // Published without clearing the cache, so getNodes("9") still returns the one cached node
        // until clearCache, then both.
        serverNodeUtil.publishServerNode(node("9", "svc-b", "h:3", "h:4"));
        assertEquals(1, publishKitUtil.getNodes("9").size());
        publishKitUtil.clearCache("9");
        assertEquals(2, publishKitUtil.getNodes("9").size());
    }

    @Test
    void realServiceNamesAndRouteTargets() {
        // App 1001 maps form to this service; the default app id leaves the module name as is, an
        // unknown app gives null, and a null module is refused.
        assertEquals(SERVICE, publishKitUtil.getRealServiceName("form", "1001"));
        assertEquals("form", publishKitUtil.getRealServiceName("form", runtimeUtil.getDefaultAppId()));
        assertNull(publishKitUtil.getRealServiceName("form", "999"));
        assertThrows(IllegalArgumentException.class, () -> publishKitUtil.getRealServiceName(null, "1001"));
        // Only app ids found in the runtime config count as route targets: 1001 does, 999 does
        // not.
        assertTrue(publishKitUtil.checkRuntimeAppTarget(1001L));
        assertFalse(publishKitUtil.checkRuntimeAppTarget(999L));
        assertTrue(publishKitUtil.shouldRoute(SERVICE));
        assertFalse(publishKitUtil.shouldRoute("weaver-other-service"));
    }

    /**
     * The JSON body of a REST RPC call to DemoRpc.sayHello with the id as its only argument, in
     * the form routeInstance reads.
     */
    private static byte[] demoCall(String id) {
        RestRpcParams params = new RestRpcParams();
        params.setServiceName(DemoRpc.class.getName());
        params.setMethodName("sayHello");
        params.setRestParameterTypes(new String[]{String.class.getName()});
        params.setRestArguments(new Object[]{id});
        return JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void restCallsGoToTheNodesOfTheArgumentsGroup() {
        publish("1", SERVICE, "localhost:8080", "localhost:20880");
        DemoRpc demo = runtimeUtil.buildRpcService(DemoRpc.class, SERVICE);
        // The proxy call carries the group 1 id, and the provider answers it.
        assertEquals("hello " + GROUP_1_ID, demo.sayHello(GROUP_1_ID));

        List<ServiceInstance> instances = discoveryClient.getInstances(SERVICE);
        // Discovery lists two instances of this service; only the one on port 8080, the host
        // published for group 1, is kept.
        assertEquals(2, instances.size());
        List<ServiceInstance> kept = routeRule.routeInstance(instances, null, demoCall(GROUP_1_ID));
        assertEquals(Collections.singletonList(8080), kept.stream().map(ServiceInstance::getPort).collect(Collectors.toList()));
    }

    @Test
    void restCallsOutsideTheGroupsNodesAreRefused() {
        publish("3", SERVICE, "localhost:8081", "localhost:20881");
        DemoRpc demo = runtimeUtil.buildRpcService(DemoRpc.class, SERVICE);
        // group 2 has no node of the service, group 3 no real service, "x" no group
        for (String id : Arrays.asList(GROUP_2_ID, GROUP_3_ID, "x")) {
            assertEquals(3, assertThrows(RpcException.class, () -> demo.sayHello(id)).getCode());
        }
        RpcException noInstance = assertThrows(RpcException.class,
                () -> routeRule.routeInstance(discoveryClient.getInstances(SERVICE), null, demoCall(GROUP_2_ID)));
        // Calling routeInstance directly for group 2 fails with code 6 rather than 3.
        assertEquals(6, noInstance.getCode());
    }

    @SuppressWarnings("unchecked")
    private static Invoker<DemoRpc> invoker(int port) {
        Invoker<DemoRpc> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf("dubbo://localhost:" + port + "/" + DemoRpc.class.getName() + "?remote.application=" + SERVICE));
        return invoker;
    }

    private static Invocation dubboCall(String id) throws Exception {
        return new RpcInvocation(DemoRpc.class.getMethod("sayHello", String.class), DemoRpc.class.getName(), "", new Object[]{id});
    }

    @Test
    void dubboRouterChainKeepsTheInvokersOfTheArgumentsGroup() throws Exception {
        publish("1", SERVICE, "localhost:8080", "localhost:20880");
        URL consumer = URL.valueOf("consumer://localhost/" + DemoRpc.class.getName());
        // The router chain Dubbo builds for this consumer URL; the invokers set next are the ones
        // it routes among.
        RouterChain<DemoRpc> chain = RouterChain.buildChain(consumer);
        Invoker<DemoRpc> inGroup = invoker(20880);
        chain.setInvokers(Arrays.asList(inGroup, invoker(20881)));

        Invocation call = dubboCall(GROUP_1_ID);
        // Only the port 20880 invoker, group 1's RPC host, is left, and the call gets attachment
        // ebBusinessId "1".
        assertEquals(Collections.singletonList(inGroup), chain.route(consumer, call));
        assertEquals("1", call.getAttachment("ebBusinessId"));

        // Counts reports before the loop so the final assertion sees exactly one new error report
        // per refused call.
        int reported = server.getErrors().size();
        for (String id : Arrays.asList(GROUP_2_ID, "x")) {
            Invocation refused = dubboCall(id);
            assertEquals(6, assertThrows(RpcException.class, () -> chain.route(consumer, refused)).getCode());
            // A refused call also carries its failure text in the rpcExMsg attachment.
            assertTrue(refused.getAttachment("rpcExMsg").startsWith("Failed to"));
        }
        assertEquals(reported + 2, server.getErrors().size());
    }

    @Test
    void runtimeGroupsAndServersOnlyWhenSwitchedOn() {
        // With the switch at its bound value both are empty.
        assertTrue(serverNodeUtil.getServerGroupMap().isEmpty());
        assertTrue(serverNodeUtil.getServers().isEmpty());
        // Set through reflection since it is a private field; the finally block resets it to "0"
        // for the other tests.
        ReflectionTestUtils.setField(publishkitConfig, "switched", "1");
        try {
            assertEquals(Collections.singletonMap("1001", "m1"), serverNodeUtil.getServerGroupMap());
            // Two Server entries put straight into the runtime group cache are what the ServerRpc
            // proxy's getServers returns.
            baseCache.put(ServerNodeUtil.MOULD_KEY, ServerNodeUtil.RUNTIME_GROUP_SERVER_CACHE, Arrays.asList(new Server(), new Server()));
            assertEquals(2, runtimeUtil.buildRpcService(ServerRpc.class, "publishkit").getServers().size());

            // A host path that does not exist makes the cache init fail with code 500.
            publishkitConfig.setPublishKitHost("http://localhost:" + port + "/missing");
            assertEquals(500, assertThrows(PublishKitRuntimeException.class, serverNodeUtil::initRuntimeServerGroupCache).getCode());
        } finally {
            ReflectionTestUtils.setField(publishkitConfig, "switched", "0");
        }
    }
}

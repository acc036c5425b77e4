/*
 * A Dubbo router that hands each route call, with its invokers, URL and invocation, to
 * LoadBalanceUtil.invokers and returns that list.
 */
package com.zalmevel.publishkit.router;

import com.zalmevel.publishkit.rpc.loadbalance.LoadBalanceUtil;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * Keeps the invokers of the call's publish group, as LoadBalanceUtil chooses them.
 */
public class PublishkitRouterSelector extends AbstractRouter {

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // No filtering happens here; which invokers remain is decided entirely in LoadBalanceUtil.
        return LoadBalanceUtil.invokers(invokers, url, invocation);
    }
}

/*
 * Narrows Dubbo invokers to those registered for a request's release group, and supplies the
 * group-key derivation shared with the REST-RPC route rule. invokers gathers the callee
 * applications from the invoker URLs and computes the group key by calling a method on a companion
 * "parameterassist" class with the call's arguments. It then keeps the invokers whose host:port
 * equals the rpcHost of a group node that belongs to one of those applications. Each failure is
 * reported to PublishKitUtil.error, stored as the "rpcExMsg" attachment if none is present, and
 * thrown as RpcException with NO_INVOKER_AVAILABLE_AFTER_FILTER.
 */
package com.zalmevel.publishkit.rpc.loadbalance;

import com.zalmevel.publishkit.api.config.PublishkitConfig;
import com.zalmevel.publishkit.api.entry.ErrorBean;
import com.zalmevel.publishkit.api.entry.ServerNode;
import com.zalmevel.publishkit.api.util.PublishKitUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.Node;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadBalanceUtil {

    private static final Logger logger = LoggerFactory.getLogger(LoadBalanceUtil.class);

    /**
     * Returns the invokers unchanged unless there are invokers, configured servers, and a service
     * name starting with "com.zalmevel"; otherwise only invokers in the request's group are
     * returned, or an RpcException is thrown.
     */
    public static <T> List<Invoker<T>> invokers(List<Invoker<T>> invokers, URL url, Invocation invocation) {

        // 未开启灰度发布 或 接口非 com.zalmevel 服务 或 被调用方为空
        if (CollectionUtils.isEmpty(invokers) || CollectionUtils.isEmpty(PublishkitConfig.servers) ||
                StringUtils.isEmpty(invocation.getServiceName()) || !invocation.getServiceName().startsWith("com.zalmevel")) {
            return invokers;
        }

        // 被调用方服务名称
        Set<String> applicationSet = getApplicationSet(invokers);
        // 被调用方无需灰度路由
        if (applicationSet == null || applicationSet.isEmpty()) {
            return invokers;
        }
        // 取第一个application
        String application = new ArrayList<>(applicationSet).get(0);

        // The application picked above is an arbitrary element when the set holds several. Like
        // this first invoker's URL, it only feeds error reports; filtering uses the whole set.
        Invoker<T> invoker = invokers.get(0);
        URL invokerUrl = invoker.getUrl();

        String groupKey = null;
        try {
            groupKey = getGroupKey(invocation);
        } catch (RpcException rpcException) {
            // 异常信息
            String message = "Failed to parse groupKey from invocation dubbo:" + invocation.getServiceName() + "#" + invocation.getMethodName();
            logger.error(message, rpcException);

            // groupKey is still null in this report, because the assignment never completed.
            PublishKitUtil.instance.error(new ErrorBean(application, "dubbo:" + invocation
                    .getServiceName() + "#" + invocation.getMethodName(), "no groupKey", groupKey, rpcException.getMessage()));

            // setAttachmentIfAbsent keeps any message already attached earlier on this invocation.
            invocation.setAttachmentIfAbsent("rpcExMsg", message);
            throw new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER, message);
        }

        // A null result, which comes from an empty group key, counts as empty here and is reported
        // the same way as a group with no matching provider.
        List<Invoker<T>> filters = routeByGroupKey(invokers, url, invocation, groupKey, applicationSet);
        if (CollectionUtils.isEmpty(filters)) {
            String message = "Failed to invoke remote method: " + invocation.getMethodName() + ", provider: " + invokerUrl + ", cause: not match e-builder app group {" + groupKey + "} invokes " + invokers.stream().map(d -> {
                URL invUrl = d.getUrl();
                return invUrl.getHost() + ":" + invUrl.getPort() + " applicationsets " + applicationSet.stream().collect(Collectors.joining(","));
            }).collect(Collectors.joining(","));

            PublishKitUtil.instance.error(new ErrorBean(application, "dubbo:" + invocation
                    .getServiceName() + "#" + invocation.getMethodName(), "no provider", groupKey, message));

            invocation.setAttachmentIfAbsent("rpcExMsg", message);
            RpcException rpcException = new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER, message);
            logger.error(message, rpcException);
            throw rpcException;
        }

        return filters;
    }

    private static <T> List<Invoker<T>> routeByGroupKey(List<Invoker<T>> invokers, URL url, Invocation invocation,
                                                        String groupKey, Set<String> applicationSet) {
        // The key is attached before filtering, even when it is null or empty, so it travels with
        // the invocation either way.
        invocation.setAttachment("ebBusinessId", groupKey);

        List<Invoker<T>> filters = null;
        if (groupKey != null && !groupKey.isEmpty()) {
            // Only nodes of the callee applications are kept. Their rpcHost, not host, is compared
            // with each invoker's host:port.
            List<ServerNode> nodes = PublishKitUtil.instance.getNodes(groupKey).stream().filter(n -> applicationSet.contains(n.getName())).collect(Collectors.toList());
            List<String> hosts = nodes.stream().map(node -> node.getRpcHost()).collect(Collectors.toList());
            filters = invokers.stream().filter(inv -> {
                URL invUrl = inv.getUrl();
                return hosts.contains(invUrl.getHost() + ":" + invUrl.getPort());
            }).collect(Collectors.toList());
        }
        return filters;
    }

    private static String getGroupKey(Invocation invocation) {
        String interfaceName = invocation.getServiceName();
        String methodName = invocation.getMethodName();
        Class<?>[] parameterTypes = invocation.getParameterTypes();
        Object[] arguments = invocation.getArguments();
        return getGroupKey(interfaceName, methodName, parameterTypes, arguments);
    }

    /**
     * Loads the assist class named from the interface, dropping the 12-character prefix as
     * findAssistMethod does. It calls the class's public method with these exact parameter types
     * and a null target, so the method must be static, then keeps the text before the first comma.
     * Example: a result of "123,456" gives parseGroupKey("123"). interfaceName must be non-null,
     * since the class name is built before the try.
     */
    public static String getGroupKey(String interfaceName, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
        // 参数类
        String assist = "com.zalmevel.ebuilder.parameterassist" + (interfaceName.length() < 12 ? interfaceName : interfaceName.substring(12));
        try {
            Class<?> assistClazz = Class.forName(assist);
            // 获取方法
            Method method = assistClazz.getMethod(methodName, parameterTypes);
            // 调用方法
            Object obj = method.invoke(null, arguments);
            if (obj == null) {
                RpcException rpcException = new RpcException(RpcException.BIZ_EXCEPTION,
                        "Get null from parameter assist : " + assist + "#" + methodName);
                logger.error("interface={} method={} has not ebBusinessId", interfaceName, methodName, rpcException);
                throw rpcException;
            }

            String ids = String.valueOf(obj);
            int index = ids.indexOf(",");
            // 灰度组标识 groupKey = 业务单据id 返回组标识
            return PublishKitUtil.parseGroupKey(index > -1 ? ids.substring(0, index) : ids);
        } catch (Exception e) {
            // Every failure, including the null-result RpcException above and any reflection
            // error, is rethrown here as one RpcException carrying the original message.
            logger.error("Parameter assist error assist={} methodName={} message={}", assist, methodName, e);
            throw new RpcException(RpcException.BIZ_EXCEPTION,
                    "Failed to invoke parameter assist : " + assist + "#" + methodName + ";" + e.getMessage());
        }
    }

    /**
     * Collects the lowercased "remote.application" values of the invokers, skipping null URLs and
     * null values and keeping only names PublishKitUtil says should be routed. It never returns
     * null: empty input gives an empty set.
     */
    public static <T> Set<String> getApplicationSet(List<Invoker<T>> invokers) {
        Set<String> applicationSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(invokers)) {
            applicationSet = invokers.stream()
                    .map(Node::getUrl)
                    .filter(Objects::nonNull)
                    .map(n -> n.getParameter("remote.application"))
                    .filter(Objects::nonNull)
                    .map(String::toLowerCase)
                    .filter(n -> PublishKitUtil.instance.shouldRoute(n))
                    .collect(Collectors.toSet());
        }
        return applicationSet;
    }

    /**
     * Returns the invoker's "remote.application" in lower case. A missing or empty value is
     * reported with group "0" and raised as RpcException.
     */
    private static String getRemoteApplicationLowerCase(URL invokerUrl, Invocation invocation) {
        String application = invokerUrl.getParameter("remote.application");
        if (StringUtils.isEmpty(application)) {
            String errorMsg = "Failed to get remote application, value is null";
            PublishKitUtil.instance.error(new ErrorBean(StringUtils.lowerCase(application), "dubbo:" + invocation
                    .getServiceName() + "#" + invocation.getMethodName(), "get microservice failed", "0", errorMsg));
            throw new RpcException(RpcException.BIZ_EXCEPTION, errorMsg);
        }
        application = application.toLowerCase();
        return application;
    }

}

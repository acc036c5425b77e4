/*
 * Routes REST-RPC calls to release groups. It derives a group key from a request's service,
 * method, parameter types and arguments, then narrows the candidate instances or service names to
 * those registered for that group. Both entry points rebuild a RestRpcParams and resolve parameter
 * classes through a companion "parameterassist" class found by reflection. They convert the raw
 * arguments to those classes and pass everything to LoadBalanceUtil.getGroupKey. Routing applies
 * only to services that PublishKitUtil says should be routed, and a failed match raises
 * RpcException instead of falling back to the unfiltered list.
 */
package com.zalmevel.publishkit.rpc.loadbalance;

import cn.hutool.core.codec.Base64;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.entity.RouteInstance;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;
import com.zalmevel.framework.remote.entity.RestRpcParams;
import com.zalmevel.publishkit.api.entry.ServerNode;
import com.zalmevel.publishkit.api.util.PublishKitUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @desc 智能负载均衡
 */
@Component
public class LoadBalanceRouteRule implements IRouteRule {

    private static final Logger logger = LoggerFactory.getLogger(LoadBalanceRouteRule.class);

    /**
     * Maps each primitive keyword name, plus "void", to its Class object; it is filled once in the
     * static block below.
     */
    private static Map<String, Class<?>> primitiveTypeMap = new HashMap<>();

    static {
        primitiveTypeMap.put("boolean", boolean.class);
        primitiveTypeMap.put("char", char.class);
        primitiveTypeMap.put("byte", byte.class);
        primitiveTypeMap.put("short", short.class);
        primitiveTypeMap.put("int", int.class);
        primitiveTypeMap.put("long", long.class);
        primitiveTypeMap.put("float", float.class);
        primitiveTypeMap.put("double", double.class);
        primitiveTypeMap.put("void", void.class);
    }

    /**
     * Keeps only the instances whose host + ":" + port appears among the group's nodes for the
     * callee service. The callee is read from the first instance, so all instances are treated as
     * one service id. An empty or null list is returned untouched.
     */
    @Override
    public List<ServiceInstance> routeInstance(List<ServiceInstance> instances, HttpRequest httpRequest, byte[] body) {
        if (CollectionUtils.isEmpty(instances)) {
            return instances;
        }
        // 服务提供方服务名
        String serviceName = instances.get(0).getServiceId().toLowerCase();
        // Services not marked for routing skip this block. fastjson writes a byte array as a
        // quoted Base64 string, so serializing the body, stripping the quotes and decoding gives
        // back the original body bytes, which are then parsed as RestRpcParams.
        if (PublishKitUtil.instance.shouldRoute(serviceName)) {
            // 请求体 Base64 解码为 RestRpc 参数
            RestRpcParams restRpcParams = JSON.parseObject(Base64.decode(JSON.toJSONString(body).replace("\"", "")), RestRpcParams.class);
            // groupKey
            String groupKey = getRestRpcGroupKey(restRpcParams);
            // 灰度分组节点
            List<ServerNode> nodes = PublishKitUtil.instance.getNodesByGroupKey(groupKey, serviceName);
            // ServerNode.getHost must already be in "host:port" form to match, because the
            // instance side is compared as host + ":" + port.
            List<String> hosts = nodes.stream().map(ServerNode::getHost).collect(Collectors.toList());
            instances = instances.stream().filter(n -> hosts.contains(n.getHost() + ":" + n.getPort())).collect(Collectors.toList());
            // An empty result is an error, not a fallback to every instance, so a group with no
            // live node makes the call fail.
            if (CollectionUtils.isEmpty(instances)) {
                String message = "RestRpc route -- instances filter is empty!";
                logger.error(message);
                throw new RpcException(RpcException.NO_INVOKER_AVAILABLE_AFTER_FILTER, message);
            }
        }
        return instances;
    }

    /**
     * Picks the service name to call from the candidates. Only the first candidate decides whether
     * routing applies; if it does not, or the list is empty, null is returned. Otherwise the first
     * candidate in list order whose name appears among all nodes of the request's group is mapped
     * to its real name through PublishKitUtil.
     */
    @Override
    public RouteInstance routeServiceName(List<String> serviceNameList, String path, HttpHeaders httpHeaders, Object request) {
        if (!CollectionUtils.isEmpty(serviceNameList) && PublishKitUtil.instance.shouldRoute(serviceNameList.get(0).toLowerCase())) {
            // The request object is round-tripped through JSON to obtain RestRpcParams, unlike
            // routeInstance, which decodes a Base64 body.
            RestRpcParams restRpcParams = JSON.parseObject(JSON.toJSONString(request), RestRpcParams.class);
            // groupKey
            String groupKey = getRestRpcGroupKey(restRpcParams);
            // 灰度分组服务名称
            Set<String> groupServiceNames = PublishKitUtil.instance.getNodes(groupKey).stream().map(ServerNode::getName).collect(Collectors.toSet());
            Optional<String> serviceNameOptional = serviceNameList.stream().filter(groupServiceNames::contains).findFirst();
            if (!serviceNameOptional.isPresent()) {
                throw new RpcException(RpcException.BIZ_EXCEPTION, "RestRpc route -- Candidate serviceNames not match group services : " + JSON.toJSONString(serviceNameList));
            }
            String targetServiceName = serviceNameOptional.get();
            String realServiceName = PublishKitUtil.instance.getRealServiceName(targetServiceName, groupKey);
            // A null or empty mapping is rejected, so an unresolved name is never returned as the
            // route.
            if (StringUtils.isEmpty(realServiceName)) {
                throw new RpcException(RpcException.BIZ_EXCEPTION, "RestRpc route -- Failed to get real service name : " + targetServiceName + ", in group : " + groupKey);
            }
            RouteInstance routeInstance = new RouteInstance();
            routeInstance.setServiceName(realServiceName);
            return routeInstance;
        }
        return null;
    }

    /**
     * Parameter types must be resolved before the arguments, because each raw argument is
     * converted into the class at the same position.
     */
    private String getRestRpcGroupKey(RestRpcParams restRpcParams) {
        // groupKey
        String interfaceName = restRpcParams.getServiceName();
        String methodName = restRpcParams.getMethodName();
        Class<?>[] parameterTypes = parseParameterTypes(restRpcParams);
        Object[] arguments = parseParameters(restRpcParams, parameterTypes);
        return LoadBalanceUtil.getGroupKey(interfaceName, methodName, parameterTypes, arguments);
    }

    /**
     * Types come from the matched assist method's own signature instead of loading each name, so
     * primitive and array names resolve to their real classes. Null type names give an empty array
     * with no lookup. A non-empty list with no matching method raises RpcException.
     */
    private Class<?>[] parseParameterTypes(RestRpcParams restRpcParams) {
        int parameterSize = Objects.isNull(restRpcParams.getRestParameterTypes()) ? 0 : restRpcParams.getRestParameterTypes().length;
        Class<?>[] parameterTypes = new Class[parameterSize];
        if (parameterSize > 0) {
            String[] typeNames = restRpcParams.getRestParameterTypes();
            Method method = findAssistMethod(restRpcParams.getServiceName(), restRpcParams.getMethodName(), typeNames);
            if (method == null) {
                throw new RpcException(RpcException.BIZ_EXCEPTION, "RestRpc route -- Failed to parse parameter types : " + String.join(",", typeNames));
            }
            Class<?>[] methodTypes = method.getParameterTypes();
            // The lengths agree because findAssistMethod only accepts methods with exactly
            // typeNames.length parameters.
            for (int i = 0; i < parameterSize; i++) {
                // 获取需要的参数类型
                parameterTypes[i] = methodTypes[i];
            }
        }
        return parameterTypes;
    }

    /**
     * Searches the public methods of the assist class for one with this name whose parameter class
     * names equal typeNames position by position, as given by Class.getName, for example "int" or
     * "java.lang.String". It returns the first match in getMethods order. It returns null when
     * either name is null, when the class cannot be loaded, or when nothing matches.
     */
    private static Method findAssistMethod(String interfaceName, String methodName, String[] typeNames) {
        if (interfaceName == null || methodName == null) {
            return null;
        }
        // The 12-character "com.zalmevel" prefix of the interface name is dropped; shorter names
        // are appended whole.
        String assist = "com.zalmevel.ebuilder.parameterassist" + (interfaceName.length() < 12 ? interfaceName : interfaceName.substring(12));
        Class<?> assistClazz;
        try {
            assistClazz = Class.forName(assist);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Method method : assistClazz.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != typeNames.length) {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < types.length; i++) {
                if (!types[i].getName().equals(typeNames[i])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return method;
            }
        }
        return null;
    }

    /**
     * Converts each raw argument to its target class by serializing it to JSON and parsing it
     * back, so a map-shaped argument becomes an instance of the assist method's parameter class.
     * restArguments must hold at least as many entries as restParameterTypes.
     */
    private Object[] parseParameters(RestRpcParams restRpcParams, Class<?>[] parameterTypes) {
        int parameterSize = Objects.isNull(restRpcParams.getRestParameterTypes()) ? 0 : restRpcParams.getRestParameterTypes().length;
        Object[] arguments = new Object[parameterSize];
        if (parameterSize > 0) {
            for (int i = 0; i < parameterSize; i++) {
                // 获取需要的参数类型
                Class<?> clazz = parameterTypes[i];
                // 获取参数对象
                Object originArg = restRpcParams.getRestArguments()[i];
                // 转换为对应类型的参数对象
                Object arg = JSON.parseObject(JSON.toJSONString(originArg), clazz);
                arguments[i] = arg;
            }
        }
        return arguments;
    }

    /**
     * Declares that this rule applies to the REST_RPC model.
     */
    @Override
    public RestModel getModel() {
        return RestModel.REST_RPC;
    }

}

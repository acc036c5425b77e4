package com.zalmevel.framework.remote.client.rest;

import com.alibaba.fastjson.JSON;
import com.zalmevel.framework.remote.client.entity.RestRpcEntity;
import com.zalmevel.framework.remote.client.entity.RouteInstance;
import com.zalmevel.framework.remote.client.enums.RestModel;
import com.zalmevel.framework.remote.client.ribbon.balancer.rule.IRouteRule;
import com.zalmevel.framework.remote.entity.RestRpcParams;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the platform's REST RPC client: the network call is replaced by a call in this JVM.
 * The call is routed as the platform's balancer does (every {@link IRouteRule} of model REST_RPC
 * may rename the target service, then narrows the discovery instances of it), and then runs on the
 * bean of this application that implements the service interface. Arguments and result cross as
 * JSON, as they do over the wire.
 */
@Component
public class RestRpcClient {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired(required = false)
    private List<IRouteRule> routeRules = Collections.emptyList();

    public Object invoke(RestRpcEntity entity, Method method, Object[] args) {
        RestRpcParams params = new RestRpcParams();
        params.setGroup(entity.getGroup());
        params.setVersion(entity.getVersion());
        params.setMethodName(method.getName());
        params.setServiceName(entity.getService());
        params.setRestParameterTypes(Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new));
        params.setRestArguments(args);
        return JSON.parseObject(doInvoke(JSON.toJSONString(params), entity.getHeaders()), method.getGenericReturnType());
    }

    public String doInvoke(String paramsJson, HttpHeaders headers) {
        RestRpcParams params = JSON.parseObject(paramsJson, RestRpcParams.class);
        route(params, headers, paramsJson.getBytes(StandardCharsets.UTF_8));
        Class<?> service = ClassUtils.resolveClassName(params.getServiceName(), getClass().getClassLoader());
        String[] typeNames = params.getRestParameterTypes() == null ? new String[0] : params.getRestParameterTypes();
        Method method = Arrays.stream(service.getMethods())
                .filter(m -> m.getName().equals(params.getMethodName())
                        && Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(), typeNames))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method " + params.getServiceName() + "#" + params.getMethodName()));
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = JSON.parseObject(JSON.toJSONString(params.getRestArguments()[i]), types[i]);
        }
        Object result = ReflectionUtils.invokeMethod(method, applicationContext.getBean(service), args);
        return JSON.toJSONString(result);
    }

    private void route(RestRpcParams params, HttpHeaders headers, byte[] body) {
        List<IRouteRule> rules = routeRules.stream().filter(rule -> rule.getModel() == RestModel.REST_RPC).collect(Collectors.toList());
        String serviceName = params.getGroup();
        String path = "/rpc/" + params.getServiceName() + "/" + params.getMethodName();
        for (IRouteRule rule : rules) {
            RouteInstance routeInstance = rule.routeServiceName(Collections.singletonList(serviceName), path, headers, params);
            if (routeInstance != null) {
                serviceName = routeInstance.getServiceName();
            }
        }
        URI uri = URI.create("http://" + serviceName + path);
        HttpRequest request = new HttpRequest() {
            @Override
            public String getMethodValue() {
                return HttpMethod.POST.name();
            }

            @Override
            public URI getURI() {
                return uri;
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
        // The rules narrow this list, but nothing then picks an instance from it: unlike a
        // balancer, which sends the call to one of the instances it keeps, this stub runs the
        // local bean whatever the rules return, even an empty list.
        List<ServiceInstance> instances = discoveryClient.getInstances(serviceName);
        for (IRouteRule rule : rules) {
            instances = rule.routeInstance(instances, request, body);
        }
    }
}

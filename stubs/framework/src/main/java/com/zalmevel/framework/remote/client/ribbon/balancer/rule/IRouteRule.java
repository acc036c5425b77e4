package com.zalmevel.framework.remote.client.ribbon.balancer.rule;

import com.zalmevel.framework.remote.client.entity.RouteInstance;
import com.zalmevel.framework.remote.client.enums.RestModel;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

/**
 * Stand-in for the platform balancer's route rule: {@link com.zalmevel.framework.remote.client.rest.RestRpcClient}
 * asks every rule bean of its model for the target service, then for the instances to keep.
 */
public interface IRouteRule {

    /**
     * Narrows the instances of the target service; the body is the JSON of the call.
     */
    List<ServiceInstance> routeInstance(List<ServiceInstance> instances, HttpRequest httpRequest, byte[] body);

    /**
     * Returns the service to call instead, or null to keep the first candidate.
     */
    RouteInstance routeServiceName(List<String> serviceNameList, String path, HttpHeaders httpHeaders, Object request);

    RestModel getModel();
}

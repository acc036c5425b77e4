/*
 * Resolves which service group an application belongs to and builds client proxies for interfaces
 * bound to that group. App ids are either passed in or looked up from a business reference through
 * PublishkitSdkAppService. They are checked by isValidAppId and mapped to a server module through
 * ServerNodeUtil. getRpcGroup then joins the base group and that module with an underscore, or
 * keeps the base group when there is no module. Proxies come from RpcClientProxy with the shared
 * RestRpcClient, and a failure while building one is reported to ServerNodeUtil as an ErrorBean
 * before being rethrown.
 */
package com.zalmevel.publishkit.api.util;

import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.framework.remote.client.rest.RestRpcClient;
import com.zalmevel.framework.util.JsonUtil;
import com.zalmevel.publishkit.PublishkitBaseConfigService;
import com.zalmevel.publishkit.api.entry.ErrorBean;
import com.zalmevel.publishkit.api.entry.RouteGroupEnum;
import com.zalmevel.publishkit.entity.PublishkitBaseConfig;
import com.zalmevel.publishkit.service.PublishkitSdkAppService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PublishKitRuntimeUtil {

    @Autowired
    private RestRpcClient restRpcClient;

    @Autowired
    private PublishkitSdkAppService publishkitSdkAppService;

    @Autowired
    private BaseCache baseCache;

    @Autowired
    private ServerNodeUtil serverNodeUtil;

    @Value("${spring.application.name}")
    private String serviceName;

    @Autowired
    private PublishkitBaseConfigService publishkitBaseConfigService;

    private final Map<String, Object> poolMap = new ConcurrentHashMap<>();
    public static String groupMould = "${weaver.publishkit.groupModule:''}";


    /**
     * 获取默认的应用
     *
     * @return
     */
    public String getDefaultAppId() {
        return "defaultAppId";
    }

    /**
     * 获取任意的应用
     *
     * @return
     */
    public String getAnyAppId() {
        return "anyAppId";
    }

    /**
     * 校验AppId
     *
     * @param appId
     * @return
     */
    public boolean isValidAppId(String appId) {
        // Accepts any string that commons-lang NumberUtils.isNumber treats as a number, such as
        // "1024", plus the two sentinel ids above. Null is rejected.
        return NumberUtils.isNumber(appId) || "defaultAppId".equals(appId) || "anyAppId".equals(appId);
    }

    /**
     * 根据应用和服务组
     *
     * @param tClass:
     * @param defaultRpcGroup:
     * @param version：
     * @param appId:
     * @return T
     */
    public <T> T buildRpcService(Class<T> tClass, String defaultRpcGroup, String version, String appId) {
        RpcClientProxyDto dto = new RpcClientProxyDto();
        dto.setGroup(defaultRpcGroup);
        dto.setVersion(version);
        dto.setAppId(appId);
        return buildRpcService(tClass, dto);
    }

    /**
     * 根据应用和服务组
     *
     * @param tClass:
     * @param dto：
     * @return T
     */
    public <T> T buildRpcService(Class<T> tClass, RpcClientProxyDto dto) {
        String appId = dto.getAppId();
        String defaultRpcGroup = dto.getGroup();
        boolean isValidAppId = isValidAppId(appId);
        // The check sits outside the try, so an invalid app id throws IllegalArgumentException
        // without sending an error report.
        if (!isValidAppId) {
            throw new IllegalArgumentException(String.format("%s is not valid appId", appId));
        }
        try {
            String realRpcGroup = getRpcGroupByAppId(defaultRpcGroup, appId);
            // Changes the caller's dto in place. Example: group "order" with an app whose module
            // is "m1" becomes "order_m1", and an app with no module keeps "order".
            dto.setGroup(realRpcGroup);
            T proxy = RpcClientProxy.create(dto, tClass, restRpcClient).getProxy();
            return proxy;
        } catch (Exception e) {
            // Reports the interface, base group and app id to ServerNodeUtil, then rethrows the
            // original exception unchanged.
            ErrorBean errorBean = new ErrorBean();
            errorBean.setAppName(serviceName);
            Map<String, Object> message = new HashMap<>();
            message.put("interface", tClass);
            message.put("defaultRpcGroup", defaultRpcGroup);
            message.put("appId", appId);
            errorBean.setMessage(JsonUtil.toJsonString(message));
            serverNodeUtil.error(errorBean);
            throw e;
        }
    }

    /**
     * 根据defaultRpcGroup 获取 defaultRpcGroup 和加上模块名称的defaultRpcGroup
     *
     * @param tClass:
     * @param defaultRpcGroup:
     * @param appId:
     * @return T
     */
    public <T> T buildRpcService(Class<T> tClass, String defaultRpcGroup, String appId) {
        // Same as the four-argument form, with no version.
        return buildRpcService(tClass, defaultRpcGroup, null, appId);
    }

    /**
     * 忽略默认模块，直接根据运行时获取
     *
     * @param tClass
     * @param appId
     * @param <T>
     * @return
     */
    public <T> T buildRpcServiceNoDefaultGroup(Class<T> tClass, String appId) {
        // With no base group, only the app's module shapes the result; module "m1" gives "_m1".
        return buildRpcService(tClass, "", null, appId);
    }

    /**
     * 查询 appId 并动态拼接 defaultRpcGroup
     *
     * @param tClass:
     * @param defaultRpcGroup:
     * @return T
     */
    public <T> T buildRpcService(Class<T> tClass, String defaultRpcGroup, String version, Long refId, String refType, String tenantKey) {
        // The looked-up id still passes through isValidAppId, so a reference that resolves to a
        // rejected id throws IllegalArgumentException.
        String appId = publishkitSdkAppService.getAppId(refId, refType, tenantKey);
        return this.buildRpcService(tClass, defaultRpcGroup, version, appId);
    }

    /**
     * 根据服务组生成接口代理
     *
     * @param tClass
     * @param realRpcGroup
     * @param <T>
     * @return
     */
    public <T> T buildRpcService(Class<T> tClass, String realRpcGroup) {
        // Uses the group exactly as given, with the default app id, and skips both validation and
        // the app-to-module lookup.
        try {
            RpcClientProxyDto dto = new RpcClientProxyDto();
            dto.setAppId("defaultAppId");
            dto.setGroup(realRpcGroup);
            T proxy = RpcClientProxy.create(dto, tClass, restRpcClient).getProxy();
            return proxy;
        } catch (Exception e) {
            ErrorBean errorBean = new ErrorBean();
            errorBean.setAppName(serviceName);
            Map<String, Object> message = new HashMap<>();
            message.put("interface", tClass);
            message.put("realRpcGroup", realRpcGroup);
            message.put("appId", "realRpcGroup not need appId");
            errorBean.setMessage(JsonUtil.toJsonString(message));
            serverNodeUtil.error(errorBean);
            throw e;
        }
    }

    /**
     * 获取全部统一的 Group
     *
     * @param defaultRpcGroup
     * @return
     */
    public List<String> getAllRpcGroup(String defaultRpcGroup) {
        // The base group comes first, then one combined group per known server group. Example:
        // base "order" with groups ["m1", "m2"] gives ["order", "order_m1", "order_m2"]. A null or
        // empty group adds "order" again.
        List<String> result = new ArrayList<>();
        result.add(defaultRpcGroup);
        List<String> allGroups = serverNodeUtil.getAllGroups();
        for (String group : allGroups) {
            String realGroup = getRpcGroup(defaultRpcGroup, group);
            result.add(realGroup);
        }
        return result;
    }

    /**
     * 获取对应应用的服务组名称
     *
     * @param defaultRpcGroup
     * @param appId
     * @return
     */
    public String getRpcGroupByAppId(String defaultRpcGroup, String appId) {
        // A null module means the app has no server group, so the base group is returned as is.
        String group = serverNodeUtil.getServerGroupByAppId(null, appId);
        if (null != group) {
            return getRpcGroup(defaultRpcGroup, group);
        }
        return defaultRpcGroup;
    }

    /**
     * 通过业务Id 获取对应应用的 defaultRpcGroup
     *
     * @param defaultRpcGroup
     * @param refId
     * @param refType
     * @param tenantKey
     * @return
     */
    public String getRpcGroupByRefId(String defaultRpcGroup, Long refId, String refType, String tenantKey) {
        String appId = publishkitSdkAppService.getAppId(refId, refType, tenantKey);
        return getRpcGroupByAppId(defaultRpcGroup, appId);
    }

    /**
     * 通过业务Id 获取对应应用的 服务组名
     *
     * @param refId
     * @param refType
     * @param tenantKey
     * @return java.lang.String
     */

    public String getRpcGroupModuleByRefId(Long refId, String refType, String tenantKey) {
        String appId = publishkitSdkAppService.getAppId(refId, refType, tenantKey);
        // Returns the module itself, not joined with a base group.
        return serverNodeUtil.getServerGroupByAppId("", appId);
    }

    /**
     * 获取对应应用的服务组名称, 批量获取
     *
     * @param defaultRpcGroup
     * @param appIds
     * @return
     */
    public Map<String, String> getRpcGroupByAppIds(String defaultRpcGroup, List<String> appIds) {
        Map<String, String> result = new HashMap<>();
        // Reads the app-to-group map once for the whole batch. Ids missing from it map to the base
        // group, and repeated ids collapse into one entry.
        Map<String, String> serverGroupMap = serverNodeUtil.getServerGroupMapV2();
        for (String appId : appIds) {
            String serverGroup = serverGroupMap.get(appId);
            String rpcGroup = getRpcGroup(defaultRpcGroup, serverGroup);
            result.put(appId, rpcGroup);
        }
        return result;
    }

    /**
     * 获取所有的路由组
     *
     * @return
     */
    public List<String> getAllRouteGroup(RouteGroupEnum routeGroup) {
        List<String> result = new ArrayList<>();
        if (routeGroup != null) {
            // The enum name, when given, comes before the server groups; nothing removes
            // duplicates.
            result.add(routeGroup.name());
        }
        List<String> allServerGroups = serverNodeUtil.getAllGroups();
        result.addAll(allServerGroups);
        return result;
    }

    /**
     * 获取appId 对应的 groupModule
     *
     * @param appId
     * @return java.lang.String
     */

    public String getRouteGroupByAppId(RouteGroupEnum routeGroup, String appId) {
        Map<String, String> routeGroupByAppIds = getRouteGroupByAppIds(routeGroup, Collections.singletonList(appId));
        return routeGroupByAppIds.get(appId);
    }

    /**
     * 批量获取appId 对应的 groupModule
     *
     * @param appIds
     * @return java.util.Map
     */

    public Map<String, String> getRouteGroupByAppIds(RouteGroupEnum routeGroup, List<String> appIds) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> serverGroupMap = serverNodeUtil.getServerGroupMapV2();
        for (String appId : appIds) {
            String serverGroup = serverGroupMap.get(appId);
            // Ids without a server group fall back to the enum name, so routeGroup may be null
            // only if every id has a group.
            if (null != serverGroup) {
                result.put(appId, serverGroup);
            } else {
                result.put(appId, routeGroup.name());
            }
        }
        return result;
    }

    /**
     * 返回是否开启独立部署
     *
     * @return boolean
     */
    public boolean isOpenIndependentDeploy() {
        PublishkitBaseConfig publishkitBaseConfig = publishkitBaseConfigService.getPublishkitBaseConfig();
        List<String> publishRuntimeAppIds = publishkitBaseConfig.getPublishRuntimeAppIds();
        // True when at least one app id is configured for independent deployment.
        return publishRuntimeAppIds.size() > 0;
    }

    public boolean isIndependentDeploy(String appId) {
        PublishkitBaseConfig publishkitBaseConfig = publishkitBaseConfigService.getPublishkitBaseConfig();
        List<String> publishRuntimeAppIds = publishkitBaseConfig.getPublishRuntimeAppIds();
        return publishRuntimeAppIds.contains(appId);
    }

    public String getRpcGroup(String defaultRpcGroup, String groupModule) {
        // Example: ("order", "m1") gives "order_m1", while ("order", null) or ("order", "") gives
        // "order".
        if (null == groupModule || "".equals(groupModule)) {
            return defaultRpcGroup;
        }
        return defaultRpcGroup + "_" + groupModule;
    }
}

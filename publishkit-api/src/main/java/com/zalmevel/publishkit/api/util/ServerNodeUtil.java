/*
 * Client side of the publishkit node service, spoken over HTTP through the RestTemplate qualified
 * as cacheRestTemplate: it fetches a group's node list, publishes a node, reports errors and
 * fetches the runtime group map. App-to-group data is read from PublishkitRuntimeConfig, while
 * cached group and server data is read from BaseCache under the module key publishkit. Those cache
 * reads are gated by isOpenIndependentDeploy, so with the switch off they give empty results.
 * PublishKitUtil reaches initNodes and error through its own wrappers.
 */
package com.zalmevel.publishkit.api.util;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.publishkit.api.config.PublishkitConfig;
import com.zalmevel.publishkit.api.config.PublishkitRuntimeConfig;
import com.zalmevel.publishkit.api.entry.ErrorBean;
import com.zalmevel.publishkit.api.entry.PublishAppConfig;
import com.zalmevel.publishkit.api.entry.Server;
import com.zalmevel.publishkit.api.entry.ServerNode;
import com.zalmevel.publishkit.api.exception.PublishKitRuntimeException;
import com.zalmevel.publishkit.api.rpc.ServerRpc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 服务节点工具类
 *
 */
@Component
public class ServerNodeUtil implements ServerRpc {

    @Autowired
    @Qualifier("cacheRestTemplate")
    private RestTemplate cacheRestTemplate;

    @Autowired
    private PublishkitConfig publishkitConfig;
    @Autowired
    private PublishkitRuntimeConfig publishkitRuntimeConfig;
    @Autowired
    private BaseCache baseCache;

    /**
     * Keys read from BaseCache under MOULD_KEY: the first holds the group map read by
     * getServerGroupMap, and the second the server list read by getServers.
     */
    public static final String RUNTIME_GROUP_CACHE = "RUNTIME_GROUP_CACHE";
    public static final String RUNTIME_GROUP_SERVER_CACHE = "RUNTIME_GROUP_SERVER_CACHE";
    public static final String MOULD_KEY = "publishkit";

    private static final Logger log = LoggerFactory.getLogger(ServerNodeUtil.class);

    protected List<ServerNode> initNodes(String groupKey) {
        // The group key is appended straight to the configured URL, with no separator or encoding.
        String nodesStr = cacheRestTemplate.getForObject(publishkitConfig.getLoadPublishNodeUrl() + groupKey, String.class);
        List<ServerNode> nodes = JSONArray.parseArray(nodesStr, ServerNode.class);
        // A null parse result becomes an immutable empty list, so callers, including the node
        // cache in PublishKitUtil, never get null.
        if (nodes == null) {
            nodes = Collections.emptyList();
        }
        return nodes;
    }

    public void publishServerNode(Map<String, Object> serverNode) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<String> request = new HttpEntity<>(JSONUtil.toJsonStr(serverNode), headers);
        // Unlike error, failures here propagate to the caller; the response body is ignored.
        cacheRestTemplate.postForEntity(publishkitConfig.getPublishNodeUrl(), request, String.class);
    }

    public Void error(ErrorBean error) {
        // Reporting is best effort: any failure, such as an unreachable logger URL, is swallowed,
        // and the method still returns null.
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
            HttpEntity<String> request = new HttpEntity<>(JSONUtil.toJsonStr(error), headers);
            cacheRestTemplate.postForEntity(publishkitConfig.getPublishLoggerUrl(), request, String.class);
        } catch (Exception ex) {

        }
        return null;
    }

    public Map<String, String> initRuntimeServerGroupCache() {
        try {
            // The map is only returned, never written to BaseCache, so each cache miss in
            // getServerGroupMap fetches again.
            Map groupMap = cacheRestTemplate.getForObject(publishkitConfig.getInitRuntimeGroupCacheUrl(), Map.class);
            return groupMap;
        } catch (Exception ex) {
            log.error("initRuntimeServerGroupCache", ex);
            // Any fetch failure is logged and rethrown as a runtime exception with code 500.
            throw new PublishKitRuntimeException(500, "独立部署初始化组信息失败,请检查publishkit服务", ex.getMessage());
        }
    }

    public Map<String, String> getServerGroupMap() {
        Map<String, String> serverGroupMap = new HashMap<String, String>();
        // With the switch off, the result is an empty mutable map. With it on, the cached value is
        // used, or fetched over HTTP on a miss, and then cast to a Map.
        if (this.isOpenIndependentDeploy()) {
            Object runtimeGroupInfo = baseCache.get(MOULD_KEY, RUNTIME_GROUP_CACHE);
            if (runtimeGroupInfo == null) {
                runtimeGroupInfo = this.initRuntimeServerGroupCache();
            }
            serverGroupMap = (Map) runtimeGroupInfo;
        }
        return serverGroupMap;
    }


    /**
     * 获取appId 以及 组别
     *
     * @return Map<String, String>
     */
    public Map<String, String> getServerGroupMapV2() {

        // The map is built fresh on each call from runtime config; if two entries share an app id,
        // the later one in iteration order wins.
        Collection<PublishAppConfig> appList = publishkitRuntimeConfig.getAppList().values();

        Map<String, String> map = new HashMap<>();

        for (PublishAppConfig appConfig : appList) {
            map.put(appConfig.getAppId(), appConfig.getGroupModule());
        }
        return map;
    }
    /**
     * 获取全部分组组信息
     *
     * @return AllGroups
     */
    public List<String> getAllGroups() {
        Map<String, String> serverGroupMap = getServerGroupMapV2();
        List<String> result = new ArrayList<>(serverGroupMap.values());
        // Duplicate modules are removed, and the order follows HashMap iteration, not config
        // order.
        result = result.stream().distinct().collect(Collectors.toList());
        return result;
    }

    public String getServerGroupByAppId(String defaultValue, String appId) {
        if (null != appId) {
            Map<String, String> serverGroupMap = getServerGroupMapV2();
            // anyAppId always ends at defaultValue: it is returned here when the map has entries,
            // and through the failed lookup when the map is empty. Example: appId "7" mapped to
            // "public" returns "public", while an unmapped or null appId returns defaultValue.
            if ("anyAppId".equals(appId) && serverGroupMap.size() > 0) {
                return defaultValue;
            }
            String serverGroup = serverGroupMap.get(appId);
            if (null != serverGroup) {
                return serverGroup;
            }
        }

        return defaultValue;
    }

    public boolean isOpenIndependentDeploy() {
        boolean openIndependentDeploy = publishkitConfig.getServers() != null && publishkitConfig.getServers().size() > 0;
        // Only an exact "1" turns the switch on; null or any other value gives false.
        boolean switched = "1".equals(publishkitConfig.getSwitched());
        return switched;
    }

    public List<Server> getServers() {
        if (this.isOpenIndependentDeploy()) {
            // With the switch on and a value in the cache, that value is returned after an
            // unchecked cast; otherwise a new empty list is returned.
            Object runtimeGroupServerInfo = baseCache.get(MOULD_KEY, RUNTIME_GROUP_SERVER_CACHE);
            if (runtimeGroupServerInfo != null) {
                return (List<Server>) runtimeGroupServerInfo;
            }
        }
        return new ArrayList<Server>();
    }


}

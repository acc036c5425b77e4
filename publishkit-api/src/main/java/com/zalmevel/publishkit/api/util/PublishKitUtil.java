/*
 * Routes work by group: a group key is pulled out of a numeric business id by bit extraction, used
 * to mint partitioned ids through CusPearFlowerId, and used to look up server node lists. On a
 * cache miss, node lists are fetched over HTTP through ServerNodeUtil and kept in memcache under a
 * per-group key until clearCache removes them. App ids are mapped to a group module and then to a
 * registered service name through PublishkitRuntimeConfig. The static id helpers need no bean,
 * while node, routing and service-name lookups need the Spring-managed instance, which init also
 * publishes in a static field.
 */
package com.zalmevel.publishkit.api.util;

import com.zalmevel.common.distribution.genid.IdGenerator;
import com.zalmevel.framework.utils.WeaverConfigUtils;
import com.zalmevel.publishkit.api.config.PublishkitConfig;
import com.zalmevel.publishkit.api.config.PublishkitMappingConfig;
import com.zalmevel.publishkit.api.config.PublishkitRuntimeConfig;
import com.zalmevel.publishkit.api.entry.ErrorBean;
import com.zalmevel.publishkit.api.entry.PublishAppConfig;
import com.zalmevel.publishkit.api.entry.PublishGroupConfig;
import com.zalmevel.publishkit.api.entry.ServerNode;
import com.zalmevel.publishkit.api.genid.CusPearFlowerId;
import com.zalmevel.teams.cache.memcached.TeamsMemcacheClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PublishKitUtil {

    @Autowired
    private TeamsMemcacheClient<List<ServerNode>> nodesCache;

    @Autowired
    private ServerNodeUtil serverNodeUtil;

    @Autowired
    private PublishkitConfig publishkitConfig;
    @Autowired
    private WeaverConfigUtils weaverConfigUtils;

    @Autowired
    private PublishkitRuntimeConfig publishkitRuntimeConfig;

    @Autowired
    private PublishkitMappingConfig publishkitMappingConfig;


    @Autowired
    private PublishKitRuntimeUtil publishKitRuntimeUtil;

    @Value("${spring.application.name}")
    private String applicationName;


    /**
     * Prefix built from the fully qualified class name; getNodes and clearCache both append the
     * raw group key, so both must receive the same string form of a key to reach the same entry.
     */
    private static final String cacheKey = PublishKitUtil.class.getName() + ":nodes-";

    /**
     * Set by init once Spring has built the bean; it stays null until then, so code reaching the
     * bean through this field must run after context start-up.
     */
    public static PublishKitUtil instance = null;

    /**
     * Upper bound for parseGroupKey: ids at or above it give group key 0, which makes each id
     * generator here fall back to IdGenerator.
     */
    private static final long maxId = 10000000000000000L;

    @PostConstruct
    private void init() {
        instance = this;
    }

    /**
     * 根据组ID获取服务节点列表
     *
     * @param groupKey
     * @return
     */
    public List<ServerNode> getNodes(String groupKey) {
        String key = cacheKey + groupKey;
        List<ServerNode> nodes = nodesCache.getAndTouch(key, -1);
        // A miss loads the list from the node service and stores it; initNodes returns an empty
        // list rather than null, so an empty result is cached too and stays until clearCache runs
        // or the cache drops it.
        if (nodes == null) {
            nodes = serverNodeUtil.initNodes(groupKey);
            nodesCache.add(key, nodes);
        }
        return nodes;
    }

    /**
     * 判断当前服务器id是否需要路由
     *
     * @param serverId
     * @return false 当前组 true 需要路由
     */
    public boolean shouldRoute(String serverId) {
        // True when the id is in either configured server list; an id in neither list means the
        // call stays in the current group.
        return publishkitConfig.getServers().contains(serverId) || publishkitConfig.getAllinoneServers().contains(serverId);
    }

    /**
     * 根据ebBusinessId分配分区Id
     *
     * @param ebBusinessId
     * @return
     */
    public static long genIdByEbBusinessId(String ebBusinessId) {
        // A non-numeric or out-of-range string, or an exception from CusPearFlowerId, is swallowed
        // by the empty catch; that case and a group key of 0 both fall through to the global
        // IdGenerator. Example: "526848" gives group key 5 and a partitioned id, while "abc" gives
        // a plain generated id.
        if (StringUtils.isNotEmpty(ebBusinessId)) {
            try {
                long groupKey = parseGroupKey(Long.parseLong(ebBusinessId));
                if (groupKey != 0L) {
                    return new CusPearFlowerId(groupKey).get();
                }
            } catch (Exception ex) {
            }
        }
        return IdGenerator.generate();
    }

    /**
     * 根据ebBusinessId分配分区区间Id
     *
     * @param ebBusinessId
     * @return
     */
    public static long[] genIdRangeByEbBusinessId(String ebBusinessId, int size) {
        // Same fallback rules as genIdByEbBusinessId, but returns a block of size ids from one
        // generator.
        if (StringUtils.isNotEmpty(ebBusinessId)) {
            try {
                long groupKey = parseGroupKey(Long.parseLong(ebBusinessId));
                if (groupKey != 0L) {
                    return new CusPearFlowerId(groupKey).getRangeId(size);
                }
            } catch (Exception ex) {
            }
        }
        return IdGenerator.generateRangeId(size);
    }

    /**
     * 根据groupKey分配分区Id
     *
     * @param groupKey
     * @return
     */
    public static long genIdByGroupKey(String groupKey) {
        if (StringUtils.isNotEmpty(groupKey)) {
            try {
                // Unlike the business-id variants, no bits are extracted here: "5" is used
                // directly as group key 5.
                long groupKeyLong = Long.parseLong(groupKey);
                return genIdByGroupKey(groupKeyLong);
            } catch (Exception ex) {
            }
        }
        return IdGenerator.generate();
    }

    /**
     * 根据groupKey分配分区Id
     *
     * @param groupKey
     * @return
     */
    public static long genIdByGroupKey(long groupKey) {
        // Zero means no group, so a global id is issued instead of a partitioned one.
        if (groupKey != 0L) {
            return new CusPearFlowerId(groupKey).get();
        }
        return IdGenerator.generate();
    }

    /**
     * 根据groupKey分配分区区间Id
     *
     * @param groupKey
     * @return
     */
    public static long[] genIdRangeByGroupKey(String groupKey, int size) {

        if (StringUtils.isNotEmpty(groupKey)) {
            try {
                // As in genIdByGroupKey(String), the string is already the group key.
                long groupKeyLong = Long.parseLong(groupKey);
                return genIdRangeByGroupKey(groupKeyLong, size);
            } catch (Exception ex) {
            }
        }
        return IdGenerator.generateRangeId(size);
    }

    /**
     * 根据groupKey分配分区区间Id
     *
     * @param groupKey
     * @return
     */
    public static long[] genIdRangeByGroupKey(long groupKey, int size) {
        // Group key 0 gives an unpartitioned range from IdGenerator.
        if (groupKey != 0L) {
            return new CusPearFlowerId(groupKey).getRangeId(size);
        }
        return IdGenerator.generateRangeId(size);
    }

    /**
     * 判断一个服务器是不是allinone部署
     *
     * @param serverId
     * @return
     */
    public boolean isAllinoneServer(String serverId) {
        return publishkitConfig.getAllinoneServers().contains(serverId);
    }

    public void clearCache(String groupKey) {
        // Dropping the entry makes the next getNodes for this key fetch over HTTP again; the key
        // must match the string that was passed to getNodes.
        String key = cacheKey + groupKey;
        nodesCache.delete(key);
    }

    public Void error(ErrorBean error) {
        // The delegate swallows send failures and returns null.
        return serverNodeUtil.error(error);
    }

    public List<ServerNode> getNodes(String groupKey, String name) {
        // The assert runs only with assertions enabled; without them, a null name matches only
        // nodes whose name is null, because equalsIgnoreCase treats two nulls as equal.
        assert name != null;
        // groupKey here is a numeric business id that is first reduced to its group key, so a
        // non-numeric value throws NumberFormatException; the name filter ignores case.
        List<ServerNode> nodes = getNodes(parseGroupKey(groupKey));
        return nodes.stream().filter(node -> StringUtils.equalsIgnoreCase(name, node.getName())).collect(Collectors.toList());
    }

    public List<ServerNode> getNodesByGroupKey(String groupKey, String name) {
        assert name != null;
        // The key is used as given, without parsing, so non-numeric keys work here.
        List<ServerNode> nodes = getNodes(groupKey);
        return nodes.stream().filter(node -> StringUtils.equalsIgnoreCase(name, node.getName())).collect(Collectors.toList());
    }


    /**
     * 根据业务逗号分隔的字符串找出分组
     *
     * @param ebBusinessId
     * @return
     */
    public static Set<String> getGroupList(String ebBusinessId) {
        if (StringUtils.isEmpty(ebBusinessId)) {
            return Collections.emptySet();
        }
        // A value without a comma yields an empty set, even when it is a single numeric id.
        if (ebBusinessId.indexOf(",") == -1) {
            return Collections.emptySet();
        }
        // Parts that are not all digits, including empty parts and negatives, are dropped, and
        // duplicate group keys collapse. Example: "12,abc,526848" gives {"0","5"}, since 12 is
        // below 524288. A digit string too long for a long still passes isNumeric and makes
        // parseLong throw.
        return Arrays.stream(ebBusinessId.split(",")).filter(d -> StringUtils.isNumeric(d)).map(d -> parseGroupKey(d)).collect(Collectors.toSet());
    }

    /**
     * 根据ID解析组ID
     *
     * @param id
     * @return
     */
    public static String parseGroupKey(String id) {
        // Throws NumberFormatException for null or non-numeric input, so callers that need a
        // fallback must catch it.
        return String.valueOf(parseGroupKey(Long.parseLong(id)));
    }

    private static long getWorkId(long id) {
        // Ids below 524288, negatives included, map to group 0.
        if (id < 524288L) {
            return 0L;
        } else {
            // Shifting right by 9, then left by 54 and right by 54, keeps bits 9 to 18 of the id,
            // a value from 0 to 1023. Example: 526848 >>> 9 = 1029, whose low 10 bits are 5.
            return (id >>> 9 << 54 >>> 54);
        }
    }

    /**
     * 根据ID解析组ID
     *
     * @param id
     * @return
     */
    public static long parseGroupKey(long id) {
        // Ids at or above maxId give 0 here; all smaller ids go to getWorkId.
        if (id < maxId) {
            return getWorkId(id);
        } else {
            return 0L;
        }
    }

    /**
     * 根据ID路由获取真实获取真实的注册的服务名称
     *
     * @param serviceName 类对应注册的服务名 比如服务端服务名是 iwork-pd ，内外网路由时，人为定死写成iwork-week，可以配置成iwork-pd
     * @param appId       业务模块 ，根据appId 获取路由分组配置（public local）等，再获取该分组对应的真实注册的服务名
     * @return 获取真实获取真实的注册的服务名称
     */
    public String getRealServiceName(String serviceName, String appId) {

        // Both arguments are required, and a null fails fast.
        if (serviceName == null || appId == null) {
            throw new IllegalArgumentException();
        }

        String realServiceName;

        // The default app keeps the caller's service name. Any other app is resolved through its
        // group and can come back null when no group config matches.
        if (publishKitRuntimeUtil.getDefaultAppId().equals(appId)) {
            realServiceName = serviceName;
        } else {
            realServiceName = getRealService(appId);
        }
        return realServiceName;
    }

    /**
     * 根据ID路由获取真实获取真实的注册的服务名称
     *
     * @param appId
     * @return 获取真实获取真实的注册的服务名称
     */
    public String getRealService(String appId) {
        String realServiceName = null;


        // Two-step lookup: the app id gives a group module through the app list, and that module
        // picks the first matching group config in the map's iteration order.
        String groupModule = getGroupModuleByAppId(appId);

        if (groupModule != null && publishkitRuntimeConfig.getGroupList() != null
                && !publishkitRuntimeConfig.getGroupList().isEmpty()) {
            Optional<PublishGroupConfig> optionalPublishGroupConfig = publishkitRuntimeConfig.getGroupList().values()
                    .stream().filter(n -> n.getGroupModule().equals(groupModule)).findFirst();

            if (optionalPublishGroupConfig.isPresent()) {
                realServiceName = optionalPublishGroupConfig.get().getRealServiceName();
            }
        }

        return realServiceName;
    }


    /**
     * 根据appId 获取组别
     *
     * @param appId 业务appId
     * @return String
     */
    public String getGroupModuleByAppId(String appId) {
        String groupModule = null;

        // With no app list configured there is no group, so callers get null.
        if (publishkitRuntimeConfig.getAppList() == null || publishkitRuntimeConfig.getAppList().isEmpty()) {
            return groupModule;
        }

        // The first app config whose app id equals this one exactly, with case counted, wins.
        Optional<PublishAppConfig> optional = publishkitRuntimeConfig.getAppList().values().stream().filter(n -> n.getAppId().equals(appId)).findFirst();

        if (optional.isPresent()) {
            groupModule = optional.get().getGroupModule();
        }
        return groupModule;
    }


    public Map<String, String> getRuntimeMapping() {
        return publishkitMappingConfig.getRuntimeMapping();
    }

    /**
     * 根据appId 检查应用中折分布式服务的服务名是否是当前应用
     *
     * @param appId long
     * @return 是否是当前的微服务
     */
    public boolean checkRuntimeAppTarget(Long appId) {
        boolean isTarget = false;

        // String.valueOf turns a null appId into "null", which is then looked up like any other
        // id.
        PublishGroupConfig publishGroupConfig = publishkitRuntimeConfig.getGroupConfigByAppId(String.valueOf(appId));

        if (publishGroupConfig != null) {
            String realServiceName = publishGroupConfig.getRealServiceName();
            // The group's registered service name is compared with this application's
            // spring.application.name, ignoring case; with no group config the result is false.
            isTarget = applicationName.equalsIgnoreCase(realServiceName);
        }
        return isTarget;
    }
}

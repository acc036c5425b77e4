package com.zalmevel.publishkit.server;

import com.alibaba.fastjson.JSON;
import com.zalmevel.common.cache.base.BaseCache;
import com.zalmevel.publishkit.api.entry.ErrorBean;
import com.zalmevel.publishkit.api.entry.ServerNode;
import com.zalmevel.publishkit.api.util.ServerNodeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the publishkit server's endpoints the SDK calls: the node registry of each group,
 * the error logger and the runtime group cache, all in memory.
 */
@RestController
@RequestMapping("/sapi/publishkit")
public class PublishkitServerController {

    private static final Logger logger = LoggerFactory.getLogger(PublishkitServerController.class);

    private final Map<String, Map<String, ServerNode>> nodes = new ConcurrentHashMap<>();

    private final List<ErrorBean> errors = new CopyOnWriteArrayList<>();

    @Autowired
    private PublishkitServerProperties properties;

    @Autowired
    private BaseCache baseCache;

    @GetMapping("/server/nodes")
    public String nodes(@RequestParam String groupKey) {
        return JSON.toJSONString(nodes.getOrDefault(groupKey, Collections.emptyMap()).values());
    }

    /**
     * Registers the node under its groupKey; a node of the same name and host is replaced.
     */
    @PostMapping("/server/nodes/update")
    public void update(@RequestBody Map<String, Object> node) {
        ServerNode serverNode = JSON.parseObject(JSON.toJSONString(node), ServerNode.class);
        nodes.computeIfAbsent(String.valueOf(node.get("groupKey")), key -> new ConcurrentHashMap<>())
                .put(serverNode.getName() + "@" + serverNode.getHost(), serverNode);
        logger.info("node registered: {}", JSON.toJSONString(node));
    }

    @PostMapping("/logger/put")
    public void put(@RequestBody ErrorBean error) {
        errors.add(error);
        logger.warn("error reported: {}", JSON.toJSONString(error));
    }

    /**
     * Puts the runtime group of each app in the shared cache and answers it.
     */
    @GetMapping("/server/initRuntimeGroupCache")
    public Map<String, String> initRuntimeGroupCache() {
        Map<String, String> groups = new HashMap<>(properties.getRuntimeGroups());
        baseCache.put(ServerNodeUtil.MOULD_KEY, ServerNodeUtil.RUNTIME_GROUP_CACHE, groups);
        return groups;
    }

    public List<ErrorBean> getErrors() {
        return errors;
    }
}

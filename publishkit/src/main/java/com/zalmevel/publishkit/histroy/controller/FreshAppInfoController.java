/*
 * Exposes GET endpoints that start an app refresh or check inside the current service instance,
 * plus one that reports on live threads. The refresh and check endpoints build an AppFreshRecord
 * from appId and tenantKey and hand it to FreshAppInfoService. That service runs the local
 * AppInfoService beans and reports progress itself, so each endpoint answers true without
 * reflecting the outcome. The thread endpoint reads a single JVM-wide stack trace snapshot.
 */
package com.zalmevel.publishkit.histroy.controller;

import com.zalmevel.common.authority.annotation.WeaPermission;
import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.framework.util.JsonUtil;
import com.zalmevel.publishkit.api.util.PublishKitUrlUtil;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.FreshRecordType;
import com.zalmevel.publishkit.histroy.service.FreshAppInfoService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.ibatis.annotations.Param;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The same handlers are reachable under three path prefixes; no handler reads the module or
 * submodule path variables.
 */
@RequestMapping({"/api/{module}/runtime/fresh", "/api/{module}/{submodule}/runtime/fresh", "/api/bs/{module}/{submodule}/runtime/fresh"})
@RestController
@WeaPermission(publicPermission = false)
public class FreshAppInfoController {
    @Autowired
    private FreshAppInfoService freshAppInfoService;

    @Autowired
    private PublishKitUrlUtil publishKitUrlUtil;


    @GetMapping("/freshAppIdInCurrentService")
    public WeaResult freshAppIdInCurrentService(@Param("appId") @NotNull Long appId
            , @Param("tenantKey") @NotNull String tenantKey
            , String serviceName) {
        AppFreshRecord dto = new AppFreshRecord();
        dto.setAppId(appId);
        dto.setTenantKey(tenantKey);
        // The flag travels with the record, which the all-beans path passes to the isNeedExeTask
        // RPC gate.
        dto.setExeFlags(Collections.singletonList("needExeTask"));
        // A non-empty serviceName runs only that bean, synchronously on the request thread;
        // otherwise every bean runs on the pool and this returns as soon as the tasks are queued.
        if (null != serviceName && !"".equals(serviceName)) {
            freshAppInfoService.freshAppId(dto, serviceName);
        } else {
            freshAppInfoService.freshAppId(dto);
        }
        return WeaResult.success(true);
    }


    @GetMapping("/checkFreshAppIdInCurrentService")
    public WeaResult checkFreshAppIdInCurrentService(@Param("appId") @NotNull Long appId
            , @Param("tenantKey") @NotNull String tenantKey) {
        AppFreshRecord dto = new AppFreshRecord();
        dto.setAppId(appId);
        dto.setTenantKey(tenantKey);
        // checkByController makes invoke persist each status through the direct
        // saveOrUpdateAppFreshRecord RPC, not the inspection-context path used for plain check
        // records.
        dto.setRecordType(FreshRecordType.checkByController);
        freshAppInfoService.checkFreshAppId(dto);
        return WeaResult.success(true);
    }

    // threadId is a comma-separated list such as "12,57"; each id matching a live thread yields
    // one message with its state and JSON form, and ids with no match are skipped.
    @GetMapping("/getThreadInfo")
    public WeaResult getThreadInfo(String threadId) {
        List<String> msgs = new ArrayList<>();
        Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
        List<String> ids = Arrays.stream(threadId.split(",")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            for (String id : ids) {
                for (Map.Entry<Thread, StackTraceElement[]> entry : allThreads.entrySet()) {
                    Thread thread = entry.getKey();
                    if (thread.getId() == Long.parseLong(id)) {
                        String msg = String.format("【Thread ID: %s ,Thread State: %s】 ： "
                                , thread.getId(), thread.getState());
                        msgs.add(msg + JsonUtil.toJsonString(thread));
                        // Thread ids are unique, so the search for this id stops at the first
                        // match.
                        break;
                    }
                }
            }
        }

        return WeaResult.success(msgs);
    }
}

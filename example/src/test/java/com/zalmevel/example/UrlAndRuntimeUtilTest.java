/*
 * Checks URL rewriting and the runtime util's group and proxy lookups against the config shared by
 * the example tests. appendAppIdToUrl either takes a url, an app id and allowed business ids, or
 * an entity carrying its own regex rules, a type and a delimiter, and records what it did in the
 * entity's message. The runtime checks rest on app 1001 in group module m1, runtime app 1002, an
 * unknown app 999, and business object 42 of type form in tenant t1 that maps to m1.
 */
package com.zalmevel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.publishkit.api.entry.PublishKitUrlConfig;
import com.zalmevel.publishkit.api.entry.RouteGroupEnum;
import com.zalmevel.publishkit.api.rpc.DemoRpc;
import com.zalmevel.publishkit.api.util.PublishKitRuntimeUtil;
import com.zalmevel.publishkit.api.util.PublishKitUrlUtil;
import com.zalmevel.publishkit.entity.AppendAppIdUrlEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UrlAndRuntimeUtilTest extends ExampleTestBase {

    @Autowired
    private PublishKitUrlUtil urlUtil;

    @Autowired
    private PublishKitRuntimeUtil runtimeUtil;

    @Test
    void appIdGoesIntoUrlsOfAllowedBusinessIds() {
        // App id 7 goes in front of business id 42 only because 42 is allowed; with 43 allowed the
        // url stays as it was.
        assertEquals("/api/ebuilder/app/7/42/page", urlUtil.appendAppIdToUrl("/api/ebuilder/app/42/page", "7", Collections.singletonList("42")));
        assertEquals("/api/ebuilder/app/42", urlUtil.appendAppIdToUrl("/api/ebuilder/app/42", "7", Collections.singletonList("43")));
        // a url holding a runtime appId is left alone
        assertEquals("/api/ebuilder/app/1002", urlUtil.appendAppIdToUrl("/api/ebuilder/app/1002", "7", Collections.singletonList("1002")));
        // The business id is read from the segment after /api/ebuilder/app/; a url outside that
        // path gives an empty string.
        assertEquals("42", urlUtil.getBusinessIdFormUrl("/api/ebuilder/app/42/page"));
        assertEquals("", urlUtil.getBusinessIdFormUrl("/api/other/42"));
    }

    @Test
    void entityFormAppliesItsOwnRulesAndTellsWhatItDid() {
        // preIdJudge puts app id and delimiter before the last captured number: "/a/42/b/9"
        // becomes "/a/42/b/7_9".
        AppendAppIdUrlEntity preId = entity("/a/42/b/9", rule("(/a/)(\\d+)(/b/)(\\d+)", "preIdJudge"));
        assertEquals("/a/42/b/7_9", urlUtil.appendAppIdToUrl(preId).getUrl());
        // The message sets out each decision: append needed, a rule matched, and the url was
        // replaced.
        assertEquals("isNeedAppend: true, isMatchRule: true, isReplace: true", preId.getMsg());

        AppendAppIdUrlEntity noId = entity("/x/page/42", rule("(/x/)(\\w+/)(\\d+)", "noIdJudge"));
        // noIdJudge puts app id and delimiter before the second group: "/x/page/42" becomes
        // "/x/7_page/42".
        assertEquals("/x/7_page/42", urlUtil.appendAppIdToUrl(noId).getUrl());

        AppendAppIdUrlEntity noMatch = entity("/y/42", rule("(/x/)(\\d+)", null));
        // When the rule does not match, the url is returned unchanged and the message reports no
        // match and no replacement.
        assertEquals("/y/42", urlUtil.appendAppIdToUrl(noMatch).getUrl());
        assertEquals("isNeedAppend: true, isMatchRule: false, isReplace: false", noMatch.getMsg());
    }

    /**
     * Every rule uses "_" as delimiter, which is what shows up in "7_9" and "7_page".
     */
    private static PublishKitUrlConfig rule(String regex, String type) {
        PublishKitUrlConfig config = new PublishKitUrlConfig();
        config.setRegex(regex);
        config.setType(type);
        config.setDelimiter("_");
        return config;
    }

    /**
     * Each entity uses app id 7 and allows only business id 42.
     */
    private static AppendAppIdUrlEntity entity(String url, PublishKitUrlConfig rule) {
        AppendAppIdUrlEntity entity = new AppendAppIdUrlEntity();
        entity.setUrl(url);
        entity.setAppId("7");
        entity.setBusinessIds(Collections.singletonList("42"));
        entity.setPublishKitUrlConfig(Collections.singletonList(rule));
        return entity;
    }

    @Test
    void rpcGroupsFollowTheAppsDeploymentGroup() {
        // App 1001 in module m1 gets group "svc_m1"; an unknown app and the any-app id keep the
        // plain "svc".
        assertEquals("svc_m1", runtimeUtil.getRpcGroupByAppId("svc", "1001"));
        assertEquals("svc", runtimeUtil.getRpcGroupByAppId("svc", "999"));
        assertEquals("svc", runtimeUtil.getRpcGroupByAppId("svc", runtimeUtil.getAnyAppId()));
        // Business object 42 of type form in tenant t1 resolves to module m1, so its group is
        // "svc_m1".
        assertEquals("svc_m1", runtimeUtil.getRpcGroupByRefId("svc", 42L, "form", "t1"));
        assertEquals("m1", runtimeUtil.getRpcGroupModuleByRefId(42L, "form", "t1"));
        // All groups are the plain one followed by one group per module.
        assertEquals(Arrays.asList("svc", "svc_m1"), runtimeUtil.getAllRpcGroup("svc"));
        Map<String, String> groups = new HashMap<>();
        groups.put("1001", "svc_m1");
        groups.put("999", "svc");
        // Each app id maps to its own group, falling back to the plain one for 999.
        assertEquals(groups, runtimeUtil.getRpcGroupByAppIds("svc", Arrays.asList("1001", "999")));
    }

    @Test
    void routeGroupsFallBackToTheGivenOne() {
        // The given route group's name comes first, then each module.
        assertEquals(Arrays.asList("PUBLIC", "m1"), runtimeUtil.getAllRouteGroup(RouteGroupEnum.PUBLIC));
        assertEquals("m1", runtimeUtil.getRouteGroupByAppId(RouteGroupEnum.LOCAL, "1001"));
        assertEquals("LOCAL", runtimeUtil.getRouteGroupByAppId(RouteGroupEnum.LOCAL, "999"));
    }

    @Test
    void independentDeployFollowsTheRuntimeAppIds() {
        // Independent deploy is on, and only apps in the runtime id list, here 1002, count as
        // independently deployed.
        assertTrue(runtimeUtil.isOpenIndependentDeploy());
        assertTrue(runtimeUtil.isIndependentDeploy("1002"));
        assertFalse(runtimeUtil.isIndependentDeploy("1001"));
    }

    @Test
    void proxiesByAppIdAndByRefIdReachTheProvider() {
        // Proxies built by app id, by business object, or without a default group all reach the
        // provider.
        assertEquals("hello ann", runtimeUtil.buildRpcService(DemoRpc.class, "weaver-demo", "1001").sayHello("ann"));
        assertEquals("hello bob", runtimeUtil.buildRpcService(DemoRpc.class, "weaver-demo", null, 42L, "form", "t1").sayHello("bob"));
        assertEquals("hello cy", runtimeUtil.buildRpcServiceNoDefaultGroup(DemoRpc.class, runtimeUtil.getDefaultAppId()).sayHello("cy"));
    }

    @Test
    void invalidAppIdsAreRefused() {
        // A non-numeric app id is refused.
        assertThrows(IllegalArgumentException.class, () -> runtimeUtil.buildRpcService(DemoRpc.class, "weaver-demo", "abc"));
        // no app is known for this business object
        assertThrows(IllegalArgumentException.class, () -> runtimeUtil.buildRpcService(DemoRpc.class, "weaver-demo", null, 1L, "form", "t1"));
    }
}

/*
 * Checks that config-center property files bind into the SDK's config beans and rebind on refresh,
 * and how those beans answer lookups. The tests share one Spring context and the copied folder
 * CONFIG_FOLDER, so the refresh test rewrites two files, posts to the refresh endpoint, then
 * restores the files and refreshes again before finishing. The other tests read the original
 * values: an app 1001 of tenant t1 in group module m1, runtime app 1002, and dynamic-table URI
 * patterns. The URL and mapping checks work on fresh instances so they leave the shared beans as
 * they were.
 */
package com.zalmevel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmevel.publishkit.PublishkitBaseConfigService;
import com.zalmevel.publishkit.api.config.PublishkitConfig;
import com.zalmevel.publishkit.api.config.PublishkitMappingConfig;
import com.zalmevel.publishkit.api.config.PublishkitRuntimeConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

class ConfigTest extends ExampleTestBase {

    @Autowired
    private PublishkitBaseConfigService baseConfigService;

    @Autowired
    private PublishkitRuntimeConfig runtimeConfig;

    @Test
    void configCenterFilesBindAndRefresh() throws Exception {
        Path runtimeFile = Paths.get(CONFIG_FOLDER, "weaver-publish-runtime-api.properties");
        Path apiFile = Paths.get(CONFIG_FOLDER, "weaver-publish-api.properties");
        // ISO-8859-1 maps every byte to one char and back, so writing this text in the finally
        // block restores the file byte for byte.
        String runtimeText = new String(Files.readAllBytes(runtimeFile), StandardCharsets.ISO_8859_1);
        String apiText = new String(Files.readAllBytes(apiFile), StandardCharsets.ISO_8859_1);
        // Baseline before any change: the runtime app ids hold only 1002, and app 1001 belongs to
        // tenant t1.
        assertEquals(Collections.singletonList("1002"), baseConfigService.getPublishkitBaseConfig().getPublishRuntimeAppIds());
        assertEquals("t1", runtimeConfig.getAppConfigById("1001").getTenantKey());
        try {
            // This replaces the whole runtime file with a single key, so only the restore in
            // finally brings back any other keys it held.
            Files.write(runtimeFile, "weaver.publish.runtime.appIds=1002,1003".getBytes(StandardCharsets.ISO_8859_1));
            // If the file held no "tenantKey=t1", replace would change nothing and the assertion
            // on t2 would fail.
            Files.write(apiFile, apiText.replace("tenantKey=t1", "tenantKey=t2").getBytes(StandardCharsets.ISO_8859_1));
            // The changed files are read only when the refresh endpoint rebinds; asserting before
            // this call would still see 1002 and t1.
            refresh();
            assertEquals(Arrays.asList("1002", "1003"), baseConfigService.getPublishkitBaseConfig().getPublishRuntimeAppIds());
            assertEquals("t2", runtimeConfig.getAppConfigById("1001").getTenantKey());
        } finally {
            // Restores and refreshes even after a failed assertion, because later tests in the
            // same context expect the original values.
            Files.write(runtimeFile, runtimeText.getBytes(StandardCharsets.ISO_8859_1));
            Files.write(apiFile, apiText.getBytes(StandardCharsets.ISO_8859_1));
            refresh();
        }
    }

    /**
     * Posts an empty JSON request to the actuator refresh endpoint and fails the test unless it
     * answers 200.
     */
    private void refresh() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertEquals(HttpStatus.OK, rest.postForEntity("/actuator/refresh", new HttpEntity<>(headers), String.class).getStatusCode());
    }

    @Test
    void publishkitConfigBuildsServerUrlsAndLists() {
        // Static fields as bound from the config files: one server name and group key 0.
        assertEquals(Collections.singletonList("weaver-example-service"), PublishkitConfig.servers);
        assertTrue(publishkitConfig.getAllinoneServers().isEmpty());
        assertEquals(0L, PublishkitConfig.publishKitGroupKey);

        // A fresh instance, so changing its host leaves the autowired bean, which points at this
        // server, untouched.
        PublishkitConfig config = new PublishkitConfig();
        config.setPublishKitHost("http://server/");
        // A host given with a trailing slash still gives one slash before "sapi", and the groupKey
        // parameter comes out empty here.
        assertEquals("http://server/sapi/publishkit/server/nodes?groupKey=", config.getLoadPublishNodeUrl());
        config.setPublishKitHost("http://server");
        assertEquals("http://server/sapi/publishkit/server/nodes/update", config.getPublishNodeUrl());
        config.setPublishKitHost("");
        assertEquals("http://weaver-publishkit-service/sapi/publishkit/logger/put", config.getPublishLoggerUrl());
        assertEquals("http://weaver-publishkit-service/sapi/publishkit/server/initRuntimeGroupCache", config.getInitRuntimeGroupCacheUrl());
    }

    @Test
    void runtimeConfigFindsGroupsAppsAndDynamicTables() {
        assertEquals("weaver-example-service", runtimeConfig.getGroupConfigByAppId("1001").getRealServiceName());
        // An app with no configured group gives null rather than an exception.
        assertNull(runtimeConfig.getGroupConfigByAppId("999"));
        assertEquals(1, runtimeConfig.getAppConfigsByTenantKey("t1").size());
        assertEquals("/api/ebuilder/form/**,/api/ebuilder/report/**", runtimeConfig.matchUri("/api/ebuilder/report/5").getUri());
        assertNull(runtimeConfig.matchUri("/api/other/5"));
        // getSyncUriList splits that comma list into its separate patterns, in file order.
        assertEquals(Arrays.asList("/api/ebuilder/form/**", "/api/ebuilder/report/**"), runtimeConfig.getSyncUriList());
    }

    @Test
    void mappingConfigReadsTheRealServiceOfAModule() {
        PublishkitMappingConfig mappingConfig = new PublishkitMappingConfig();
        // Each module maps to a JSON object string from module name to real service name.
        mappingConfig.setServers(Collections.singletonMap("m1", "{\"form\":\"weaver-form-service\"}"));
        assertEquals("weaver-form-service", mappingConfig.getRealService("m1", "form"));
        // A name missing from the module's JSON and a module missing from the map both give null.
        assertNull(mappingConfig.getRealService("m1", "report"));
        assertNull(mappingConfig.getRealService("m2", "form"));
    }
}

/*
 * Declares the weaver-publish-runtime-api.properties data ID in DEFAULT_GROUP as a config source,
 * marked for refresh.
 */
package com.zalmevel.custom.configcenter.publishkit;

import com.zalmevel.configcenter.custom.WeaverConfigCenter;

@WeaverConfigCenter(sources = {
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-publish-runtime-api.properties", group = "DEFAULT_GROUP", refresh = "true")
})
public class PublishRuntimeConfigCenter {
}

/*
 * Declares two configuration sources in DEFAULT_GROUP, both with refresh set: the publish API
 * properties and the publish runtime API properties.
 */
package com.zalmevel.custom.configcenter.publishkit;

import com.zalmevel.configcenter.custom.WeaverConfigCenter;

@WeaverConfigCenter(sources = {@WeaverConfigCenter.ConfigProperty(dataId = "weaver-publish-api.properties", group = "DEFAULT_GROUP", refresh = "true"),
        @WeaverConfigCenter.ConfigProperty(dataId = "weaver-publish-runtime-api.properties", group = "DEFAULT_GROUP", refresh = "true")})
public class PublishConfigCenter {
}

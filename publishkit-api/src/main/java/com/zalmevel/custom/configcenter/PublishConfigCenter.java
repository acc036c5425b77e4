/*
 * Marks a configuration source: the weaver-publish-api.properties data id in DEFAULT_GROUP, with
 * refresh set.
 */
package com.zalmevel.custom.configcenter;

import com.zalmevel.configcenter.custom.WeaverConfigCenter;

@WeaverConfigCenter(sources = @WeaverConfigCenter.ConfigProperty(dataId = "weaver-publish-api.properties", group = "DEFAULT_GROUP", refresh = "true"))
public class PublishConfigCenter {
}

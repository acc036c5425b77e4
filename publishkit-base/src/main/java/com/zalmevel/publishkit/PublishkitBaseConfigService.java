/*
 * Builds a PublishkitBaseConfig from the comma-separated weaver.publish.runtime.appIds property,
 * which defaults to empty; refresh scope lets a new bean instance pick up changed values.
 */
package com.zalmevel.publishkit;

import com.zalmevel.publishkit.entity.PublishkitBaseConfig;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
public class PublishkitBaseConfigService {
    @Value("${weaver.publish.runtime.appIds:}")
    protected String appIds;

    public PublishkitBaseConfig getPublishkitBaseConfig(){
        PublishkitBaseConfig publishkitBaseConfig = new PublishkitBaseConfig();
        // Empty pieces are filtered out, so "a,,b" gives [a, b] and the empty default gives an
        // empty list; entries are not trimmed, so "a, b" keeps " b".
        List<String> appIdList = Arrays.stream(appIds.split(",")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        publishkitBaseConfig.setPublishRuntimeAppIds(appIdList);
        return publishkitBaseConfig;
    }

}

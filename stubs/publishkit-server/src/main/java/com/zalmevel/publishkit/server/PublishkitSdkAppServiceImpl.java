package com.zalmevel.publishkit.server;

import com.zalmevel.publishkit.service.PublishkitSdkAppService;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the publishkit server's app lookup: the appId of a business object comes from the
 * server's settings (publishkit.server.ref-apps), or null when it has none.
 */
@Service
public class PublishkitSdkAppServiceImpl implements PublishkitSdkAppService {

    @Autowired
    private PublishkitServerProperties properties;

    @Override
    public String getAppId(Long refId, String refType, String tenantKey) {
        return properties.getRefApps().getOrDefault(refType, Collections.emptyMap()).get(String.valueOf(refId));
    }
}

/*
 * Registers a Spring bean named demoAppInfoService whose refresh step only logs the record's app
 * and tenant, then hands the same record back.
 */
package com.zalmevel.example;

import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.histroy.service.AppInfoAbstractService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This service's part of refreshing an app's info.
 */
@Service("demoAppInfoService")
public class DemoAppInfoService extends AppInfoAbstractService {

    private static final Logger logger = LoggerFactory.getLogger(DemoAppInfoService.class);

    @Override
    public AppFreshRecord freshAppId(AppFreshRecord dto) {
        logger.info("refreshing app {} of tenant {}", dto.getAppId(), dto.getTenantKey());
        // The incoming instance itself is returned, so the caller sees whatever it already set on
        // the record.
        return dto;
    }
}

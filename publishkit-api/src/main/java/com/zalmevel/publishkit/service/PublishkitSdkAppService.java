package com.zalmevel.publishkit.service;

/**
 * Answered by the publishkit server: the app a business object belongs to.
 */
public interface PublishkitSdkAppService {

    String getAppId(Long refId, String refType, String tenantKey);
}

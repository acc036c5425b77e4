/*
 * Contract for refresh beans; callers ask isExeDoFreshAppId first and run doFreshAppId or
 * doCheckFreshAppId only when it returns true.
 */
package com.zalmevel.publishkit.histroy.service;

import com.zalmevel.publishkit.entity.AppFreshRecord;

public interface AppInfoService {

    AppFreshRecord doFreshAppId(AppFreshRecord dto);
    AppFreshRecord freshAppId(AppFreshRecord dto);

    boolean isExeDoFreshAppId(AppFreshRecord dto);

    /**
     * 检测
     */
    AppFreshRecord doCheckFreshAppId(AppFreshRecord dto);
}

/*
 * Base for refresh beans that turns the subclass hooks into a status-stamped record. doFreshAppId
 * and doCheckFreshAppId catch any Exception from their hook, set exeStatus to success or to failed
 * with the exception message, and log the record as JSON before and after. By default,
 * checkFreshAppId does nothing and isExeDoFreshAppId always allows the run.
 */
package com.zalmevel.publishkit.histroy.service;

import com.zalmevel.framework.util.JsonUtil;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.ExeStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppInfoAbstractService implements AppInfoService {
    private static final Logger logger = LoggerFactory.getLogger(AppInfoAbstractService.class);

    public AppFreshRecord doFreshAppId(AppFreshRecord dto) {
        try {
            logger.error("doFreshAppId start:" + JsonUtil.toJsonString(dto), true);
            this.freshAppId(dto);
            dto.setExeStatus(ExeStatus.success);
        } catch (Exception e) {
            dto.setExeStatus(ExeStatus.failed);
            dto.setExeMsg(e.getMessage());
            logger.error("freshAppId failed: ", e);
        }
        logger.error("doFreshAppId end:" + JsonUtil.toJsonString(dto), true);
        return dto;
    }

    public AppFreshRecord doCheckFreshAppId(AppFreshRecord dto) {
        try {
            logger.error("doCheckFreshAppId start:" + JsonUtil.toJsonString(dto), true);
            this.checkFreshAppId(dto);
            dto.setExeStatus(ExeStatus.success);
            // A check that leaves any detail entries, e.g. two, turns success into checkNotPass; a
            // null or empty list keeps success.
            if (null != dto.getFreshCheckDetailList() && dto.getFreshCheckDetailList().size() > 0) {
                dto.setExeStatus(ExeStatus.checkNotPass);
            }
        } catch (Exception e) {
            dto.setExeStatus(ExeStatus.failed);
            dto.setExeMsg(e.getMessage());
            logger.error("freshAppId failed: ", e);
        }
        logger.error("doCheckFreshAppId end:" + JsonUtil.toJsonString(dto), true);
        return dto;
    }

    public abstract AppFreshRecord freshAppId(AppFreshRecord dto);

    /**
     * The default check hook returns the record unchanged, so doCheckFreshAppId reports success
     * unless the record already carried details.
     */
    public AppFreshRecord checkFreshAppId(AppFreshRecord dto) {
        return dto;
    }

    public boolean isExeDoFreshAppId(AppFreshRecord dto) {
        return true;
    }
}

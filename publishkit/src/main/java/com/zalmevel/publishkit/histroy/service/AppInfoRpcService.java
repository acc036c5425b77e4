/*
 * Remote publishkit contract that FreshAppInfoService calls through an RPC proxy to gate refresh
 * runs and to persist records, details, rates and import checks.
 */
package com.zalmevel.publishkit.histroy.service;

import com.zalmevel.publishkit.api.entry.InspectionContext;
import com.zalmevel.publishkit.entity.AppFreshDetail;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.AppFreshRecordRateDto;
import com.zalmevel.publishkit.entity.ImportCheck;
import com.zalmevel.publishkit.histroy.service.dto.InitFreshDataTaskInfo;
import com.zalmevel.teams.domain.user.SimpleEmployee;

public interface AppInfoRpcService {

    /**
     * The caller treats any exception here as true, so the refresh still runs.
     */
    boolean isNeedExeTask(AppFreshRecord dto);

    void saveDetail(AppFreshDetail detail);


    void saveRecord(AppFreshRecord dto);

    boolean saveRefAppId(InspectionContext<AppFreshRecord> context);

    boolean saveOrUpdateAppFreshRecord(AppFreshRecord dto);

    boolean updateRates(AppFreshRecord dto);


    /**
     * Used for non-check records; if it throws, the caller resends the record through the invoke
     * queue.
     */
    void saveRecordAndGoNext(AppFreshRecord dto);

    InitFreshDataTaskInfo initFreshDataTask(SimpleEmployee simpleEmployee, Long appId);

    InitFreshDataTaskInfo initFreshDataTask(SimpleEmployee simpleEmployee, Long appId, Long oldTaskId);

    boolean checkFreshTaskIsRunning(SimpleEmployee simpleEmployee, Long exeTaskId);

    AppFreshRecordRateDto getFreshTaskRates(SimpleEmployee simpleEmployee, Long exeTaskId);

    void saveImportCheck(ImportCheck importCheck);
}

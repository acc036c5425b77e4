package com.zalmevel.publishkit.server;

import com.alibaba.fastjson.JSON;
import com.zalmevel.publishkit.api.entry.InspectionContext;
import com.zalmevel.publishkit.entity.AppFreshDetail;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.AppFreshRecordRateDto;
import com.zalmevel.publishkit.entity.ImportCheck;
import com.zalmevel.publishkit.histroy.service.AppInfoRpcService;
import com.zalmevel.publishkit.histroy.service.dto.InitFreshDataTaskInfo;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the publishkit server's refresh-task service: it keeps and logs the records,
 * details and import checks it is given, and runs a task when the record asks for it with the
 * needExeTask flag. Task set-up and progress are not served.
 */
@Service
public class AppInfoRpcServiceImpl implements AppInfoRpcService {

    private static final Logger logger = LoggerFactory.getLogger(AppInfoRpcServiceImpl.class);

    private final List<AppFreshRecord> records = new CopyOnWriteArrayList<>();

    private final List<AppFreshDetail> details = new CopyOnWriteArrayList<>();

    private final List<ImportCheck> importChecks = new CopyOnWriteArrayList<>();

    @Override
    public boolean isNeedExeTask(AppFreshRecord dto) {
        return dto.getExeFlags() != null && dto.getExeFlags().contains("needExeTask");
    }

    @Override
    public void saveDetail(AppFreshDetail detail) {
        keep(details, detail);
    }

    @Override
    public void saveRecord(AppFreshRecord dto) {
        keep(records, dto);
    }

    @Override
    public boolean saveRefAppId(InspectionContext<AppFreshRecord> context) {
        keep(records, context.getContextData());
        return true;
    }

    @Override
    public boolean saveOrUpdateAppFreshRecord(AppFreshRecord dto) {
        keep(records, dto);
        return true;
    }

    @Override
    public boolean updateRates(AppFreshRecord dto) {
        keep(records, dto);
        return true;
    }

    @Override
    public void saveRecordAndGoNext(AppFreshRecord dto) {
        keep(records, dto);
    }

    @Override
    public InitFreshDataTaskInfo initFreshDataTask(SimpleEmployee simpleEmployee, Long appId) {
        throw new UnsupportedOperationException("initFreshDataTask is not served by the stand-in");
    }

    @Override
    public InitFreshDataTaskInfo initFreshDataTask(SimpleEmployee simpleEmployee, Long appId, Long oldTaskId) {
        throw new UnsupportedOperationException("initFreshDataTask is not served by the stand-in");
    }

    @Override
    public boolean checkFreshTaskIsRunning(SimpleEmployee simpleEmployee, Long exeTaskId) {
        throw new UnsupportedOperationException("checkFreshTaskIsRunning is not served by the stand-in");
    }

    @Override
    public AppFreshRecordRateDto getFreshTaskRates(SimpleEmployee simpleEmployee, Long exeTaskId) {
        throw new UnsupportedOperationException("getFreshTaskRates is not served by the stand-in");
    }

    @Override
    public void saveImportCheck(ImportCheck importCheck) {
        keep(importChecks, importCheck);
    }

    public List<AppFreshRecord> getRecords() {
        return records;
    }

    public List<ImportCheck> getImportChecks() {
        return importChecks;
    }

    private <T> void keep(List<T> list, T item) {
        list.add(item);
        logger.info("kept {}: {}", item.getClass().getSimpleName(), JSON.toJSONString(item));
    }
}

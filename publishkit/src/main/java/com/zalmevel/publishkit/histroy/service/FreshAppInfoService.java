/*
 * Fans an app refresh or check out to every AppInfoService bean in this process and reports each
 * bean's progress to the publishkit service. Requests come from direct calls or from four topics
 * registered at startup (refresh, collect, stop, check); the fan-out paths copy the incoming
 * record per bean and run each copy on a shared pool. For each bean, isExeDoFreshAppId decides
 * whether to run. If it does, invoke reports the running record, a detail message is queued, the
 * bean's do method runs, and invoke reports the returned status. invoke routes check records to
 * RPC saves and other records to saveRecordAndGoNext, falling back to a queue message on failure.
 * Listener and worker threads share stopTaskIds.
 */
package com.zalmevel.publishkit.histroy.service;

import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.consumer.anno.method.AsyncListener;
import com.zalmevel.common.async.consumer.bean.listener.AsyncListenerResultBean;
import com.zalmevel.common.async.consumer.container.AsyncContainer;
import com.zalmevel.common.async.consumer.dynamic.queue.AsyncDynamicQueue;
import com.zalmevel.common.async.producer.client.AsyncClient;
import com.zalmevel.common.threadPool.ThreadPoolUtil;
import com.zalmevel.common.threadPool.constant.RunModeConstant;
import com.zalmevel.framework.rpc.annotation.RpcReference;
import com.zalmevel.framework.util.JsonUtil;
import com.zalmevel.publishkit.api.entry.InspectionContext;
import com.zalmevel.publishkit.entity.AppFreshDetail;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.ExeStatus;
import com.zalmevel.publishkit.entity.FreshRecordType;
import com.zalmevel.publishkit.entity.ImportCheck;
import com.zalmevel.publishkit.util.PublishKitUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class FreshAppInfoService implements AsyncDynamicQueue {

    /**
     * Queried on each call for all AppInfoService beans; the bean names become each record's
     * exeTaskName.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Stamped as exeService on the records this instance handles.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    @Value("${weaver.publishkit.fresh.appinfo.servers}")
    private List<String> freshAppInfoServices;

    /**
     * Used both to broadcast topics to every instance and to send queue messages.
     */
    @Autowired
    protected AsyncClient asyncClient;

    /**
     * Remote proxy whose calls can throw; some wrappers below catch the error and record its
     * message on the dto.
     */
    @RpcReference(group = "publishkit")
    private AppInfoRpcService appInfoRpcService;

    /**
     * Synchronized because the stop listener adds ids while other threads read them through
     * isStopTask; entries are only ever added, and duplicates do not change the contains result.
     */
    private List<Long> stopTaskIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Fails open: if the RPC throws, the error text is kept on the dto and true is returned, so
     * the refresh still runs.
     */
    public boolean isNeedExeTask(AppFreshRecord dto) {
        try {
            return appInfoRpcService.isNeedExeTask(dto);
        } catch (Exception e) {
            logger.error("isNeedExeTask error", e);
            dto.setExeMsg(e.getMessage());
            return true;
        }
    }

    /**
     * Fails closed: an RPC exception is logged, stored on the dto and reported as false.
     */
    public boolean updateRates(AppFreshRecord dto) {
        try {
            return appInfoRpcService.updateRates(dto);
        } catch (Exception e) {
            logger.error("updateRates error", e);
            dto.setExeMsg(e.getMessage());
            return false;
        }
    }

    /**
     * Matches by Long equality, so a record whose exeTaskId was sent to the stop topic reports
     * true on every later check.
     */
    public boolean isStopTask(AppFreshRecord dto) {
        return stopTaskIds.contains(dto.getExeTaskId());
    }

    /**
     * A null run mode falls back to LBQUEUE before the named pool is requested from
     * ThreadPoolUtil.
     */
    public static ExecutorService getAsyncThreadPool(RunModeConstant runMode) {
        RunModeConstant runModeConstant = runMode == null ? RunModeConstant.LBQUEUE : runMode;
        return ThreadPoolUtil.getPool("publishkitPoolExecutor", 5, 50, 600, 30, runModeConstant, new ThreadPoolExecutor.AbortPolicy());
    }

    private static final Logger logger = LoggerFactory.getLogger(FreshAppInfoService.class);

    /**
     * Registers the four topics this class listens on with AsyncContainer once the bean is built;
     * the String result is always null.
     */
    @PostConstruct
    public String initAsyncDynamicQueue() {
        AsyncContainer.setAsyncDynamicTopic("topic_publishkit_fresh_app_info");
        AsyncContainer.setAsyncDynamicTopic("topic_publishkit_fresh_app_info_collect");
        AsyncContainer.setAsyncDynamicTopic("topic_publishkit_stop_fresh_app_info");
        AsyncContainer.setAsyncDynamicTopic("topic_publishkit_check_fresh_app_info");
        return null;
    }

    /**
     * Broadcasts rather than sends, so the freshAppId listener runs the same record in every
     * subscribed instance.
     */
    public void freshAppIdForAllService(AppFreshRecord dto) {
        AsyncBean asyncBean = new AsyncBean();
        asyncBean.setMessage(dto);
        asyncBean.setTopic("topic_publishkit_fresh_app_info");
        asyncClient.broadCast(asyncBean);
    }


    /**
     * For each local bean that agrees to run, saves a start record carrying this service, the bean
     * name and the host address through RPC. The single message object is restamped for each bean
     * rather than copied, so each save carries the current bean's name.
     */
    @AsyncListener(topic = "topic_publishkit_fresh_app_info_collect")
    public AsyncListenerResultBean collectCurrentServiceInfo(AsyncBean<AppFreshRecord> asyncBean) {
        Map<String, AppInfoService> appInfoServiceMap = this.applicationContext.getBeansOfType(AppInfoService.class);
        if (appInfoServiceMap.size() > 0) {
            appInfoServiceMap.forEach((beanName, appInfoService) -> {
                AppFreshRecord record = asyncBean.getMessage();
                record.setExeService(applicationName);
                record.setExeStatus(ExeStatus.start);
                record.setExeTaskName(beanName);
                record.setExeIp(getIp());
                boolean exeDoFreshAppId = appInfoService.isExeDoFreshAppId(record);
                if (exeDoFreshAppId) {
                    appInfoRpcService.saveRecord(record);
                } else {
                    logger.error("task no run: " + JsonUtil.toJsonString(record), true);
                }
            });
        }
        // The listener reports success even when no bean exists or every bean declines.
        AsyncListenerResultBean asyncListenerResultBean = new AsyncListenerResultBean();
        asyncListenerResultBean.setStatus(true);
        return asyncListenerResultBean;
    }


    /**
     * Stamps this instance's name and starts the local fan-out; it returns once the tasks are
     * queued, not when they finish.
     */
    @AsyncListener(topic = "topic_publishkit_fresh_app_info")
    public AsyncListenerResultBean freshAppId(AsyncBean<AppFreshRecord> asyncBean) {
        AppFreshRecord record = asyncBean.getMessage();
        record.setExeService(this.applicationName);
        this.freshAppId(record);
        AsyncListenerResultBean asyncListenerResultBean = new AsyncListenerResultBean();
        asyncListenerResultBean.setStatus(true);
        return asyncListenerResultBean;
    }

    @AsyncListener(topic = "topic_publishkit_stop_fresh_app_info")
    public AsyncListenerResultBean stopFreshAppId(AsyncBean<AppFreshRecord> asyncBean) {
        AppFreshRecord record = asyncBean.getMessage();
        // Only records the id for later isStopTask calls; nothing here interrupts work already
        // running.
        stopTaskIds.add(record.getExeTaskId());
        AsyncListenerResultBean asyncListenerResultBean = new AsyncListenerResultBean();
        asyncListenerResultBean.setStatus(true);
        return asyncListenerResultBean;
    }

    /**
     * Same shape as the refresh listener, but fans out doCheckFreshAppId instead.
     */
    @AsyncListener(topic = "topic_publishkit_check_fresh_app_info")
    public AsyncListenerResultBean checkFreshAppId(AsyncBean<AppFreshRecord> asyncBean) {
        AppFreshRecord record = asyncBean.getMessage();
        record.setExeService(this.applicationName);
        this.checkFreshAppId(record);
        AsyncListenerResultBean asyncListenerResultBean = new AsyncListenerResultBean();
        asyncListenerResultBean.setStatus(true);
        return asyncListenerResultBean;
    }



    /**
     * The isNeedExeTask gate is consulted once for the whole fan-out; with no beans or a false
     * gate, nothing runs. Each bean then gets its own shallow copy of dto on the pool, e.g. beans
     * a and b yield two tasks whose records carry exeTaskName a and b.
     */
    public void freshAppId(AppFreshRecord dto) {
        Map<String, AppInfoService> appInfoServiceMap = this.applicationContext.getBeansOfType(AppInfoService.class);
        boolean needExeTask = isNeedExeTask(dto);
        if (appInfoServiceMap.size() > 0 && needExeTask) {
            ExecutorService threadPool = getAsyncThreadPool(RunModeConstant.LBQUEUE);
            appInfoServiceMap.forEach((beanName, appInfoService) -> {
                CompletableFuture.supplyAsync(() -> {
                    AppFreshRecord record = new AppFreshRecord();
                    // Copying keeps concurrent tasks from overwriting each other's status and task
                    // name on the shared dto.
                    BeanUtils.copyProperties(dto, record);
                    record.setExeStatus(ExeStatus.running);
                    record.setExeTaskName(beanName);
                    boolean exeDoFreshAppId = appInfoService.isExeDoFreshAppId(record);
                    if (exeDoFreshAppId) {
                        // The first invoke reports the running state before work starts; the
                        // second reports the success or failed status that doFreshAppId stamped.
                        this.invoke(record);
                        this.saveAppFreshDetail(record, "doFreshAppId start run " + beanName);
                        logger.error("doFreshAppId start run " + beanName, true);
                        AppFreshRecord result = appInfoService.doFreshAppId(record);
                        invoke(result);
                    } else {
                        logger.error("task no run: " + JsonUtil.toJsonString(record), true);
                    }
                    return null;
                }, threadPool).exceptionally(e -> {
                    logger.error("freshAppId task error", e);
                    return null;
                });
            });
        }
    }

    /**
     * Runs one named bean synchronously on the caller's thread and, unlike the fan-out, skips the
     * isNeedExeTask gate. getBean throws if no AppInfoService bean has that name.
     */
    public void freshAppId(AppFreshRecord dto, String serviceName) {
        AppInfoService appInfoService = applicationContext.getBean(serviceName, AppInfoService.class);
        AppFreshRecord record = new AppFreshRecord();
        BeanUtils.copyProperties(dto, record);
        record.setExeStatus(ExeStatus.running);
        record.setExeTaskName(serviceName);
        boolean exeDoFreshAppId = appInfoService.isExeDoFreshAppId(record);
        if (exeDoFreshAppId) {
            this.invoke(record);
            this.saveAppFreshDetail(record, "doFreshAppId start run " + serviceName);
            logger.error("doFreshAppId start run " + serviceName, true);
            AppFreshRecord result = appInfoService.doFreshAppId(record);
            invoke(result);
        } else {
            logger.error("task no run: " + JsonUtil.toJsonString(record), true);
        }
    }

    /**
     * Check fan-out: there is no isNeedExeTask gate, and each copy is stamped with the host
     * address and service name before the bean's doCheckFreshAppId runs.
     */
    public void checkFreshAppId(AppFreshRecord dto) {
        Map<String, AppInfoService> appInfoServiceMap = this.applicationContext.getBeansOfType(AppInfoService.class);
        if (appInfoServiceMap.size() > 0) {
            ExecutorService threadPool = getAsyncThreadPool(RunModeConstant.LBQUEUE);
            appInfoServiceMap.forEach((beanName, appInfoService) -> {
                CompletableFuture.supplyAsync(() -> {
                    AppFreshRecord record = new AppFreshRecord();
                    BeanUtils.copyProperties(dto, record);
                    record.setExeStatus(ExeStatus.running);
                    record.setExeTaskName(beanName);
                    record.setExeIp(getIp());
                    record.setExeService(applicationName);
                    boolean exeDoFreshAppId = appInfoService.isExeDoFreshAppId(record);
                    if (exeDoFreshAppId) {
                        this.invoke(record);
                        this.saveAppFreshDetail(record, "checkFreshAppId start run " + beanName);
                        logger.error("doFreshAppId start run " + beanName, true);
                        // The returned record carries the check's status, which the second invoke
                        // reports.
                        AppFreshRecord result = appInfoService.doCheckFreshAppId(record);
                        invoke(result);
                    } else {
                        logger.error("task no run: " + JsonUtil.toJsonString(record), true);
                    }
                    return null;
                }, threadPool).exceptionally(e -> {
                    logger.error("checkFreshAppId task error", e);
                    return null;
                });
            });
        }
    }

    private boolean isCheck(AppFreshRecord dto) {
        return FreshRecordType.check.equals(dto.getRecordType());
    }


    public void invoke(AppFreshRecord dto) {
        // The host address is stamped here so every reported status carries the executing
        // instance.
        dto.setExeIp(getIp());
        logger.error("queue_publishkit_fresh_app_info_invoke:" + JsonUtil.toJsonString(dto), true);
        // Both check types go through RPC with no fallback, so an exception reaches the caller;
        // other records fall back to the invoke queue when saveRecordAndGoNext throws.
        if (FreshRecordType.check.equals(dto.getRecordType()) || FreshRecordType.checkByController.equals(dto.getRecordType())) {
            saveOrUpdateAppFreshRecordByRpc(dto);
        } else {
            try {
                this.appInfoRpcService.saveRecordAndGoNext(dto);
            } catch (Exception e) {
                logger.error("appInfoRpcService.saveRecord error", e);
                this.saveOrUpdateAppFreshRecordByMQ(dto);
            }
        }

    }

    /**
     * checkByController records are saved directly; plain check records are wrapped in an
     * InspectionContext keyed by app, task, tenant and group module, with the record as context
     * data.
     */
    public void saveOrUpdateAppFreshRecordByRpc(AppFreshRecord dto) {
        if (FreshRecordType.checkByController.equals(dto.getRecordType())) {
            this.appInfoRpcService.saveOrUpdateAppFreshRecord(dto);
        } else {
            InspectionContext<AppFreshRecord> inspectionContext = new InspectionContext<>();
            inspectionContext.setAppId(dto.getAppId());
            inspectionContext.setTaskId(dto.getExeTaskId());
            inspectionContext.setTenantKey(dto.getTenantKey());
            inspectionContext.setGroupModule(dto.getGroupModule());
            inspectionContext.setContextData(dto);
            this.appInfoRpcService.saveRefAppId(inspectionContext);
        }

    }



    /**
     * Uses send on a queue, not a broadcast, to persist the record asynchronously.
     */
    public void saveOrUpdateAppFreshRecordByMQ(AppFreshRecord dto) {
        AsyncBean asyncBean = new AsyncBean();
        asyncBean.setMessage(dto);
        asyncBean.setQueue("queue_publishkit_fresh_app_info_invoke");
        this.asyncClient.send(asyncBean);
    }

    /**
     * Logs the record, then sends it to the same invoke queue as saveOrUpdateAppFreshRecordByMQ.
     */
    public void saveOrUpdateAppFreshRecordByRPC(AppFreshRecord dto) {
        logger.error("queue_publishkit_fresh_app_info_invoke:" + JsonUtil.toJsonString(dto), true);
        AsyncBean asyncBean = new AsyncBean();
        asyncBean.setMessage(dto);
        asyncBean.setQueue("queue_publishkit_fresh_app_info_invoke");
        this.asyncClient.send(asyncBean);
    }

    /**
     * Copies matching properties of the record into a detail and prefixes the message with the
     * current thread, e.g. "【ThreadId : 42】doFreshAppId start run a".
     */
    public void saveAppFreshDetail(AppFreshRecord record, String msg) {
        AppFreshDetail detail = new AppFreshDetail();
        BeanUtils.copyProperties(record, detail);
        detail.setExeMsg(getThreadInfo() + msg);
        detail.setExeIp(getIp());
        AsyncBean asyncBean = new AsyncBean();
        asyncBean.setMessage(detail);
        asyncBean.setQueue("queue_publishkit_fresh_app_info_detail_invoke");
        this.asyncClient.send(asyncBean);
    }

    public void saveImportCheck(ImportCheck importCheck) {
        // Only checks that PublishKitUtils.isNotEmpty accepts are stamped with host and service
        // and then saved.
        if(PublishKitUtils.isNotEmpty(importCheck)) {
            importCheck.setExeIp(this.getIp());
            importCheck.setExeService(this.applicationName);
            appInfoRpcService.saveImportCheck(importCheck);
        }
    }



    private String getThreadInfo() {
        try {
            // Identifies whichever thread called saveAppFreshDetail, which is a pool thread in the
            // fan-out paths.
            long id = Thread.currentThread().getId();
            return String.format("【ThreadId : %s】", id);
        } catch (Exception e) {
            logger.error("getThreadInfo error", e);
            return "【ThreadId get failed】";
        }
    }

    /**
     * Returns an empty string when the local host lookup throws, so records may carry a blank
     * exeIp.
     */
    private String getIp() {
        String hostAddress = "";
        try {
            InetAddress address = InetAddress.getLocalHost();
            hostAddress = address.getHostAddress();
        } catch (Exception e) {

        }
        return hostAddress;
    }




}

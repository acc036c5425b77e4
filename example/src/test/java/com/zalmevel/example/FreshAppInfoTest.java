/*
 * Drives FreshAppInfoService's refresh flow end to end against the server served by this app,
 * which keeps every record it receives. Refreshes reach it through the controller, through
 * broadcast topics, and through direct calls; many run on the service's pool, so awaitLast polls
 * until the last record for an app has the wanted status. The tests share the Spring context and
 * the server's record list, so each uses its own app ids (501 to 901) and records() filters by
 * app. Failure handling is tested by swapping the service's RPC field for a throwing mock and
 * sending work through the async client's queues.
 */
package com.zalmevel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.producer.client.AsyncClient;
import com.zalmevel.common.base.entity.result.WeaResult;
import com.zalmevel.publishkit.entity.AppFreshDetail;
import com.zalmevel.publishkit.entity.AppFreshRecord;
import com.zalmevel.publishkit.entity.ExeStatus;
import com.zalmevel.publishkit.entity.FreshRecordType;
import com.zalmevel.publishkit.entity.ImportCheck;
import com.zalmevel.publishkit.histroy.service.AppInfoRpcService;
import com.zalmevel.publishkit.histroy.service.FreshAppInfoService;
import com.zalmevel.publishkit.server.AppInfoRpcServiceImpl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class FreshAppInfoTest extends ExampleTestBase {

    /**
     * Base path of the refresh controller's endpoints.
     */
    private static final String BASE = "/api/demo/runtime/fresh/";

    @Autowired
    private AppInfoRpcServiceImpl server;

    @Autowired
    private FreshAppInfoService freshAppInfoService;

    @Autowired
    private AsyncClient asyncClient;

    /**
     * Keeps only this app's records, in the order the server received them; other tests' records
     * share the list.
     */
    private List<AppFreshRecord> records(long appId) {
        return server.getRecords().stream().filter(r -> r.getAppId() == appId).collect(Collectors.toList());
    }

    /**
     * Waits for the runs on the service's pool to reach the server with the given last status.
     */
    private List<AppFreshRecord> awaitLast(long appId, ExeStatus status) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, for the last record to reach the
        // status; earlier records stay in the list so callers can check the running one.
        for (int i = 0; i < 100; i++) {
            List<AppFreshRecord> records = records(appId);
            if (!records.isEmpty() && records.get(records.size() - 1).getExeStatus() == status) {
                return records;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + status + " record of app " + appId + ": " + records(appId).size());
    }

    /**
     * Fails unless the WeaResult code is 200 and returns its data as generic JSON types such as
     * Boolean or List.
     */
    private Object get(String path) {
        WeaResult<?> result = rest.getForObject(BASE + path, WeaResult.class);
        assertEquals(200, result.getCode());
        return result.getData();
    }

    @Test
    void controllerRefreshesAndChecksThroughTheAppInfoServices() throws Exception {
        // The controller answers true at once; the run then reports running first, then a record
        // naming demoAppInfoService, and finally success.
        assertEquals(true, get("freshAppIdInCurrentService?appId=501&tenantKey=t1"));
        List<AppFreshRecord> all = awaitLast(501, ExeStatus.success);
        assertEquals(ExeStatus.running, all.get(0).getExeStatus());
        assertEquals("demoAppInfoService", all.get(1).getExeTaskName());

        get("freshAppIdInCurrentService?appId=502&tenantKey=t1&serviceName=demoAppInfoService");
        // Read without waiting, so this test expects the run on an explicitly named service to be
        // finished when the call returns.
        assertEquals(ExeStatus.success, records(502).get(1).getExeStatus());

        get("checkFreshAppIdInCurrentService?appId=503&tenantKey=t1");
        AppFreshRecord checked = awaitLast(503, ExeStatus.success).get(1);
        // A check through the controller is marked checkByController and names this service as the
        // one that ran it.
        assertEquals(FreshRecordType.checkByController, checked.getRecordType());
        assertEquals("weaver-example-service", checked.getExeService());
    }

    @Test
    void threadInfoDescribesTheThread() {
        Thread thread = Thread.currentThread();
        // The thread id is the test thread's own; the first message of the list must carry its id
        // and name.
        List<?> messages = (List<?>) get("getThreadInfo?threadId=" + thread.getId());
        assertTrue(messages.get(0).toString().contains("Thread ID: " + thread.getId()));
        assertTrue(messages.get(0).toString().contains(thread.getName()));
    }

    /**
     * Wraps the record in an AsyncBean for the topic and broadcasts it through the shared async
     * client.
     */
    private void broadCast(String topic, AppFreshRecord record) {
        AsyncBean<AppFreshRecord> bean = new AsyncBean<>();
        bean.setTopic(topic);
        bean.setMessage(record);
        asyncClient.broadCast(bean);
    }

    /**
     * Task id equals app id and the flags hold needExeTask; refreshRunsOnlyWhenTheServerAsksForIt
     * clears the flags to show the run is then skipped.
     */
    private static AppFreshRecord record(long appId, FreshRecordType type) {
        AppFreshRecord record = new AppFreshRecord();
        record.setAppId(appId);
        record.setTenantKey("t1");
        record.setExeTaskId(appId);
        record.setRecordType(type);
        record.setExeFlags(Collections.singletonList("needExeTask"));
        return record;
    }

    @Test
    void topicsReachTheirListeners() throws Exception {
        broadCast("topic_publishkit_fresh_app_info_collect", record(601, null));
        // Read without waiting: the collect topic's first record for the app has status start.
        assertEquals(ExeStatus.start, records(601).get(0).getExeStatus());

        broadCast("topic_publishkit_fresh_app_info", record(602, null));
        // The fresh topic runs on the pool; its second record names this service.
        assertEquals("weaver-example-service", awaitLast(602, ExeStatus.success).get(1).getExeService());

        // a check goes to the server as an inspection of the app
        broadCast("topic_publishkit_check_fresh_app_info", record(603, FreshRecordType.check));
        awaitLast(603, ExeStatus.success);

        broadCast("topic_publishkit_stop_fresh_app_info", record(604, null));
        // The stop topic marks the task, so a record built the same way, with the same app and
        // task id, is reported as stopped.
        assertTrue(freshAppInfoService.isStopTask(record(604, null)));
    }

    @Test
    void detailsAndImportChecksReachTheServer() {
        freshAppInfoService.saveAppFreshDetail(record(701, null), "step");
        // The async client keeps what was sent to each queue; the last detail bean is the one just
        // saved.
        List<AsyncBean<?>> details = asyncClient.getQueue("queue_publishkit_fresh_app_info_detail_invoke");
        AppFreshDetail detail = (AppFreshDetail) details.get(details.size() - 1).getMessage();
        assertEquals(701L, detail.getAppId());
        // The saved message is the step text prefixed with "【ThreadId : n】", n being the saving
        // thread's id.
        assertTrue(detail.getExeMsg().matches("【ThreadId : \\d+】step"));

        freshAppInfoService.saveImportCheck(new ImportCheck());
        List<ImportCheck> checks = server.getImportChecks();
        // The import check reaches the server with this service filled in as exeService.
        assertEquals("weaver-example-service", checks.get(checks.size() - 1).getExeService());
    }

    @Test
    void recordsGoByMessageWhenTheServerFails() {
        // Swaps the private RPC field for a mock whose calls throw; the finally block puts the
        // real one back because the service bean is shared with the other tests.
        Object real = ReflectionTestUtils.getField(freshAppInfoService, "appInfoRpcService");
        AppInfoRpcService failing = mock(AppInfoRpcService.class);
        when(failing.isNeedExeTask(any())).thenThrow(new IllegalStateException("server down"));
        doThrow(new IllegalStateException("server down")).when(failing).saveRecordAndGoNext(any());
        ReflectionTestUtils.setField(freshAppInfoService, "appInfoRpcService", failing);
        try {
            AppFreshRecord record = record(801, null);
            // When the server call fails, isNeedExeTask answers true and copies the exception
            // message onto the record.
            assertTrue(freshAppInfoService.isNeedExeTask(record));
            assertEquals("server down", record.getExeMsg());

            // With saveRecordAndGoNext failing, invoke sends the record on to the invoke queue
            // instead.
            freshAppInfoService.invoke(record);
            List<AsyncBean<?>> queued = asyncClient.getQueue("queue_publishkit_fresh_app_info_invoke");
            assertEquals(801L, ((AppFreshRecord) queued.get(queued.size() - 1).getMessage()).getAppId());
        } finally {
            ReflectionTestUtils.setField(freshAppInfoService, "appInfoRpcService", real);
        }
    }

    @Test
    void refreshRunsOnlyWhenTheServerAsksForIt() throws Exception {
        AppFreshRecord record = record(901, null);
        record.setExeFlags(Collections.emptyList());
        freshAppInfoService.freshAppId(record);
        // Waits 300 ms since any run would be asynchronous; with no needExeTask flag the server
        // must still hold no record of app 901.
        Thread.sleep(300);
        assertTrue(records(901).isEmpty());
    }
}

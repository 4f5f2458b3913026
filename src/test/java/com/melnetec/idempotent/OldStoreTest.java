/*
 * Runs the example application without the new-store switch and with both enhancement switches on,
 * and imports SlowService as an extra bean whose calls sleep for the request's amount in
 * milliseconds. The tests check that the starter registers its beans and a per-minute cron scan,
 * and that a wrong password is refused at login. They check that results are written to both
 * collections and that a stored response is returned without running, even from an INIT record.
 * Further tests check that a concurrent repeat waits for the running call before giving up, and
 * that calls that fail or cannot be keyed are handled. The last checks that the scan deletes only
 * old INIT records.
 */
package com.melnetec.idempotent;

import com.melnetec.idempotent.annotation.EnsureIdempotent;
import com.melnetec.idempotent.autoconfigure.IdempotentAutoConfigure;
import com.melnetec.idempotent.autoconfigure.properties.IdempotentProperties;
import com.melnetec.idempotent.dao.IdempotentResponseEntity;
import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.example.ExampleApplication;
import com.melnetec.idempotent.example.ExampleApplication.OrderRequest;
import com.melnetec.idempotent.example.ExampleApplication.OrderService;
import com.melnetec.idempotent.scheduledTask.ScheduledTask;
import com.mongodb.MongoSecurityException;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = ExampleApplication.class,
        properties = {"enhance.switch=true", "default.idempotent.enhance.switch=true"})
@Import(OldStoreTest.SlowService.class)
class OldStoreTest extends IdempotentTestSupport {

    @Autowired
    ApplicationContext context;

    @Autowired
    ScheduledTaskHolder scheduledTaskHolder;

    @Autowired
    ScheduledTask scheduledTask;

    @Autowired
    SlowService slowService;

    @Test
    void hostGetsTheStarterBeansAndTheScheduledScan() {
        // containsBean matches exact names, so the mixed capitalisation of these names matters.
        for (String name : new String[] {"idempotentMongoTemplate", "idempotentAspect", "OperationIdempotentCurd",
                "IdempotentRetry", "idempotentExecutor", "scheduledTask", "defaultIdempotentErrorDataEnhance"}) {
            assertTrue(context.containsBean(name), name);
        }
        // Looks for a cron task firing at second 0 of every minute whose target is this same
        // ScheduledTask bean, compared by identity.
        assertTrue(scheduledTaskHolder.getScheduledTasks().stream().anyMatch(task -> task.getTask() instanceof CronTask
                && "0 */1 * * * ?".equals(((CronTask) task.getTask()).getExpression())
                && ((ScheduledMethodRunnable) task.getTask().getRunnable()).getTarget() == scheduledTask));
    }

    @Test
    void templateLogsInWithTheConfiguredCredentials() {
        // Built by hand outside the Spring context, so the wrong password affects only this
        // template and not the shared one.
        IdempotentProperties properties = new IdempotentProperties();
        properties.setMongodbHost("127.0.0.1");
        properties.setMongodbPort(SERVER.getLocalAddress().getPort());
        properties.setMongodbDatabase("idempotent");
        properties.setMongodbUserName(USER);
        properties.setMongodbPassword("not-" + PASSWORD);
        MongoTemplate template = new IdempotentAutoConfigure().getMongoTemplate(properties);
        // Creating the template does not contact the server; the login happens on the first
        // operation, and the driver's MongoSecurityException arrives wrapped as the cause.
        Exception e = assertThrows(Exception.class, () -> template.insert(new Document("_id", "login"), "login"));
        assertTrue(e.getCause() instanceof MongoSecurityException, e.toString());
    }

    @Test
    void repeatGetsTheStoredResponseWithoutRunning() throws Exception {
        String first = orderService.placeOrder(request("old-1", 10));
        assertEquals(first, orderService.placeOrder(request("old-1", 10)));
        // In this configuration each finished response is expected in both the old and the new
        // collection.
        for (Class<?> store : new Class<?>[] {IdempotentResponseEntity.class, NewIdempotentResponseEntity.class}) {
            Document record = finishedRecord(store, "old-1");
            assertEquals(ExecuteStatusEnum.FINISH.getCode(), record.get("executeStatus"));
            assertEquals(first, record.get("response"));
        }
        assertEquals(orderNumber(first) + 1, orderNumber(orderService.placeOrder(request("old-2", 10))));
    }

    @Test
    void initRecordHoldingAResponseIsReturned() throws Exception {
        IdempotentResponseEntity record = new IdempotentResponseEntity();
        record.setRequestId(key("old-held"));
        record.setRequestType(OrderService.class.getName() + "#placeOrder");
        // Created now, so the record is too fresh for the scan to remove.
        record.setCreatedTime(new Date());
        record.setExecuteStatus(ExecuteStatusEnum.INIT.getCode());
        record.setResponse("order held");
        mongoTemplate.insert(record);
        // A real run would return "order N for 1"; getting the stored text shows a response is
        // used even while the status is INIT.
        assertEquals("order held", orderService.placeOrder(request("old-held", 1)));
    }

    @Test
    void repeatWaitsForTheRunningCall() throws Exception {
        // A single background thread makes the first call, so this thread can send the repeat
        // while it runs.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        int runs = SlowService.RUNS.get();
        Future<String> first = caller.submit(() -> slowService.slow(request("slow-1", 800)));
        // Waiting 300 ms gives the first call, which sleeps 800 ms, time to record INIT before the
        // repeat arrives.
        Thread.sleep(300);
        assertEquals(first.get(), slowService.slow(request("slow-1", 800)));
        // RUNS is static and shared by every test, so the check is against the snapshot taken
        // above: one body ran for two calls.
        assertEquals(runs + 1, SlowService.RUNS.get());

        // A 2500 ms call lasts longer than the repeat is willing to wait for it.
        Future<String> outlasting = caller.submit(() -> slowService.slow(request("slow-2", 2500)));
        Thread.sleep(300);
        long start = System.currentTimeMillis();
        Exception e = assertThrows(Exception.class, () -> slowService.slow(request("slow-2", 2500)));
        assertTrue(e.getMessage().startsWith("幂等Entity中mongo结果查询为null"), e.getMessage());
        // At least 900 ms shows the repeat kept checking before it failed, rather than failing at
        // once.
        assertTrue(System.currentTimeMillis() - start >= 900, "gave up before the tries");
        // Waits for the first call to finish, and checks that it still succeeds, before the thread
        // is shut down.
        assertNotNull(outlasting.get());
        caller.shutdown();
    }

    @Test
    void failedCallLeavesNoRecordSoItRunsAgain() throws Exception {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> orderService.placeOrder(request("old-fail", -1)));
        assertEquals("amount must not be negative: -1", e.getMessage());
        // Neither collection may keep a record of the failed call.
        assertNull(record(IdempotentResponseEntity.class, "old-fail"));
        assertNull(record(NewIdempotentResponseEntity.class, "old-fail"));
        assertTrue(orderService.placeOrder(request("old-fail", 7)).endsWith(" for 7"));
    }

    @Test
    void refusesCallsItCannotKey() {
        // The method has two parameters, so the call is refused before its body runs.
        Exception e = assertThrows(Exception.class, () -> slowService.twoArguments(request("two", 1), request("two", 1)));
        assertEquals("目前只支持含一个参数的方法", e.getMessage());
        // A null and an empty requestId must both be refused with the same message.
        for (String requestId : new String[] {null, ""}) {
            Exception missing = assertThrows(Exception.class, () -> orderService.placeOrder(request(requestId, 1)));
            assertEquals("参数列表中不包含requestId或者requestId为空", missing.getMessage());
        }
    }

    @Test
    void scanRemovesOnlyStaleInitRecords() {
        // Only INIT records older than a threshold between 2 and 15 minutes should go. The FINISH
        // record shows that age alone does not delete a record.
        insertNewStoreRecord("scan-stale", ExecuteStatusEnum.INIT, 15);
        insertNewStoreRecord("scan-fresh", ExecuteStatusEnum.INIT, 2);
        insertNewStoreRecord("scan-done", ExecuteStatusEnum.FINISH, 15);
        scheduledTask.execute();
        assertNull(record(NewIdempotentResponseEntity.class, "scan-stale"));
        assertNotNull(record(NewIdempotentResponseEntity.class, "scan-fresh"));
        assertNotNull(record(NewIdempotentResponseEntity.class, "scan-done"));
    }

    // Not annotated as a service; the class-level @Import makes it a bean, so calls go through the
    // idempotency aspect.
    public static class SlowService {

        /**
         * Counts bodies that actually ran, so tests can tell a stored response from a rerun.
         */
        static final AtomicInteger RUNS = new AtomicInteger();

        @EnsureIdempotent
        public String slow(OrderRequest request) throws Exception {
            // For example, an amount of 800 keeps the call running for 0.8 s.
            Thread.sleep(request.getAmount());
            return "run " + RUNS.incrementAndGet();
        }

        @EnsureIdempotent
        public String twoArguments(OrderRequest first, OrderRequest second) throws Exception {
            return "ran";
        }
    }
}

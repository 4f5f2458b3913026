/*
 * Runs the example application with the new-store switch on, its own database, and the default
 * enhancement off. The tests check that placeOrder results are recorded only in the
 * NewIdempotentResponseEntity collection and that a repeated requestId returns the stored response
 * without running again. They also check that a failing call leaves no record and that the
 * scheduled scan deletes nothing under these settings. One test shuts down the starter's executor,
 * then checks the record is already readable when the call returns.
 */
package com.melnetec.idempotent;

import com.melnetec.idempotent.dao.IdempotentResponseEntity;
import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.example.ExampleApplication;
import com.melnetec.idempotent.scheduledTask.ScheduledTask;

import java.util.concurrent.Executor;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.annotation.DirtiesContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Its own database, so the other context's scheduled scan cannot touch these records.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {"idempotent.datasource.switch.new=true",
        "idempotent.mongodb-database=idempotent-new", "enhance.switch=true", "default.idempotent.enhance.switch=false"})
class NewStoreTest extends IdempotentTestSupport {

    // Called directly by the scan test instead of waiting for its schedule.
    @Autowired
    ScheduledTask scheduledTask;

    // The starter's executor for asynchronous response writes.
    @Autowired
    @Qualifier("idempotentExecutor")
    Executor idempotentExecutor;

    @Test
    void repeatGetsTheStoredResponseWithoutRunning() throws Exception {
        String first = orderService.placeOrder(request("new-1", 10));
        // An equal second result alone could come from a rerun; the order-number check at the end
        // shows the counter moved only once.
        assertEquals(first, orderService.placeOrder(request("new-1", 10)));
        Document record = finishedRecord(NewIdempotentResponseEntity.class, "new-1");
        assertEquals(ExecuteStatusEnum.FINISH.getCode(), record.get("executeStatus"));
        assertEquals(first, record.get("response"));
        // The old-store collection must stay empty when the new switch is on.
        assertNull(record(IdempotentResponseEntity.class, "new-1"));
        // The counter belongs to the context's bean and is shared by all tests in the context, so
        // numbers are compared relative to first: if first is "order 4 for 10", new-2 must be
        // order 5.
        assertEquals(orderNumber(first) + 1, orderNumber(orderService.placeOrder(request("new-2", 10))));
    }

    // The shut-down executor cannot take tasks again, so the context is discarded after this test.
    @Test
    @DirtiesContext
    void rejectedAsyncWriteIsStoredInTheNewStore() throws Exception {
        ((ThreadPoolTaskExecutor) idempotentExecutor).shutdown();
        String first = orderService.placeOrder(request("new-rejected", 10));
        // Read at once, without finishedRecord, so the record must already exist when placeOrder
        // returns with the executor refusing tasks.
        assertEquals(first, record(NewIdempotentResponseEntity.class, "new-rejected").get("response"));
    }

    @Test
    void failedCallLeavesNoRecordSoItRunsAgain() throws Exception {
        // The service's exception reaches the caller unchanged.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> orderService.placeOrder(request("new-fail", -1)));
        assertEquals("amount must not be negative: -1", e.getMessage());
        assertNull(record(NewIdempotentResponseEntity.class, "new-fail"));
        // The same requestId runs the method again with the new amount, since nothing was stored.
        assertTrue(orderService.placeOrder(request("new-fail", 7)).endsWith(" for 7"));
    }

    @Test
    void scanRemovesNothingWhileTheDefaultEnhanceIsOff() {
        // Fifteen minutes old and still INIT, the same shape that OldStoreTest's scan deletes;
        // here it must survive because default.idempotent.enhance.switch is false.
        insertNewStoreRecord("scan-off", ExecuteStatusEnum.INIT, 15);
        scheduledTask.execute();
        assertNotNull(record(NewIdempotentResponseEntity.class, "scan-off"));
    }
}

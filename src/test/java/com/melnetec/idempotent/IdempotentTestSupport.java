/*
 * Shared base for the two Spring Boot test classes. It starts one in-memory MongoDB server per JVM
 * in a static field, publishes that server's port as idempotent.mongodb-port for each test
 * context, and gives subclasses helpers to build OrderRequest arguments, parse order numbers out
 * of responses, and read or seed the records behind placeOrder. Records are read and written
 * through the starter's own MongoTemplate, using the key from key(), in whichever collection the
 * given entity class maps to.
 */
package com.melnetec.idempotent;

import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.example.ExampleApplication.OrderRequest;
import com.melnetec.idempotent.example.ExampleApplication.OrderService;

import de.bwaldvogel.mongo.MongoServer;

import java.util.Date;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.MongoStandIn;

/**
 * Starts the stand-in MongoDB once for all tests and points the starter's properties at it; the
 * rest of the settings come from the example application's application.properties.
 */
abstract class IdempotentTestSupport {

    static final String USER = "idem";

    static final String PASSWORD = "idem-secret";

    /**
     * Port 0 lets the operating system choose a free port. Because the field is static in the
     * shared base class, both subclasses use this one server.
     */
    static final MongoServer SERVER = MongoStandIn.start("127.0.0.1", 0, USER, PASSWORD);

    @DynamicPropertySource
    static void standInPort(DynamicPropertyRegistry registry) {
        // The supplier asks the bound server for its actual port, which is only known after
        // start() has picked it.
        registry.add("idempotent.mongodb-port", () -> SERVER.getLocalAddress().getPort());
    }

    @Autowired
    OrderService orderService;

    @Autowired
    @Qualifier("idempotentMongoTemplate")
    MongoTemplate mongoTemplate;

    static OrderRequest request(String requestId, int amount) {
        OrderRequest request = new OrderRequest();
        request.setRequestId(requestId);
        request.setAmount(amount);
        return request;
    }

    static int orderNumber(String response) {
        // Splits on spaces, so "order 3 for 10" gives 3. It throws if the response is not in that
        // shape.
        return Integer.parseInt(response.split(" ")[1]);
    }

    /**
     * The key the aspect stores for OrderService.placeOrder.
     */
    static String key(String requestId) {
        // For example, key("new-1") gives "new-1#OrderService#placeOrder".
        return requestId + "#OrderService#placeOrder";
    }

    Document record(Class<?> store, String requestId) {
        // Reads a raw Document, so callers see the stored field names such as executeStatus and
        // response. Returns null when no record exists.
        return mongoTemplate.findById(key(requestId), Document.class, mongoTemplate.getCollectionName(store));
    }

    /**
     * The response is written asynchronously after the call returns.
     */
    Document finishedRecord(Class<?> store, String requestId) throws InterruptedException {
        // Polls up to 40 times, 50 ms apart (about 2 s). The last read is returned whatever it
        // holds, so the caller's assertions report a record that never finished.
        for (int i = 0; i < 40; i++) {
            Document record = record(store, requestId);
            if (record != null && ExecuteStatusEnum.FINISH.getCode().equals(record.get("executeStatus"))) {
                return record;
            }
            Thread.sleep(50);
        }
        return record(store, requestId);
    }

    void insertNewStoreRecord(String requestId, ExecuteStatusEnum status, int minutesAgo) {
        NewIdempotentResponseEntity record = new NewIdempotentResponseEntity();
        record.setRequestId(key(requestId));
        // Unlike the _id key, requestType uses the fully qualified class name.
        record.setRequestType(OrderService.class.getName() + "#placeOrder");
        // The long literal keeps the product from overflowing int; 15 minutes gives 900000 ms
        // before now.
        record.setCreatedTime(new Date(System.currentTimeMillis() - minutesAgo * 60_000L));
        record.setExecuteStatus(status.getCode());
        // The template picks the collection from the entity class, so this always seeds the
        // new-store collection.
        mongoTemplate.insert(record);
    }
}

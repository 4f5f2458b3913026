/*
 * Performs every MongoDB read and write for idempotency records through the
 * idempotentMongoTemplate. Each operation exists twice, once for IdempotentResponseEntity and once
 * for NewIdempotentResponseEntity, and each of these types lives in its own collection. Records
 * are inserted, looked up by key and type, updated with a response and the FINISH status, or
 * deleted by key. A separate query picks out records still in INIT status that are between 10 and
 * 30 minutes old. IdempotentRetry adds retries around the lookup and delete calls.
 */
package com.melnetec.idempotent.dao;

import com.melnetec.idempotent.ExecuteStatusEnum;
import com.mongodb.client.result.DeleteResult;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class OperationIdempotentCurd {

    private static final Logger log = LoggerFactory.getLogger(OperationIdempotentCurd.class);

    /**
     * The qualifier binds the template that IdempotentAutoConfigure builds for the idempotency
     * database, not any other MongoTemplate in the application.
     */
    @Autowired
    @Qualifier("idempotentMongoTemplate")
    private MongoTemplate mongoTemplate;

    public IdempotentResponseEntity findIdempotentByRequestId(String requestId, String requestType) {
        // requestId is the @Id property, so Spring Data matches it against _id. Both key and type
        // must match, and a record with the right key but a different type gives null.
        Query query = new Query(Criteria.where("requestId").is(requestId).and("requestType").is(requestType));
        return mongoTemplate.findOne(query, IdempotentResponseEntity.class);
    }

    public NewIdempotentResponseEntity findNewIdempotentByRequestId(String requestId, String requestType) {
        Query query = new Query(Criteria.where("requestId").is(requestId).and("requestType").is(requestType));
        return mongoTemplate.findOne(query, NewIdempotentResponseEntity.class);
    }

    /**
     * 查询是否存在超时的幂等数据
     *
     * @return
     */
    public List<IdempotentResponseEntity> findIdempotentErrorData() {
        //异常sql 给10分钟执行时间
        long startTime = 600000;
        Date now = new Date();
        Date startDate = new Date(now.getTime() - startTime);

        //找30分钟以内有没处理的
        long endTime = 1800000;
        Date endDate = new Date(now.getTime() - endTime);
        // With the current time T, this matches createdTime from T minus 30 minutes up to T minus
        // 10 minutes, both ends inclusive. Records older than 30 minutes never appear again. At
        // most 100 records are returned, with no sort order.
        Query query = new Query(Criteria.where("executeStatus").is(ExecuteStatusEnum.INIT.getCode()).and("createdTime").gte(endDate).lte(startDate)).limit(100);
        return mongoTemplate.find(query, IdempotentResponseEntity.class);
    }

    /**
     * 查询是否存在超时的幂等数据
     *
     * @return
     */
    public List<NewIdempotentResponseEntity> findNewIdempotentErrorData() {
        //异常sql 给10分钟执行时间
        long startTime = 600000;
        Date now = new Date();
        Date startDate = new Date(now.getTime() - startTime);

        //找30分钟以内有没处理的
        long endTime = 1800000;
        Date endDate = new Date(now.getTime() - endTime);
        // This uses the same window and limit against the NewIdempotentResponseEntity collection,
        // where both filter fields are indexed.
        Query query = new Query(Criteria.where("executeStatus").is(ExecuteStatusEnum.INIT.getCode()).and("createdTime").gte(endDate).lte(startDate)).limit(100);
        return mongoTemplate.find(query, NewIdempotentResponseEntity.class);
    }

    /**
     * 插入幂等数据
     *
     * @param operationIdempotentEntity
     * @return
     */
    public boolean insertIdempotentRecord(IdempotentResponseEntity operationIdempotentEntity) {
        boolean insertFlag = true;
        try {
            // Every exception, whether a duplicate key or an unreachable server, is logged and
            // reported only as false, so the result alone does not tell which case occurred.
            mongoTemplate.insert(operationIdempotentEntity);
        } catch (Exception e) {
            insertFlag = false;
            log.error("mongo插入失败，异常：", e);
        }
        return insertFlag;
    }

    /**
     * 插入幂等数据
     *
     * @param operationIdempotentEntity
     * @return
     */
    public boolean insertNewIdempotentRecord(NewIdempotentResponseEntity operationIdempotentEntity) {
        boolean insertFlag = true;
        try {
            // As above, a failed insert of the new record type is reported as false instead of
            // being thrown.
            mongoTemplate.insert(operationIdempotentEntity);
        } catch (Exception e) {
            insertFlag = false;
            log.error("mongo插入失败，异常：", e);
        }
        return insertFlag;
    }


    /**
     * 更新幂等数据结果
     *
     * @param requestId
     * @param response
     */
    public void updateResponseInMongo(String requestId, Object response) {
        // The match is on the key only, not the request type. Since the key is the unique _id, at
        // most one document changes, and a missing record is silently left alone.
        Query query = new Query(Criteria.where("requestId").is(requestId));
        Update update = new Update();
        update.set("response", response);
        // FINISH is the status that IdempotentRetry waits for before it returns the stored
        // response.
        update.set("executeStatus", ExecuteStatusEnum.FINISH.getCode());
        mongoTemplate.updateMulti(query, update, IdempotentResponseEntity.class);
    }


    /**
     * 更新幂等数据结果
     *
     * @param requestId
     * @param response
     */
    public void updateResponseInMongoNew(String requestId, Object response) {
        // This is the same key-only update, applied to the NewIdempotentResponseEntity collection.
        Query query = new Query(Criteria.where("requestId").is(requestId));
        Update update = new Update();
        update.set("response", response);
        update.set("executeStatus", ExecuteStatusEnum.FINISH.getCode());
        mongoTemplate.updateMulti(query, update, NewIdempotentResponseEntity.class);
    }


    /**
     * 删除幂等记录
     *
     * @param requestId
     */
    public boolean deleteIdempotentRecord(String requestId) {
        IdempotentResponseEntity idempotentResponseEntity = new IdempotentResponseEntity();
        idempotentResponseEntity.setRequestId(requestId);
        // remove deletes by the id of the given object, and only requestId is set on it, so the
        // request type plays no part.
        DeleteResult deleteResult = mongoTemplate.remove(idempotentResponseEntity);
        // A count of 0, meaning the record is already absent, gives false, and IdempotentRetry
        // treats that as a failure worth retrying.
        if (deleteResult.getDeletedCount() >= 1) {
            return true;
        }
        return false;
    }


    /**
     * 删除幂等记录
     *
     * @param requestId
     */
    public boolean deleteNewIdempotentRecord(String requestId) {
        NewIdempotentResponseEntity idempotentResponseEntity = new NewIdempotentResponseEntity();
        idempotentResponseEntity.setRequestId(requestId);
        // This deletes from the NewIdempotentResponseEntity collection by id in the same way, with
        // the same false result when nothing was removed.
        DeleteResult deleteResult = mongoTemplate.remove(idempotentResponseEntity);
        if (deleteResult.getDeletedCount() >= 1) {
            return true;
        }
        return false;
    }
}

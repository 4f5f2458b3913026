/*
 * Wraps the reads and deletes in OperationIdempotentCurd with Spring Retry: a method that throws
 * is called again, up to 3 attempts in all, with a fixed pause between them, because a multiplier
 * of 0 means the delay does not grow. Once the attempts are used up, the last exception reaches
 * the caller, since this class defines no recovery method. Retry takes effect only when these
 * methods are called through the Spring proxy from another bean. The switch property decides which
 * of the two record types and collections is used.
 */
package com.melnetec.idempotent.dao;

import com.melnetec.idempotent.ExecuteStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;

@Component
public class IdempotentRetry {

    private static final Logger log = LoggerFactory.getLogger(IdempotentRetry.class);

    @Autowired
    private OperationIdempotentCurd operationIdempotentCurd;

    /**
     * The default false selects IdempotentResponseEntity and its collection.
     */
    @Value("${idempotent.datasource.switch.new:false}")
    private boolean idempotentDatasourceSwitchNew;

    /**
     * 测试找到重复key 自旋查询结果
     *
     * @param requestId
     * @param requestType
     * @return
     * @throws Exception
     */
    @Retryable(value = {Exception.class}, maxAttempts = 3, backoff = @Backoff
            (delay = 500, multiplier = 0.0))
    public Object idempotentRetry(String requestId, String requestType) throws Exception {
        if (idempotentDatasourceSwitchNew) {
            // If no record matches, findOne gives null and the getter call throws a
            // NullPointerException, which also counts as a failed attempt and is retried.
            NewIdempotentResponseEntity idempotentResponseEntity = operationIdempotentCurd.findNewIdempotentByRequestId(requestId, requestType);
            // In this path only a FINISH status returns the response. A response stored under any
            // other status is not returned.
            if (ExecuteStatusEnum.FINISH.getCode().equals(idempotentResponseEntity.getExecuteStatus())) {
                return idempotentResponseEntity.getResponse();
            }
        } else {
            IdempotentResponseEntity idempotentResponseEntity = operationIdempotentCurd.findIdempotentByRequestId(requestId, requestType);
            if (ExecuteStatusEnum.FINISH.getCode().equals(idempotentResponseEntity.getExecuteStatus())) {
                return idempotentResponseEntity.getResponse();
            } else {
                // In this path a response that is already stored is returned even while the status
                // is not yet FINISH.
                if (idempotentResponseEntity.getResponse() != null) {
                    return idempotentResponseEntity.getResponse();
                }
            }
        }
        log.info("线程等待幂等结果自旋中，500ms一次，自旋等待3次");
        // Throwing here triggers the next attempt. The first attempt runs at once and two more
        // follow after 500 ms each, so a caller waits about 1 s before this exception propagates.
        throw new Exception("幂等Entity中mongo结果查询为null，唯一键为:{}" + requestId);
    }

    @Retryable(value = {Exception.class}, maxAttempts = 3, backoff = @Backoff
            (delay = 100, multiplier = 0.0))
    public void deleteIdempotentRecord(String requestId) throws Exception {
        // Nothing deleted, including a record that is already gone, becomes an exception, so three
        // attempts 100 ms apart are made before the failure propagates.
        if (!operationIdempotentCurd.deleteIdempotentRecord(requestId)) {
            throw new Exception("删除幂等键失败");
        }
    }

    @Retryable(value = {Exception.class}, maxAttempts = 3, backoff = @Backoff
            (delay = 100, multiplier = 0.0))
    public void deleteNewIdempotentRecord(String requestId) throws Exception {
        // This is the same rule as the delete above, applied to NewIdempotentResponseEntity
        // records.
        if (!operationIdempotentCurd.deleteNewIdempotentRecord(requestId)) {
            throw new Exception("删除幂等键失败");
        }
    }
}

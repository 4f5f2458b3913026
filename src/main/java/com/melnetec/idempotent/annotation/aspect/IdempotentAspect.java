/*
 * Around advice for methods marked with EnsureIdempotent that take exactly one argument. It builds
 * a key from the argument's requestId property plus the target class and method name, then looks
 * up a record in one of two stores picked by a config switch. A finished record returns its stored
 * response. An unfinished record, or a failed insert of a fresh INIT record, is handed to
 * IdempotentRetry instead of running the method. Otherwise the method runs; on any throwable its
 * record is deleted and the error rethrown, and on success the response is stored through an
 * executor.
 */
package com.melnetec.idempotent.annotation.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnetec.idempotent.ExecuteStatusEnum;
import com.melnetec.idempotent.annotation.EnsureIdempotent;
import com.melnetec.idempotent.dao.IdempotentResponseEntity;
import com.melnetec.idempotent.dao.IdempotentRetry;
import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.dao.OperationIdempotentCurd;

import java.util.Date;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 幂等控制切面
 */
@Aspect
@Component
@Order(777)
public class IdempotentAspect{

    private static final Logger log = LoggerFactory.getLogger(IdempotentAspect.class);

    /**
     * Property read from the single argument's JSON form; its value prefixes the idempotency key.
     */
    private static final String IDEMPOTENT_KEY_NAME = "requestId";

    @Autowired
    OperationIdempotentCurd operationIdempotentCurd;

    @Autowired
    IdempotentRetry idempotentRetry;

    @Resource(name = "idempotentExecutor")
    private Executor idempotentExecutor;

    /**
     * Defaults to false. When true only the new store is read and written; when false the old
     * store is read, but inserts, deletes and async updates also touch the new store.
     */
    @Value("${idempotent.datasource.switch.new:false}")
    private boolean idempotentDatasourceSwitchNew;

    @Around(value = "@annotation(ensureIdempotent)")
    public Object around(ProceedingJoinPoint joinPoint, EnsureIdempotent ensureIdempotent) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // Rejected before any store access, so zero-argument and multi-argument methods always
        // fail here.
        if (args.length != 1) {
            throw new Exception("目前只支持含一个参数的方法");
        }

        // Round-tripping through fastjson lets a bean property or a map key named requestId be
        // read the same way.
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(args[0]));
        // Example: requestId "abc" on target OrderService, method pay, gives
        // "abc#OrderService#pay". A missing value would produce "null#...", but the check below
        // throws first.
        String requestId = jsonObject.get(IDEMPOTENT_KEY_NAME) + "#" + joinPoint.getTarget().getClass().getSimpleName() + "#" + joinPoint.getSignature().getName();
        // StringUtils.isEmpty(Object) is true for null and for an empty string, so both are
        // rejected.
        if (StringUtils.isEmpty(jsonObject.get(IDEMPOTENT_KEY_NAME))) {
            throw new Exception("参数列表中不包含" + IDEMPOTENT_KEY_NAME + "或者" + IDEMPOTENT_KEY_NAME + "为空");
        }

        // Unlike the key, this uses the declaring type's fully qualified name, e.g.
        // "com.x.OrderService#pay".
        String requestType = buildRequestType(joinPoint.getSignature().getDeclaringTypeName(), joinPoint.getSignature().getName());

        // 根据requestId查询一次mongo看数据是否已存在，如果已存在并且已经处理完成，直接返回结果，如果处理还未完成，进行重试
        IdempotentResponseEntity idempotentEntity = null;
        NewIdempotentResponseEntity newIdempotentEntity = null;
        if (idempotentDatasourceSwitchNew) {
            newIdempotentEntity = operationIdempotentCurd.findNewIdempotentByRequestId(requestId, requestType);
        } else {
            idempotentEntity = operationIdempotentCurd.findIdempotentByRequestId(requestId, requestType);
        }

        if (idempotentDatasourceSwitchNew) {
            if (null != newIdempotentEntity) {
                log.info("*************************************命中幂等,返回上次请求处理结果***************************************");
                // Status code 20 means the earlier call completed, so the method is not run again.
                if (ExecuteStatusEnum.FINISH.getCode().equals(newIdempotentEntity.getExecuteStatus())) {
                    return newIdempotentEntity.getResponse();
                } else {
                    try {
                        // An unfinished record means another call with the same key is in progress
                        // or still being stored. The retry helper's result or exception becomes
                        // this call's outcome.
                        return idempotentRetry.idempotentRetry(requestId, requestType);
                    } catch (Exception e) {
                        log.warn("sci-monitor:数据落地有延迟幂等操作失败", e);
                        throw e;
                    }
                }
            }

            boolean insertFlag;
            // A DuplicateKeyException means a concurrent request inserted the same key first. Any
            // other insert failure is treated the same way, as not inserted.
            try {
                insertFlag = isInsertSuccessfulNew(requestId, requestType);
            } catch (DuplicateKeyException duplicateKeyException) {
                insertFlag = false;
                log.warn("唯一键同一时刻两个重复请求过来，mongo插入主键冲突，准备进入自旋操作，requestId:{}", requestId);
            } catch (Exception e) {
                insertFlag = false;
                log.warn("唯一键插入失败，requestId:{},requestType:{},错误信息：", requestId, requestType, e);
            }
            // A false result from the insert also goes to retry rather than running the method.
            if (!insertFlag) {
                try {
                    return idempotentRetry.idempotentRetry(requestId, requestType);
                } catch (Exception e) {
                    log.warn("sci-monitor:并发场景幂等操作失败", e);
                    throw e;
                }
            }

        } else {
            if (null != idempotentEntity) {
                log.info("*************************************命中幂等,返回上次请求处理结果***************************************");
                if (ExecuteStatusEnum.FINISH.getCode().equals(idempotentEntity.getExecuteStatus())) {
                    return idempotentEntity.getResponse();
                } else if (null != idempotentEntity.getResponse()) {
                    return idempotentEntity.getResponse();
                } else {
                    try {
                        return idempotentRetry.idempotentRetry(requestId, requestType);
                    } catch (Exception e) {
                        log.warn("sci-monitor:数据落地有延迟幂等操作失败", e);
                        throw e;
                    }
                }
            }

            boolean insertFlag;
            try {
                // Inserts into the new store first; a duplicate there throws before the old-store
                // insert runs.
                insertFlag = isInsertSuccessful(requestId, requestType);
            } catch (DuplicateKeyException duplicateKeyException) {
                insertFlag = false;
                log.warn("唯一键同一时刻两个重复请求过来，mongo插入主键冲突，准备进入自旋操作，requestId:{}", requestId);
            } catch (Exception e) {
                insertFlag = false;
                log.warn("唯一键插入失败，requestId:{},requestType:{},错误信息：", requestId, requestType, e);
            }
            if (!insertFlag) {
                try {
                    return idempotentRetry.idempotentRetry(requestId, requestType);
                } catch (Exception e) {
                    log.warn("sci-monitor:并发场景幂等操作失败", e);
                    throw e;
                }
            }

        }

        // 执行方法逻辑
        Object response = null;
        try {
            // Runs only after this call's own INIT record was inserted.
            response = joinPoint.proceed(args);
        } catch (Throwable e) {
            // Deleting the record lets a later request with the same requestId run the method
            // again; the original throwable is rethrown below.
            if (idempotentDatasourceSwitchNew) {
                // 执行出现异常时删除requestId对应的幂等记录
                idempotentRetry.deleteNewIdempotentRecord(requestId);
            } else {
                // 执行出现异常时删除requestId对应的幂等记录
                idempotentRetry.deleteIdempotentRecord(requestId);

                // In old mode isInsertSuccessful also wrote to the new store, so that record is
                // removed too; a failure there is only logged.
                try {
                    idempotentRetry.deleteNewIdempotentRecord(requestId);
                } catch (Exception ex) {
                    log.warn("幂等新开关没开，然而删除新幂等值错误", ex);
                }
            }
            throw e;
        }

        // 更新数据库
        asyncRecord(requestId, response);

        // Returned without waiting for the stored response to be updated.
        return response;
    }

    private String buildRequestType(String className, String methodName) {
        return String.format("%s#%s", className, methodName);
    }

    /**
     * Queues the response update on idempotentExecutor. If execute itself throws, for example on
     * rejection, the update runs synchronously on the calling thread, and any error there is only
     * logged.
     */
    public void asyncRecord(String requestId, Object response) {
        try {
            if (idempotentDatasourceSwitchNew) {
                idempotentExecutor.execute(() -> operationIdempotentCurd.updateResponseInMongoNew(requestId, response));
            } else {
                idempotentExecutor.execute(() -> operationIdempotentCurd.updateResponseInMongo(requestId, response));
                // Old mode updates both stores, matching the two inserts in isInsertSuccessful.
                idempotentExecutor.execute(() -> operationIdempotentCurd.updateResponseInMongoNew(requestId, response));
            }
        } catch (Exception e) {
            log.warn("线程池异步插入mongo异常，异常信息:", e);
            try {
                log.info("线程池异步插入mongo异常，调用主线程去同步插入mongo结果，requestId为:{}", requestId);
                // The fallback updates only the store selected by the switch.
                if (idempotentDatasourceSwitchNew) {
                    operationIdempotentCurd.updateResponseInMongoNew(requestId, response);
                } else {
                    operationIdempotentCurd.updateResponseInMongo(requestId, response);
                }
            } catch (Exception exception) {
                log.error("线程池异步插入mongo异常，调用主线程去同步插入mongo结果，系统异常，response为:{}，异常信息:{}", JSON.toJSONString(response), exception);
            }
        }
    }

    /**
     * Writes an INIT record to both stores; the result reflects only the old-store insert, and
     * exceptions propagate to around's catch blocks.
     */
    public boolean isInsertSuccessful(String requestId, String requestType) {
        NewIdempotentResponseEntity newIdempotentResponseEntity = new NewIdempotentResponseEntity();
        newIdempotentResponseEntity.setRequestId(requestId);
        newIdempotentResponseEntity.setRequestType(requestType);
        newIdempotentResponseEntity.setCreatedTime(new Date());
        newIdempotentResponseEntity.setExecuteStatus(ExecuteStatusEnum.INIT.getCode());
        operationIdempotentCurd.insertNewIdempotentRecord(newIdempotentResponseEntity);

        IdempotentResponseEntity idempotentResponseEntity = new IdempotentResponseEntity();
        idempotentResponseEntity.setRequestId(requestId);
        idempotentResponseEntity.setRequestType(requestType);
        idempotentResponseEntity.setCreatedTime(new Date());
        idempotentResponseEntity.setExecuteStatus(ExecuteStatusEnum.INIT.getCode());
        return operationIdempotentCurd.insertIdempotentRecord(idempotentResponseEntity);
    }

    /**
     * Writes an INIT record only to the new store and returns that insert's result.
     */
    public boolean isInsertSuccessfulNew(String requestId, String requestType) {
        NewIdempotentResponseEntity idempotentResponseEntity = new NewIdempotentResponseEntity();
        idempotentResponseEntity.setRequestId(requestId);
        idempotentResponseEntity.setRequestType(requestType);
        idempotentResponseEntity.setCreatedTime(new Date());
        idempotentResponseEntity.setExecuteStatus(ExecuteStatusEnum.INIT.getCode());
        return operationIdempotentCurd.insertNewIdempotentRecord(idempotentResponseEntity);
    }
}

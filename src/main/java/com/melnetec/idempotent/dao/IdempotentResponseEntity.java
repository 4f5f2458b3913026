/*
 * Maps one stored idempotency record: the request key as the document id, the saved result, the
 * request type, the creation time and a status code that the queries compare with
 * ExecuteStatusEnum codes.
 */
package com.melnetec.idempotent.dao;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;

/**
 * @Description 接口幂等表实体
 */
@CompoundIndexes({
        // requestId is the @Id, so it is stored as _id and MongoDB refuses a second document with
        // the same key. insertIdempotentRecord turns that refusal into a false result.
        @CompoundIndex(name = "uq_request_id", def = "{request_id:1}", unique = true),
})
@lombok.Data
public class IdempotentResponseEntity implements Serializable {
    /**
     * 幂等键ID
     */
    @Id
    private String requestId;
    /**
     * 请求结果
     */
    private Object response;
    /**
     * 请求类型
     */
    private String requestType;
    /**
     * 创建时间
     */
    private Date createdTime;
    /**
     * 执行状态
     */
    private Integer executeStatus;

}

/*
 * Contract for processing a batch of idempotent response entities found in error, one list per
 * call.
 */
package com.melnetec.idempotent.enhance;

import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;

import java.util.List;

public interface IdempotentErrorDataEnhance {
    /**
     * 处理幂等错误数据
     */
    void enhance(List<NewIdempotentResponseEntity> idempotentResponseEntities);
}

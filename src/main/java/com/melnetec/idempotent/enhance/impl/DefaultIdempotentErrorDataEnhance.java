/*
 * Deletes from MongoDB each erroneous idempotent response entity it is handed, but only while its
 * own switch property is true. When the switch is false, calls do nothing.
 */
package com.melnetec.idempotent.enhance.impl;

import com.alibaba.fastjson.JSON;
import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.enhance.IdempotentErrorDataEnhance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("defaultIdempotentErrorDataEnhance")
public class DefaultIdempotentErrorDataEnhance implements IdempotentErrorDataEnhance {
    private static final Logger log = LoggerFactory.getLogger(DefaultIdempotentErrorDataEnhance.class);

    /**
     * The qualifier binds the MongoTemplate bean named idempotentMongoTemplate, so deletions go to
     * that template's database.
     */
    @Autowired
    @Qualifier("idempotentMongoTemplate")
    private MongoTemplate mongoTemplate;

    /**
     * 增强开关
     */
    @Value("${default.idempotent.enhance.switch:false}")
    private boolean defaultIdempotentEnhanceSwitch;


    @Override
    public void enhance(List<NewIdempotentResponseEntity> idempotentResponseEntities) {
        // The switch defaults to false when the property is absent. It is separate from the
        // scheduler's enhance.switch, so a scheduled run deletes rows only when both are true.
        if (!defaultIdempotentEnhanceSwitch) {
            return;
        }
        // Logging comes before the empty check, so a null or empty list is still logged, as null
        // or [].
        log.info("待删除的幂等对象为:{}",JSON.toJSONString(idempotentResponseEntities));
        if (CollectionUtils.isEmpty(idempotentResponseEntities)) {
            return;
        }
        // 删除幂等错误数据
        for (NewIdempotentResponseEntity idempotentResponse : idempotentResponseEntities) {
            // Each entity is removed on its own by its mapped id, not in one batch query.
            mongoTemplate.remove(idempotentResponse);
        }
    }

}

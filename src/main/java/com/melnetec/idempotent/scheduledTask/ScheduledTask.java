/*
 * Runs a sweep at second 0 of every minute, for example 10:00:00 and then 10:01:00. The sweep only
 * runs while enhance.switch is true. It loads erroneous idempotent entities through
 * OperationIdempotentCurd and passes that same list to every injected IdempotentErrorDataEnhance
 * bean in turn. A null or empty result ends the run early, so enhancers are never called with
 * nothing.
 */
package com.melnetec.idempotent.scheduledTask;

import com.alibaba.fastjson.JSON;
import com.melnetec.idempotent.dao.NewIdempotentResponseEntity;
import com.melnetec.idempotent.dao.OperationIdempotentCurd;
import com.melnetec.idempotent.enhance.IdempotentErrorDataEnhance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 幂等性定时任务
 */
@Component
public class ScheduledTask {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);

    @Autowired
    private OperationIdempotentCurd operationIdempotentCurd;

    /**
     * Spring fills this with every bean implementing the interface, in Spring's bean ordering,
     * which sets the order the enhancers run in.
     */
    @Autowired
    private List<IdempotentErrorDataEnhance> idempotentErrorDataEnhanceList;

    /**
     * 定时任务扫描开关
     */
    @Value("${enhance.switch:false}")
    private boolean enhanceSwitch;


    /**
     * 每分钟执行一次定时扫描
     */
    @Scheduled(cron = "0 */1 * * * ?")
    public void execute() {
        // The switch defaults to false, so the sweep does nothing until the property is set.
        if(!enhanceSwitch) {
            return;
        }
        log.info("开始执行幂等框架 兜底扫描未完结状态的任务");
        List<NewIdempotentResponseEntity> idempotentResponseEntities = operationIdempotentCurd.findNewIdempotentErrorData();
        if (CollectionUtils.isEmpty(idempotentResponseEntities)) {
            log.info("没有需要处理的幂等错误数据");
            return;
        }

        log.info("进行幂等增强处理的对象信息为:{}",JSON.toJSONString(idempotentResponseEntities));
        // All enhancers share one list instance, so a change one makes to it is seen by later
        // ones. An exception from one enhancer skips the rest and the closing log.
        for (IdempotentErrorDataEnhance enhance : idempotentErrorDataEnhanceList) {
            enhance.enhance(idempotentResponseEntities);
        }
        log.info("结束执行幂等框架 兜底扫描未完结状态的任务");
    }

}

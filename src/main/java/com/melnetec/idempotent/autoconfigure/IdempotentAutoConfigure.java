/*
 * Registers the beans the idempotency feature runs on: a MongoTemplate named
 * idempotentMongoTemplate built from the idempotent.* properties, the aspect, the MongoDB
 * data-access component, the retrying lookup and delete component, the scheduled task, the default
 * error-data enhancer and a bounded thread pool. Enabling retry is what makes the @Retryable
 * methods of IdempotentRetry re-run on failure, and enabling scheduling is what lets the scheduled
 * task fire. OperationIdempotentCurd selects its template by the bean name given here.
 */
package com.melnetec.idempotent.autoconfigure;

import com.melnetec.idempotent.annotation.aspect.IdempotentAspect;
import com.melnetec.idempotent.autoconfigure.properties.IdempotentProperties;
import com.melnetec.idempotent.dao.IdempotentRetry;
import com.melnetec.idempotent.dao.OperationIdempotentCurd;
import com.melnetec.idempotent.enhance.impl.DefaultIdempotentErrorDataEnhance;
import com.melnetec.idempotent.scheduledTask.ScheduledTask;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableConfigurationProperties(IdempotentProperties.class)
@EnableRetry
@EnableScheduling
public class IdempotentAutoConfigure {

    @Bean(name = "idempotentMongoTemplate")
    public MongoTemplate getMongoTemplate(IdempotentProperties idempotentProperties) {
        MongoClientOptions mongoClientOptions = new MongoClientOptions.Builder().build();
        // The port is unboxed to int here, so an unset idempotent.mongodbPort fails bean creation
        // at startup.
        ServerAddress serverAddress = new ServerAddress(idempotentProperties.getMongodbHost(), idempotentProperties.getMongodbPort());
        // The user is authenticated against the same database that the template later reads and
        // writes. The password must be set, since toCharArray is called on it directly.
        MongoCredential mongoCredential = MongoCredential.createCredential(idempotentProperties.getMongodbUserName(), idempotentProperties.getMongodbDatabase()
                , idempotentProperties.getMongodbPassword().toCharArray());
        // The template works only on the configured database, so idempotency records stay apart
        // from any other MongoTemplate the application defines.
        SimpleMongoDbFactory simpleMongoDbFactory = new SimpleMongoDbFactory(new MongoClient(serverAddress, mongoCredential, mongoClientOptions), idempotentProperties.getMongodbDatabase());
        return new MongoTemplate(simpleMongoDbFactory);
    }

    @Bean
    public IdempotentAspect idempotentAspect() {
        return new IdempotentAspect();
    }

    /**
     * Spring names a bean after its method, so this bean and the next are registered as
     * OperationIdempotentCurd and IdempotentRetry, with a capital first letter.
     */
    @Bean
    public OperationIdempotentCurd OperationIdempotentCurd() {
        return new OperationIdempotentCurd();
    }

    @Bean
    public IdempotentRetry IdempotentRetry() {
        return new IdempotentRetry();
    }

    @Bean
    public ScheduledTask scheduledTask() {
        return new ScheduledTask();
    }

    @Bean("defaultIdempotentErrorDataEnhance")
    public DefaultIdempotentErrorDataEnhance defaultIdempotentErrorDataEnhance() {
        return new DefaultIdempotentErrorDataEnhance();
    }

    /**
     * 异步执行库
     *
     * @return Executor
     */
    @Bean("idempotentExecutor")
    public Executor idempotentExecutor() {
        // 设置线程池参数信息
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // 核心线程数
        executor.setCorePoolSize(5);
        //最大线程数
        executor.setMaxPoolSize(10);
        //缓冲队列大小
        executor.setQueueCapacity(200);
        //线程名称前缀
        executor.setThreadNamePrefix("idempotent-executor-");
        // 线程池拒绝策略，抛出异常
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        //初始化信息
        executor.initialize();
        // initialize() has run, so the pool is usable as soon as it is returned. A sixth task is
        // queued rather than given a new thread, and extra threads up to 10 start only once the
        // 200 queue slots are full. With 10 running and 200 queued, the 211th submission is
        // rejected with an exception.
        return executor;
    }

}

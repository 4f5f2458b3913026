/*
 * Acts as the host for the starter and for both test contexts. OrderService.placeOrder is the
 * @EnsureIdempotent method the tests call, and it numbers successful orders from its own counter.
 * orderRunner feeds it each non-option argument when main starts the context. After the runner,
 * main drains the starter's executor and then closes the context.
 */
package com.melnetec.idempotent.example;

import com.melnetec.idempotent.annotation.EnsureIdempotent;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Plays the host application: sends each argument "requestId:amount" through an idempotent
 * service and prints what comes back, then ends.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        // the starter writes each response asynchronously: let those writes finish before closing
        ThreadPoolExecutor executor = context.getBean("idempotentExecutor", ThreadPoolTaskExecutor.class).getThreadPoolExecutor();
        // shutdown refuses new tasks but lets queued writes run. After 10 s the context closes
        // anyway, even if writes are still pending.
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        context.close();
    }

    @Bean
    public ApplicationRunner orderRunner(OrderService orderService) {
        return args -> {
            for (String item : args.getNonOptionArgs()) {
                // "a1:5" gives requestId "a1" and amount 5. Only the placeOrder call below is
                // inside the try.
                String[] parts = item.split(":");
                OrderRequest request = new OrderRequest();
                request.setRequestId(parts[0]);
                request.setAmount(Integer.valueOf(parts[1]));
                try {
                    System.out.println(item + " " + orderService.placeOrder(request));
                } catch (Exception e) {
                    System.out.println(item + " failed: " + e.getMessage());
                }
            }
        };
    }

    @Service
    public static class OrderService {

        /**
         * Responses served from the store never reach the body, so the counter moves only on real
         * successful runs.
         */
        private final AtomicInteger orders = new AtomicInteger();

        @EnsureIdempotent
        public String placeOrder(OrderRequest request) throws Exception {
            // Checked before the increment, so a rejected order uses up no number.
            if (request.getAmount() < 0) {
                throw new IllegalArgumentException("amount must not be negative: " + request.getAmount());
            }
            // For example, the third successful order for 10 gives "order 3 for 10", the shape
            // orderNumber parses.
            return "order " + orders.incrementAndGet() + " for " + request.getAmount();
        }
    }

    @lombok.Data
    public static class OrderRequest {

        private String requestId;

        private Integer amount;
    }
}

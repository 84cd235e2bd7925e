/*
 * Drives warm-up on background threads so the constructor returns at once: a coordinator thread
 * starts concurrency worker threads, each sending requestsPerThread copies of the context's
 * example marked as warm-up, joins them all, logs and only then sets warmedUp. With 3 threads and
 * 4 requests that is 12 predict calls before the flag turns true.
 */
package com.dravetor.predictor.process;

import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.workflow.WorkflowContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import lombok.extern.slf4j.Slf4j;

/**
 * Warms the predictor up with the context's example request before it serves: concurrency threads
 * each send requestsPerThread warm-up requests, then warmedUp is set, whatever they answered.
 * Disabled, warmedUp is set at once.
 */
@Slf4j
public class WarmupProcess {

    public WarmupProcess(WorkflowContext wc, WorkflowPredictor<?> predictor, AtomicBoolean warmedUp,
                         boolean enabled, int concurrency, int requestsPerThread) {
        if (!enabled) {
            warmedUp.set(true);
            return;
        }
        new Thread(() -> {
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < concurrency; i++) {
                Thread thread = new Thread(() -> {
                    for (int j = 0; j < requestsPerThread; j++) {
                        // Fetched on every pass; the copy below reuses its fields and adds the
                        // warm-up flag, which makes predict skip feature logging.
                        PredictRequest example = wc.getExample();
                        PredictRequest request = new PredictRequest(example.getRequestId(), example.getAccessToken(),
                                example.getResultLimit(), example.getCommonFeatures(), example.getRawInstances())
                                .setWarmupRequest(true);
                        try {
                            log.debug("warm-up {} answered {}", request.getRequestId(), predictor.predict(request).getStatus());
                        } catch (RuntimeException e) {
                            // Catching here keeps one thrown request from ending this thread's
                            // remaining requests.
                            log.warn("warm-up {} failed", request.getRequestId(), e);
                        }
                    }
                }, "warmup-" + i);
                thread.start();
                threads.add(thread);
            }
            try {
                for (Thread thread : threads) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                // An interrupt stops the joins early, yet warmedUp is still set below.
                Thread.currentThread().interrupt();
            }
            log.info("warm-up finished: {} threads x {} requests", concurrency, requestsPerThread);
            warmedUp.set(true);
        }, "warmup").start();
    }
}

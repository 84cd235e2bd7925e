/*
 * Checks that an enabled WarmupProcess makes concurrency times requestsPerThread successful
 * warm-up predictions before it sets its flag, and that a disabled one sets the flag at once
 * without predicting.
 */
package com.dravetor.predictor.process;

import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.Status;
import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.WorkflowPredictorTest;
import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.factory.PredictorFactory;
import com.dravetor.predictor.model.PmmlModel;
import com.dravetor.predictor.workflow.WorkflowContext;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WarmupProcessTest {

    @Test
    public void warmUpSendsEachThreadsExampleRequestsAndTheyAreScoredBeforeItIsDone() throws Exception {
        WorkflowContext wc = WorkflowPredictorTest.context();
        WorkflowPredictor<PmmlModel> loaded = PredictorFactory.predictor(new PredictorConfig(), wc);
        AtomicInteger warmupRequests = new AtomicInteger();
        // The null model and components go unused, since predict is overridden to delegate to a
        // loaded predictor and count successful warm-up answers; the default config is not
        // parallel, so no pool is created.
        WorkflowPredictor<PmmlModel> counting = new WorkflowPredictor<PmmlModel>(new PredictorConfig(), wc, null, null) {
            @Override
            public PredictResponse predict(PredictRequest request) {
                PredictResponse response = loaded.predict(request);
                if (request.isWarmupRequest() && response.getStatus() == Status.SUCCESS) {
                    warmupRequests.incrementAndGet();
                }
                return response;
            }
        };
        AtomicBoolean warmedUp = new AtomicBoolean();

        new WarmupProcess(wc, counting, warmedUp, true, 3, 4);
        // Polls for at most 100 × 50 ms, five seconds, since warm-up runs on its own threads.
        for (int i = 0; i < 100 && !warmedUp.get(); i++) {
            Thread.sleep(50);
        }

        assertTrue(warmedUp.get());
        assertEquals(12, warmupRequests.get());

        AtomicBoolean disabled = new AtomicBoolean();
        new WarmupProcess(wc, counting, disabled, false, 3, 4);
        assertTrue(disabled.get());
        // Still 12: the disabled process set its flag synchronously and sent nothing.
        assertEquals(12, warmupRequests.get());
    }
}

/*
 * Checks WorkflowPredictor end to end against churn.pmml and feature_schema.json on the test class
 * path: parallel and sequential runs agree, a slow or failing sub-request fails the response with
 * the expected message and error code, resultLimit keeps the top scores, logging respects the
 * warm-up flag, and ComponentProcessException bounds its codes. context and request are shared
 * helpers, also used by WarmupProcessTest.
 */
package com.dravetor.predictor;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.dravetor.predictor.carrier.RequestContext;
import com.dravetor.predictor.carrier.ResponsePayload;
import com.dravetor.predictor.component.Component;
import com.dravetor.predictor.component.PmmlComponent;
import com.dravetor.predictor.component.exception.ComponentProcessException;
import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.config.WorkflowConfig;
import com.dravetor.predictor.factory.PredictorFactory;
import com.dravetor.predictor.factory.WorkflowContextFactory;
import com.dravetor.predictor.model.PmmlModel;
import com.dravetor.predictor.workflow.WorkflowContext;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WorkflowPredictorTest {

    /**
     * The shipped feature schema and model.
     */
    public static WorkflowContext context() throws Exception {
        // Relative names that are not files in the working directory are read as class path
        // resources by WorkflowContextFactory.open.
        WorkflowConfig config = new WorkflowConfig();
        config.setFeatureSchemaPath("feature_schema.json");
        config.setModelLoadFormat("pmml");
        config.setModelUri("churn.pmml");
        return WorkflowContextFactory.workflowContext(config);
    }

    static PredictorConfig parallel(int level, long timeout) {
        PredictorConfig config = new PredictorConfig();
        config.setParallel(true);
        config.setParallelLevel(level);
        config.setTimeout(timeout);
        // Two threads for up to three sub-requests means a third one waits in the queue.
        config.setThreadPoolSize(2);
        return config;
    }

    /**
     * Five items by their raw features list, in schema order, the youngest (highest score) last.
     */
    static PredictRequest request(int resultLimit) {
        List<PredictItem> items = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // The first schema feature steps 70, 60, 50, 40, 30 from i0 to i4; the other two stay
            // fixed.
            items.add(new PredictItem().setId("i" + i).setRawFeaturesList(Arrays.asList(70 - 10 * i, 1000.0, "west")));
        }
        return new PredictRequest("r", "t", resultLimit, null, items);
    }

    static List<String> ids(PredictResponse response) {
        return response.getInstances().stream().map(PredictItem::getId).collect(Collectors.toList());
    }

    @Test
    public void parallelSubRequestsAnswerWhatOneRequestAnswers() throws Exception {
        WorkflowContext wc = context();
        PredictResponse sequential = PredictorFactory.predictor(new PredictorConfig(), wc).predict(request(0));
        // Level 2 over five items gives a part size of (5 + 1) / 2 = 3, so the sub-requests hold
        // i0 to i2 and i3 to i4, and their items come back in request order.
        PredictResponse parallel = PredictorFactory.predictor(parallel(2, 1000), wc).predict(request(0));

        assertEquals(Status.SUCCESS, parallel.getStatus());
        assertEquals(Arrays.asList("i0", "i1", "i2", "i3", "i4"), ids(parallel));
        assertEquals(sequential.getInstances(), parallel.getInstances());
    }

    @Test
    public void aLateOrFailingSubRequestFailsTheResponse() throws Exception {
        WorkflowContext wc = context();
        PmmlModel model = new PmmlModel(getClass().getResourceAsStream("/churn.pmml").readAllBytes());
        Component<PmmlModel> slowOnLastItem = new Component<PmmlModel>() {
            @Override
            public void process(RequestContext request, ResponsePayload<PmmlModel> response) {
                if (request.getItems().get(0).getId().equals("i4")) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public int getCode() {
                return 2;
            }
        };
        // Level 3 gives a size of (5 + 2) / 3 = 2, so parts [i0, i1], [i2, i3] and [i4]; only the
        // third starts with i4 and sleeps 2000 ms, past the 300 ms wait for it.
        WorkflowPredictor<PmmlModel> predictor = new WorkflowPredictor<>(parallel(3, 300), wc, model,
                Arrays.asList(slowOnLastItem, new PmmlComponent(model)));

        PredictResponse late = predictor.predict(request(0));
        assertEquals(Status.FAILURE, late.getStatus());
        assertEquals("sub-request 3 of 3 timed out after 300 ms", late.getMsg());

        PredictRequest invalid = request(0);
        invalid.getRawInstances().get(2).getRawFeaturesList().set(0, null);
        PredictResponse failed = predictor.predict(invalid);
        // Item i2 lies in the second part; the slow component passes it, PmmlComponent with code 1
        // throws code 1, formatted as 0101, and the third sub-request is never awaited.
        assertEquals("0101", failed.getErrorCode());
        assertTrue(failed.getMsg(), failed.getMsg().startsWith("sub-request 2 of 3 item i2 can't be scored"));
    }

    @Test
    public void resultLimitAnswersTheBestItemsHighestFirst() throws Exception {
        WorkflowPredictor<PmmlModel> predictor = PredictorFactory.predictor(new PredictorConfig(), context());

        // With a limit of 2 the two youngest items, which have the highest first scores, come
        // first; a limit of 0 keeps request order.
        assertEquals(Arrays.asList("i4", "i3"), ids(predictor.predict(request(2))));
        assertEquals(Arrays.asList("i0", "i1", "i2", "i3", "i4"), ids(predictor.predict(request(0))));
    }

    @Test
    public void featuresAndResponsesAreLoggedWhenEnabled() throws Exception {
        WorkflowContext wc = context();
        wc.setFeatureLoggingEnabled(true);
        wc.setResponseLoggingEnabled(true);
        wc.setFeaturePK("age");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(WorkflowPredictor.class)).addAppender(appender);
        WorkflowPredictor<PmmlModel> predictor = PredictorFactory.predictor(new PredictorConfig(), wc);

        predictor.predict(request(0));
        predictor.predict(request(0).setRequestId("warm").setWarmupRequest(true));

        List<String> logs = appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // Five feature lines and one response line for r, then only a response line for the
        // warm-up request, since feature logging skips warm-ups.
        assertEquals(7, logs.size());
        assertTrue(logs.get(0), logs.get(0).startsWith("request r item i0 pk 70 features {"));
        // A success carries no error code or message, so both print as null.
        assertTrue(logs.get(5), logs.get(5).startsWith("request r answered SUCCESS null null scores [i0=[0."));
        assertTrue(logs.get(6), logs.get(6).startsWith("request warm answered SUCCESS"));
    }

    @Test
    public void errorCodesOutside1To99AreRefused() {
        // Codes must fit the two digits that the errorCode format gives them.
        assertThrows(IllegalArgumentException.class, () -> new ComponentProcessException(0));
        assertThrows(IllegalArgumentException.class, () -> new ComponentProcessException(100, "too high"));
        assertEquals(99, new ComponentProcessException(99).getErrorCode());
    }
}

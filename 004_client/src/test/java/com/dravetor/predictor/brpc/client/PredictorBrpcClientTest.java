/*
 * Starts a real predictor service in-process on a loopback port and checks PredictorBrpcClient's
 * four calls. Predict must score items with the sample model, and one bad item must fail the whole
 * request. Describe must return the schemas and an example that predicts successfully, and
 * getWorkflow must return the component chain as JSON. The static helpers are shared with
 * EurekaPredictorBrpcClientTest.
 */
package com.dravetor.predictor.brpc.client;

import com.dravetor.predictor.PredictItem;
import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.PredictorDescription;
import com.dravetor.predictor.Status;
import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.brpc.config.PredictorConfigFactory;
import com.dravetor.predictor.brpc.service.PredictServiceImpl;
import com.dravetor.predictor.factory.PredictorFactory;
import com.dravetor.predictor.factory.WorkflowContextFactory;
import com.dravetor.predictor.workflow.WorkflowContext;
import io.brpc.server.RpcServer;
import io.brpc.server.RpcServerOptions;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PredictorBrpcClientTest {
    private static PredictorBrpcClient client;

    /**
     * Starts a predictor on the shipped settings, as PredictApp joins it, on a loopback port.
     */
    static RpcServer startServer(int port) throws Exception {
        // The one workflow context is passed both to the predictor and to the service, so both see
        // the same components.
        WorkflowContext wc = WorkflowContextFactory.workflowContext(PredictorConfigFactory.getWorkflowConfig());
        WorkflowPredictor<?> predictor = PredictorFactory.predictor(PredictorConfigFactory.getPredictorConfig(), wc);
        RpcServer rs = new RpcServer(port, new RpcServerOptions());
        rs.registerService(new PredictServiceImpl(wc, predictor));
        rs.start();
        return rs;
    }

    /**
     * Port 0 makes the OS choose a free port. The socket closes before returning so that the
     * server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * age is an Integer so a test can pass null for a missing feature. The keys are the three
     * columns the sample model reads.
     */
    static PredictItem item(String id, Integer age, double income, String region) {
        Map<String, Object> features = new HashMap<>();
        features.put("age", age);
        features.put("income", income);
        features.put("region", region);
        return new PredictItem().setId(id).setRawFeatures(features);
    }

    static PredictRequest request(PredictItem... items) {
        // Every request carries the id "r1", which the predict test expects to see echoed in the
        // response.
        return new PredictRequest("r1", "local", 0, new HashMap<>(), Arrays.asList(items));
    }

    /**
     * The sample model's probability of churn "yes".
     */
    static double churn(int age, double income, double regionCoefficient) {
        // Applies the logistic function to a linear score. For age 30, income 50000 and north
        // (0.3): 1.5 − 1.2 − 1 + 0.3 = −0.4, which gives about 0.401.
        return 1 / (1 + Math.exp(-(1.5 - 0.04 * age - 0.00002 * income + regionCoefficient)));
    }

    @BeforeClass
    public static void start() throws Exception {
        int port = freePort();
        // The server is never shut down and keeps serving until the JVM exits.
        startServer(port);
        client = new PredictorBrpcClient("127.0.0.1:" + port);
    }

    @Test
    public void predictScoresEachItemWithTheModel() {
        PredictResponse response = client.predict(request(item("a", 30, 50000, "north"), item("b", 60, 20000, "south")));

        assertEquals(Status.SUCCESS, response.getStatus());
        assertEquals("r1", response.getRequestId());
        PredictItem a = response.getInstances().get(0);
        PredictItem b = response.getInstances().get(1);
        assertEquals("a", a.getId());
        // Score 0 is the probability of "yes" and score 1 is its complement. The region
        // coefficients are 0.3 for north and −0.2 for south.
        assertEquals(churn(30, 50000, 0.3), a.getScores().get(0), 1e-9);
        assertEquals(1 - churn(30, 50000, 0.3), a.getScores().get(1), 1e-9);
        assertEquals(churn(60, 20000, -0.2), b.getScores().get(0), 1e-9);
    }

    @Test
    public void anItemTheModelCannotScoreFailsTheRequest() {
        // The second item has a null age. The whole request fails with code "0101" and a message
        // naming that item, and even the good item is not returned.
        PredictResponse response = client.predict(request(item("good", 30, 1, "west"), item("missing", null, 1, "west")));

        assertEquals(Status.FAILURE, response.getStatus());
        assertEquals("0101", response.getErrorCode());
        assertTrue(response.getMsg(), response.getMsg().startsWith("item missing"));
        assertTrue(response.getInstances().isEmpty());
    }

    @Test
    public void describeAnswersSchemasAndAnExample() {
        PredictorDescription description = client.describe();

        assertEquals(3, description.getSchemaTerms().size());
        assertEquals("region", description.getSchemaTerms().get(2).getName());
        assertEquals("double", description.getSchemas().get("income"));
        PredictItem example = description.getExample().getRawInstances().get(0);
        assertEquals("1", example.getId());
        // The example's features list follows schema order, with age as an Integer first and
        // region as a String third. The example is then sent to predict unchanged.
        assertTrue(example.getRawFeaturesList().get(0) instanceof Integer);
        assertTrue(example.getRawFeaturesList().get(2) instanceof String);
        assertEquals(Status.SUCCESS, client.predict(description.getExample()).getStatus());
    }

    @Test
    public void getWorkflowAnswersTheComponentChain() {
        String workflow = client.getWorkflow();

        // The JSON starts with PmmlComponent (code 1) and lists the model's inputs in schema
        // order.
        assertTrue(workflow, workflow.startsWith("[{\"name\":\"PmmlComponent\",\"code\":1,"));
        assertTrue(workflow, workflow.contains("\"inputs\":[\"age\",\"income\",\"region\"]"));
    }
}

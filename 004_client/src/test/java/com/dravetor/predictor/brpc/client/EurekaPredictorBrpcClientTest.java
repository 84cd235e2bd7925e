/*
 * Checks that EurekaPredictorBrpcClient finds predictor servers as children of a ZooKeeper path
 * and routes each request by its id. It also checks that a deleted node drops its server, that a
 * blank path is rejected, and that the client's ZooKeeper connection survives a server outage.
 * Servers, requests and ports come from the static helpers in PredictorBrpcClientTest.
 */
package com.dravetor.predictor.brpc.client;

import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.Status;
import io.brpc.server.RpcServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static com.dravetor.predictor.brpc.client.PredictorBrpcClientTest.freePort;
import static com.dravetor.predictor.brpc.client.PredictorBrpcClientTest.item;
import static com.dravetor.predictor.brpc.client.PredictorBrpcClientTest.request;
import static com.dravetor.predictor.brpc.client.PredictorBrpcClientTest.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EurekaPredictorBrpcClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a valid one-item request where only the id varies, so any difference in outcome comes
     * from routing.
     */
    private static PredictRequest requestWithId(String requestId) {
        return request(item("a", 30, 1, "north")).setRequestId(requestId);
    }

    /**
     * Any RuntimeException counts as no answer, so a request that reaches the stopped server reads
     * false instead of failing the test.
     */
    private static boolean answers(EurekaPredictorBrpcClient client, String requestId) {
        try {
            return client.predict(requestWithId(requestId)).getStatus() == Status.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    public void routesByRequestIdAmongRegisteredServersAndDropsAGoneOne() throws Exception {
        Properties config = new Properties();
        config.setProperty("clientPort", String.valueOf(freePort()));
        config.setProperty("clientPortAddress", "127.0.0.1");
        ZooKeeperServerEmbedded zkServer = ZooKeeperServerEmbedded.builder().baseDir(folder.getRoot().toPath())
                .configuration(config).exitHandler(ExitHandler.LOG_ONLY).build();
        zkServer.start(10000);
        String endpoints = zkServer.getConnectionString();
        ZooKeeper zk = new ZooKeeper(endpoints, 10000, null);
        zk.create("/predictor", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        RpcServer[] servers = new RpcServer[2];
        String[] nodes = new String[2];
        for (int i = 0; i < 2; i++) {
            int port = freePort();
            servers[i] = startServer(port);
            nodes[i] = "/predictor/127.0.0.1:" + port;
            zk.create(nodes[i], new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }
        EurekaPredictorBrpcClient client = new EurekaPredictorBrpcClient(endpoints, "/predictor");
        // The three schema terms of the sample model show the client reached a registered server.
        assertEquals(3, client.describe().getSchemaTerms().size());
        assertEquals(Status.SUCCESS, client.predict(requestWithId("r")).getStatus());

        // with the first server down but still registered, a request id answers or fails as its server does
        servers[0].shutdown();
        // Each of 20 random ids is sent twice. Matching outcomes show an id always maps to the
        // same server, and a mix of failures and successes shows ids spread over both servers,
        // including the stopped one. If ids split evenly, all 20 landing on one server has a
        // chance of about 2 in 2^20.
        int failed = 0;
        for (int i = 0; i < 20; i++) {
            String id = UUID.randomUUID().toString();
            boolean answered = answers(client, id);
            assertEquals(answered, answers(client, id));
            failed += answered ? 0 : 1;
        }
        assertTrue(failed > 0 && failed < 20);

        zk.delete(nodes[0], -1);
        boolean dropped = false;
        // Retries up to 50 rounds at 100 ms intervals until 10 random ids in a row all answer,
        // which means the stopped server has left the client's list.
        for (int attempt = 0; attempt < 50 && !dropped; attempt++) {
            Thread.sleep(100);
            dropped = true;
            for (int i = 0; i < 10; i++) {
                dropped &= answers(client, UUID.randomUUID().toString());
            }
        }
        assertTrue(dropped);

        // A path of only a space counts as blank. The message is the argument name followed by
        // "can't be blank".
        assertEquals("zookeeper path can't be blank",
                assertThrows(IllegalArgumentException.class, () -> new EurekaPredictorBrpcClient(endpoints, " ")).getMessage());

        // a lost connection keeps the discovering client, which reconnects by itself
        zk.close();
        // After the server stops, the same set of ZooKeeper SendThreads shows the discovering
        // client was kept rather than rebuilt.
        Supplier<Set<Thread>> sendThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().contains("SendThread")).collect(Collectors.toSet());
        Set<Thread> before = sendThreads.get();
        zkServer.close();
        Thread.sleep(1000);
        assertFalse(before.isEmpty());
        assertEquals(before, sendThreads.get());
    }
}

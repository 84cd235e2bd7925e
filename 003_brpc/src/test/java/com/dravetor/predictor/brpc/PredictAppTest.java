package com.dravetor.predictor.brpc;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.embedded.ExitHandler;
import org.apache.zookeeper.server.embedded.ZooKeeperServerEmbedded;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class PredictAppTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void versionPrintsTheVersionAndExits() throws Exception {
    // Each flag runs in a fresh JVM on the same class path, so the exit the flag triggers ends
    // only that process. stderr is merged so that out holds everything printed.
    for (String flag : new String[] {"-v", "--version"}) {
      Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
              "-cp", System.getProperty("java.class.path"), PredictApp.class.getName(), flag)
              .redirectErrorStream(true).start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

      assertEquals(0, process.waitFor());
      assertEquals("1.0.0", out.trim());
    }
  }

  @Test
  public void registersInZooKeeperAndReCreatesItsNodeWhenDeleted() throws Exception {
    int zkPort = freePort();
    ZooKeeperServerEmbedded zkServer = startZooKeeper(folder.newFolder(), zkPort);
    int port = freePort();
    Properties settings = new Properties();
    // Starts from the shipped predictor.properties on the test class path, then overrides the
    // port, turns warm-up off, turns registration on and points it at the embedded ZooKeeper.
    settings.load(getClass().getResourceAsStream("/predictor.properties"));
    settings.setProperty("server.port", String.valueOf(port));
    settings.setProperty("warmup_enabled", "false");
    settings.setProperty("eureka_enabled", "true");
    settings.setProperty("zk_endpoints", zkServer.getConnectionString());
    settings.setProperty("zk_path", "/predictor");
    File file = folder.newFile();
    try (OutputStream out = new FileOutputStream(file)) {
      settings.store(out, null);
    }
    // ConfigProvider reads this property once, when its class loads, so it must be set before
    // PredictApp.main runs. It stays set for the rest of this JVM.
    System.setProperty("config", file.getPath());
    Thread app = new Thread(() -> {
      try {
        PredictApp.main(new String[0]);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // A daemon thread keeps a serving main from holding the test JVM open after the test ends.
    app.setDaemon(true);
    app.start();

    ZooKeeper zk = new ZooKeeper(zkServer.getConnectionString(), 10000, null);
    String node = "/predictor/127.0.0.1:" + port;
    waitForNode(zk, node);
    // Version -1 deletes whatever version is there. The second wait then passes only if the app
    // notices the loss and creates the node again.
    zk.delete(node, -1);
    waitForNode(zk, node);

    // a lost connection keeps the registering client, which reconnects by itself
    zk.close();
    // ZooKeeper client I/O threads carry "SendThread" in their names. The test's own client is
    // already closed, so after the server stops, an unchanged set shows that no client was closed
    // and rebuilt.
    Supplier<Set<Thread>> sendThreads = () -> Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().contains("SendThread")).collect(Collectors.toSet());
    Set<Thread> before = sendThreads.get();
    zkServer.close();
    Thread.sleep(1000);
    assertFalse(before.isEmpty());
    assertEquals(before, sendThreads.get());

    // ZooKeeper back with data that doesn't know the session: it expires and a new client registers
    File data = folder.newFolder();
    // A throwaway server on a fresh data directory and another port seeds /predictor. Restarting
    // on zkPort with that data then has the parent node but no record of the app's session.
    ZooKeeperServerEmbedded seeding = startZooKeeper(data, freePort());
    zk = new ZooKeeper(seeding.getConnectionString(), 10000, null);
    zk.create("/predictor", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    for (int i = 0; i < 20; i++) { // past the last zxid that the app's client has seen, or it is refused
      zk.setData("/predictor", new byte[0], -1);
    }
    zk.close();
    seeding.close();
    // This reuses the app's original port, so its client reconnects here, finds its session
    // unknown and lets it expire. The app then registers again through a new client.
    zkServer = startZooKeeper(data, zkPort);
    zk = new ZooKeeper(zkServer.getConnectionString(), 10000, null);
    waitForNode(zk, node);
    zkServer.close();
  }

  private static ZooKeeperServerEmbedded startZooKeeper(File dir, int port) throws Exception {
    Properties zkConfig = new Properties();
    zkConfig.setProperty("clientPort", String.valueOf(port));
    zkConfig.setProperty("clientPortAddress", "127.0.0.1");
    ZooKeeperServerEmbedded zkServer = ZooKeeperServerEmbedded.builder().baseDir(dir.toPath())
            .configuration(zkConfig).exitHandler(ExitHandler.LOG_ONLY).build();
    zkServer.start(10000);
    return zkServer;
  }

  private static void waitForNode(ZooKeeper zk, String node) throws Exception {
    // Polls up to 100 times at 100 ms intervals. The final exists call fails the test with the
    // node path as its message.
    for (int i = 0; i < 100 && zk.exists(node, false) == null; i++) {
      Thread.sleep(100);
    }
    assertNotNull(node, zk.exists(node, false));
  }

  private static int freePort() throws Exception {
    // Port 0 makes the OS choose a free port. The socket closes before returning so the caller can
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}

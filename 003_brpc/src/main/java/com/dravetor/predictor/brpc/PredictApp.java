/*
 * Starts a prediction RPC server and, when enabled, advertises it in ZooKeeper. main builds the
 * workflow context and predictor from PredictorConfigFactory, then hands them and a shared
 * AtomicBoolean to WarmupProcess. It polls that flag until it reads true, and only then registers
 * PredictServiceImpl on an RpcServer bound to PORT and starts it, so no request is served before
 * warm-up. Registration writes an ephemeral node named after the host address and port, and
 * NodeWatcher keeps that node present across deletions and session expiry.
 */
package com.dravetor.predictor.brpc;

import com.dravetor.plugin.version.VersionArgInterceptor;
import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.brpc.config.ConfigProvider;
import com.dravetor.predictor.brpc.config.PredictorConfigFactory;
import com.dravetor.predictor.brpc.service.PredictService;
import com.dravetor.predictor.brpc.service.PredictServiceImpl;
import com.dravetor.predictor.factory.PredictorFactory;
import com.dravetor.predictor.factory.WorkflowContextFactory;
import com.dravetor.predictor.process.WarmupProcess;
import com.dravetor.predictor.workflow.WorkflowContext;
import com.dravetor.prophet.rest.utils.Validator;

import io.brpc.server.RpcServer;
import io.brpc.server.RpcServerOptions;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictApp {
  private static final Logger log = LoggerFactory.getLogger(PredictApp.class);
  /**
   * Read once at class load; the same value is the listening port and the suffix of the ZooKeeper
   * node name.
   */
  private static final int    PORT = ConfigProvider.getInt("server.port");

  private static final boolean EUREKA_ENABLED = ConfigProvider.getBoolean("eureka_enabled");
  private static final String  ZK_ENDPOINTS   = ConfigProvider.get("zk_endpoints");
  private static final String  ZK_PATH        = ConfigProvider.get("zk_path");

  private static final boolean WARMUP_ENABLED             = ConfigProvider.getBoolean("warmup_enabled");
  private static final int     WARMUP_CONCURRENCY         = ConfigProvider.getInt("warmup_concurrency");
  private static final int     WARMUP_REQUESTS_PER_THREAD = ConfigProvider.getInt("warmup_requests_per_thread");

  private static final byte[] EMPTY           = new byte[0];
  /**
   * Requested session timeout; the ZooKeeper server may negotiate a different value.
   */
  private static final int    SESSION_TIMEOUT = 30000; // in milliseconds


  public static void main(String[] args) throws Exception {
    VersionArgInterceptor.intercept(args);

    WorkflowContext  wc = WorkflowContextFactory.workflowContext(PredictorConfigFactory.getWorkflowConfig());
    WorkflowPredictor predictor = PredictorFactory.predictor(PredictorConfigFactory.getPredictorConfig(), wc);

    // make sure warmup finished before starting the predict service
    AtomicBoolean      warmedUp = new AtomicBoolean(false);
    // The flag is the only link between main and the warm-up; main depends on WarmupProcess
    // setting it to true, since nothing else in main does.
    new WarmupProcess(
            wc, predictor, warmedUp,
            WARMUP_ENABLED, WARMUP_CONCURRENCY, WARMUP_REQUESTS_PER_THREAD);
    // Checks every two seconds through sleepQuietly and logs each time, so startup blocks for as
    // long as the flag stays false.
    while (!warmedUp.get()) {
      log.info("warm up not finished yet");
      sleepQuietly();
    }

    PredictService    ps  = new PredictServiceImpl(wc, predictor);
    RpcServerOptions  rso = new RpcServerOptions();
    RpcServer         rs  = new RpcServer(PORT, rso);
    rs.registerService(ps);
    rs.start();

    // register itself on zookeeper, similar to Eureka
    if (EUREKA_ENABLED) {
      Validator.validateStringNotBlank(ZK_ENDPOINTS, "zookeeper endpoints");
      Validator.validateStringNotBlank(ZK_PATH, "zookeeper path");
      // With zk_path "/svc" and port 8080 the node becomes "/svc/<local IP>:8080", so each host
      // and port pair gets its own child node.
      String nodePath = String.format("%s/%s:%d",
                                      ZK_PATH, InetAddress.getLocalHost().getHostAddress(), PORT);
      log.info("eureka enabled, registering itself on zookeeper {} as {}...", ZK_ENDPOINTS, nodePath);
      ZooKeeper zk  = new ZooKeeper(ZK_ENDPOINTS, SESSION_TIMEOUT, null);
      // Only the last path segment is created, as a persistent node. NODEEXISTS is tolerated
      // because another instance can create it between the exists check and create; any other
      // error aborts startup.
      if (zk.exists(ZK_PATH, false) == null) {
        try {
          zk.create(ZK_PATH, EMPTY, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException e) {
          if (e.code() == KeeperException.Code.NODEEXISTS) {
            log.warn("{} already created, skipping...", ZK_PATH);
          } else {
            throw e;
          }
        }
      }
      // exists arms the watch even when the node is absent, so the create below produces a
      // NodeCreated event, on which NodeWatcher re-arms and logs the event as ignored.
      Stat stat = zk.exists(nodePath, new NodeWatcher(zk, nodePath));
      if (stat == null) {
        // ephemeral node will be deleted once the client gets disconnected;
        // the watcher re-creates it and sets itself again on every event
        zk.create(nodePath, EMPTY, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
      }
    }
    // wait() must hold the monitor it waits on; this keeps the main thread blocked after startup
    // while the server and ZooKeeper client threads run.
    synchronized (PredictApp.class) {
      PredictApp.class.wait();
    }
  }

  /**
   * Keeps this instance's ephemeral node present. Each callback re-arms the one-shot watch,
   * re-creates the node after NodeDeleted, and on session expiry swaps in a new client; zk is
   * volatile because process replaces it.
   */
  private static class NodeWatcher implements Watcher {
    private volatile ZooKeeper zk;
    private final String nodePath;

    public void process(WatchedEvent event) {
      // A disconnected client reconnects by itself; only an expired session, whose client is
      // already closed, needs a new one.
      if (event.getState() == Event.KeeperState.Expired) {
        log.warn("event {} indicates client state is {}, re-connecting...", event, event.getState());
        synchronized (this) {
          try {
            // The new client opens a new session. The expired session's ephemeral node is gone, so
            // it is created again below.
            zk = new ZooKeeper(ZK_ENDPOINTS, SESSION_TIMEOUT, null);
          } catch (IOException e) {
            log.error("failed to initialize connection to zk {}", ZK_ENDPOINTS, e);
            throw new RuntimeException(e);
          }
        }
        try {
          // Passing this arms the watch on the new client, which was created with no default
          // watcher.
          Stat stat = zk.exists(nodePath, this);
          if (stat == null) {
            zk.create(nodePath, EMPTY, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (KeeperException e) {
          if (e.code() == KeeperException.Code.NODEEXISTS) {
            log.warn("{} already created, skipping...", nodePath);
          } else {
            throw new RuntimeException(e);
          }
        }
        // Expiry is fully handled above, including the new watch, so the shared re-arm step below
        // is skipped.
        return;
      }
      // Runs for every event other than expiry, including connection-state events, so each
      // callback leaves a watch set unless this call throws.
      try {
        // one-off watcher, need to set the watcher again
        zk.exists(nodePath, this);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (KeeperException e) {
        log.error("failed to re-add watch on {}", nodePath, e);
        throw new RuntimeException(e);
      }
      // Because the watch was re-armed first, the create below fires NodeCreated on this watcher,
      // and that event lands in the else branch.
      if (event.getType() == Event.EventType.NodeDeleted) {
        try {
          log.warn("event {} indicates {} deleted, re-creating...", event, nodePath);
          zk.create(nodePath, EMPTY, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (KeeperException e) {
          if (e.code() == KeeperException.Code.NODEEXISTS) {
            log.warn("{} already created, skipping...", nodePath);
          } else {
            throw new RuntimeException(e);
          }
        }
      } else {
        log.warn("got event {}, ignoring...", event);
      }
    }

    public NodeWatcher(ZooKeeper zk, String nodePath) {
      this.zk = zk;
      this.nodePath = nodePath;
    }
  }

  /**
   * Restores the interrupt flag instead of throwing, so main's warm-up loop keeps polling.
   */
  private static void sleepQuietly() {
    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

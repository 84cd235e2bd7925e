/*
 * Keeps a concurrent map from endpoint strings to per-server PredictorBrpcClient instances, built
 * from the children of a ZooKeeper path, and routes each call to one of those clients. The
 * constructor opens a session and runs discover(). discover() lists the children with a fresh
 * one-shot watcher, adds clients for new endpoints and drops entries no longer listed.
 * EurekaWatcher runs discover() again when the children change, or after session expiry once it
 * has opened a new ZooKeeper handle; for any other event it only re-arms the watch. predict picks
 * a client by an FNV hash of the request id, while describe and getWorkflow hash a random UUID
 * instead.
 */
package com.dravetor.predictor.brpc.client;

import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.PredictorDescription;
import com.dravetor.predictor.brpc.client.utils.FNVHash;
import com.dravetor.predictor.client.PredictorClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers predictor servers registered under a zookeeper path.
 */
public class EurekaPredictorBrpcClient implements PredictorClient {
    private static final Logger log = LoggerFactory.getLogger(EurekaPredictorBrpcClient.class);
    private static final int SESSION_TIMEOUT = 10000;
    private static final Predicate<String> ENDPOINT_PREDICATE = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{4,5}$")
            .asPredicate();

    private final String zkEndpoints;
    private final String zkPath;
    /**
     * Written by discover() on the ZooKeeper event thread while predict threads read it, hence a
     * concurrent map.
     */
    private volatile Map<String, PredictorClient> map;
    /**
     * Replaced by EurekaWatcher after session expiry and read by discover(), so the new handle
     * must be visible across threads.
     */
    private volatile ZooKeeper zk;

    public EurekaPredictorBrpcClient(String zkEndpoints, String zkPath) {
        if (StringUtils.isBlank(zkEndpoints)) {
            throw new IllegalArgumentException("zookeeper endpoints can't be blank");
        }
        if (StringUtils.isBlank(zkPath)) {
            throw new IllegalArgumentException("zookeeper path can't be blank");
        }
        this.zkEndpoints = zkEndpoints;
        this.zkPath = zkPath;
        try {
            // With no default watcher, only the EurekaWatcher that discover() registers reacts to
            // this session's events.
            this.zk = new ZooKeeper(zkEndpoints, SESSION_TIMEOUT, null);
        } catch (IOException e) {
            log.error("failed to initialize connection to zk {}", zkEndpoints, e);
            throw new RuntimeException(e);
        }
        // discover() reads and updates map, so it must exist before the call below.
        this.map = Maps.newConcurrentMap();
        // A KeeperException here, such as a missing zkPath, leaves the constructor wrapped in a
        // RuntimeException.
        discover();
    }

    private void discover() {
        try {
            List<String> childNodes = zk.getChildren(zkPath, new EurekaWatcher());
            // filter invalid endpoints
            childNodes = childNodes.stream().filter(ENDPOINT_PREDICATE).collect(Collectors.toList());
            // Starts with every known endpoint and loses each one still listed. For example, with
            // map {A,B} and children [B,C], C is added and A is removed.
            Set<String> toDelete = Sets.newHashSet(map.keySet());
            for (String path : childNodes) {
                log.debug("found available server {}", path);
                toDelete.remove(path);
                if (map.containsKey(path)) {
                    continue;
                }
                log.info("found new available server {}", path);
                // The new client calls describe() on that server in its constructor; a
                // RuntimeException from it leaves discover() before this pass finishes.
                map.put(path, new PredictorBrpcClient(path));
            }
            if (!toDelete.isEmpty()) {
                log.warn("removing gone servers {}", toDelete);
                toDelete.forEach(map::remove);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the map keeps its previous contents.
            Thread.currentThread().interrupt();
        } catch (KeeperException e) {
            log.error("failed to discover servers from {} under {}", zkEndpoints, zkPath, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public PredictResponse predict(PredictRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request can't be null");
        }
        // The request id picks the server, so equal ids hash to the same position in the current
        // client list.
        return getClient(request.getRequestId()).predict(request);
    }

    @Override
    public PredictorDescription describe() {
        return getClient().describe();
    }

    @Override
    public String getWorkflow() {
        return getClient().getWorkflow();
    }

    private PredictorClient getClient() {
        return getClient(UUID.randomUUID().toString());
    }

    private PredictorClient getClient(String uuid) {
        // Empty until discover() has found at least one endpoint that passes the filter.
        if (map.isEmpty()) {
            throw new IllegalStateException("no remote server available");
        }
        if (map.size() == 1) {
            return map.values().iterator().next();
        }
        // distribute requests according to their uuids
        List<PredictorClient> clients = Lists.newArrayList(map.values());
        // A negative hash gives a negative remainder, e.g. -7 % 3 == -1, and abs maps it to 1; the
        // magnitude is always below size, so the index is in range.
        int index = (int) Math.abs(FNVHash.hash64(uuid) % clients.size());
        return clients.get(index);
    }

    private class EurekaWatcher implements Watcher {

        @Override
        public void process(WatchedEvent event) {
            // A disconnected client reconnects by itself; only an expired session, whose client is
            // already closed, needs a new one.
            if (event.getState() == Event.KeeperState.Expired) {
                // reconnect
                log.warn("event {} indicates client state is {}, re-connecting...",
                        event, event.getState());
                synchronized (this) {
                    try {
                        // The expired client's session timeout reads 0, so the new session asks for
                        // SESSION_TIMEOUT. discover() below reconciles the map and re-installs the
                        // watch.
                        zk = new ZooKeeper(zkEndpoints, SESSION_TIMEOUT, null);
                    } catch (IOException e) {
                        log.error("failed to initialize connection to zk {}",
                                zkEndpoints, e);
                        throw new RuntimeException(e);
                    }
                }
                discover();
            } else if (event.getType() == Event.EventType.NodeChildrenChanged) {
                // server changed
                log.info("children changed under {}, re-creating client list...", zkPath);
                // discover() registers a new EurekaWatcher, because each ZooKeeper watch fires
                // only once.
                discover();
            } else {
                log.warn("got event {}, ignoring...", event);
                // re-add on same zk client
                try {
                    // Re-arms this same watcher and discards the returned children, so the map
                    // stays as it is.
                    zk.getChildren(zkPath, this);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (KeeperException e) {
                    log.error("failed to re-add watch on {}", zkPath, e);
                    throw new RuntimeException(e);
                }
            }
        }
    }
}

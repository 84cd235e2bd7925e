/*
 * Talks to one server endpoint through a brpc proxy of PredictService, converting between the
 * project's Java types and PredictInterface protobuf messages. The constructor builds the RPC
 * client and calls describe() straight away to fetch the server's schema terms. It then checks
 * those terms and keeps them, because request conversion encodes features against that list. If
 * anything in this setup throws, the RPC client is stopped before the exception is rethrown.
 * Overloaded convert methods turn responses and the description, including its example request,
 * back into Java objects.
 */
package com.dravetor.predictor.brpc.client;

import com.dravetor.predictor.PredictItem;
import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.PredictorDescription;
import com.dravetor.predictor.Status;
import com.dravetor.predictor.brpc.service.PredictService;
import com.dravetor.predictor.client.PredictorClient;
import com.dravetor.predictor.generated.PredictInterface;
import com.dravetor.predictor.utils.PBFeaturesConverter;
import com.dravetor.predictor.utils.Schema;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.brpc.client.DefaultRpcClient;
import io.brpc.client.RpcClient;
import io.brpc.client.RpcClientOptions;
import io.brpc.client.RpcProxy;
import io.brpc.client.loadbalance.LoadBalanceType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictorBrpcClient implements PredictorClient {
    private static final Logger log = LoggerFactory.getLogger(PredictorBrpcClient.class);
    private static final int DEFAULT_TIMEOUT_MILLIS = 1000;
    /**
     * One empty message is reused as the argument of every call that takes no input.
     */
    private static final PredictInterface.PlaceHolder PH = PredictInterface.PlaceHolder.newBuilder().build();

    private final String serverEndpoints;
    private final List<Schema> schemas;
    private final PredictService predictService;

    /**
     * Construct a client with default read and write timeout(1000ms).
     *
     * @param serverEndpoints  server endpoint
     */
    public PredictorBrpcClient(String serverEndpoints) {
        this(serverEndpoints, DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Construct a client.
     *
     * @param serverEndpoints  server endpoint
     * @param readTimeoutMillis  read timeout in millisecond
     * @param writeTimeoutMillis  write timeout in millisecond
     */
    public PredictorBrpcClient(String serverEndpoints, int readTimeoutMillis,
            int writeTimeoutMillis) {
        if (StringUtils.isBlank(serverEndpoints)) {
            throw new IllegalArgumentException("server endpoints can't be blank");
        }
        // Zero passes this check; only negative values are rejected.
        if ((readTimeoutMillis < 0) || (writeTimeoutMillis < 0)) {
            throw new IllegalArgumentException("read and write timeout can't be negative");
        }
        this.serverEndpoints = serverEndpoints;
        RpcClientOptions rco = new RpcClientOptions();
        rco.setProtocolType(1);
        rco.setLoadBalanceType(LoadBalanceType.WEIGHT.getId());
        rco.setWriteTimeoutMillis(writeTimeoutMillis);
        rco.setReadTimeoutMillis(readTimeoutMillis);
        RpcClient rc = new DefaultRpcClient(serverEndpoints, rco);
        predictService = RpcProxy.getProxy(rc, PredictService.class);

        // A failed description or schema check stops the client before the exception leaves.
        try {
            // describe() runs while schemas is still unset, which is why the example conversion in
            // convert(PredictorDescription) falls back to the description's own terms.
            PredictorDescription pd = describe();
            schemas = pd.getSchemaTerms();
            if ((schemas == null) || schemas.isEmpty()) {
                throw new IllegalArgumentException("schema list can't be null or empty");
            }
            for (Schema schema : schemas) {
                if (schema == null) {
                    throw new IllegalArgumentException("schema can't be null");
                }
                if (StringUtils.isBlank(schema.getName()) || StringUtils.isBlank(schema.getType())) {
                    throw new IllegalArgumentException("schema name and type can't be blank");
                }
            }
        } catch (RuntimeException e) {
            rc.stop();
            throw e;
        }
    }

    @Override
    public PredictResponse predict(PredictRequest request) {
        PredictInterface.PredictRequest req = convert(request);
        PredictInterface.PredictResponse res = predictService.predict(req);
        return convert(res);
    }

    @Override
    public PredictorDescription describe() {
        return convert(predictService.describe(PH));
    }

    @Override
    public String getWorkflow() {
        return predictService.getWorkflow(PH).getDescription();
    }

    private PredictInterface.PredictRequest convert(PredictRequest request) {
        PredictInterface.PredictRequest.Builder builder = PredictInterface.PredictRequest.newBuilder();
        // Protobuf setters reject null, so a request whose id or access token is null fails here
        // with a NullPointerException.
        builder.setRequestId(request.getRequestId())
                .setDebug(request.isDebug())
                .setResultLimit(request.getResultLimit())
                .setAccessToken(request.getAccessToken());
        if (request.getRawInstances() != null) {
            for (PredictItem item : request.getRawInstances()) {
                PredictInterface.PredictRequestItem.Builder itemBuilder = PredictInterface.PredictRequestItem.newBuilder()
                        .setId(item.getId());
                // A non-empty raw feature list is encoded as it is and never merged with common
                // features; otherwise the item's feature map is used.
                if (item.getRawFeaturesList() != null && !item.getRawFeaturesList().isEmpty()) {
                    itemBuilder.setRawFeatures(PBFeaturesConverter.convert(schemas, item.getRawFeaturesList()));
                } else {
                    if (request.getCommonFeatures() != null && !request.getCommonFeatures().isEmpty()) {
                        // Common features go in first and item features overwrite them. For
                        // example, common {age:30, city:x} with item {age:25} gives {age:25,
                        // city:x}.
                        Map<String, Object> merged = Maps.newHashMapWithExpectedSize(item.getRawFeatures().size()
                                + request.getCommonFeatures().size());
                        merged.putAll(request.getCommonFeatures());
                        merged.putAll(item.getRawFeatures());
                        // Replaces the caller's item map with the merged one, so the
                        // PredictRequest passed in is changed.
                        item.setRawFeatures(merged);
                    }
                    itemBuilder.setRawFeatures(PBFeaturesConverter.convert(schemas, item.getRawFeatures()));
                }
                builder.addRawInstances(itemBuilder.build());
            }
        }
        return builder.build();
    }

    /**
     * Used only for the example request inside a description; features become lists encoded
     * against the given schemas.
     */
    private PredictRequest convert(PredictInterface.PredictRequest request, List<Schema> schemas) {
        PredictRequest converted = new PredictRequest()
                .setAccessToken(request.getAccessToken())
                .setIsDebug(request.getDebug())
                .setRequestId(request.getRequestId())
                .setResultLimit(request.getResultLimit());
        converted.setRawInstances(Lists.newArrayListWithCapacity(request.getRawInstancesCount()));
        for (PredictInterface.PredictRequestItem pri : request.getRawInstancesList()) {
            PredictItem item = new PredictItem().setId(pri.getId());
            if (pri.getRawFeatures() != null) {
                item.setRawFeaturesList(PBFeaturesConverter.convertAsList(
                        Optional.ofNullable(this.schemas).orElse(schemas), pri.getRawFeatures()));
            }
            converted.getRawInstances().add(item);
        }
        return converted;
    }

    private PredictResponse convert(PredictInterface.PredictResponse res) {
        PredictResponse response = new PredictResponse()
                .setRequestId(res.getRequestId())
                .setMsg(res.getMsg())
                .setStatus(Status.findByValue(res.getStatus().getNumber()))
                .setErrorCode(res.getErrorCode());
        if (res.getInstancesList() != null) {
            List<PredictItem> items = Lists.newArrayListWithCapacity(res.getInstancesCount());
            for (PredictInterface.PredictResponseItem item : res.getInstancesList()) {
                // Only the id and scores of each result item are carried over.
                items.add(new PredictItem().setId(item.getId()).setScores(item.getScoresList()));
            }
            response.setInstances(items);
        }
        return response;
    }

    private PredictorDescription convert(PredictInterface.PredictorDescription pd) {
        PredictorDescription converted = new PredictorDescription();
        converted.setPredictPath(pd.getPredictPath());
        // Keeps both the schema map and the ordered schema terms; the constructor validates only
        // the terms.
        converted.setSchemas(pd.getSchemasMap());
        if (pd.getSchemaTermsList() != null) {
            converted.setSchemaTerms(pd.getSchemaTermsList().stream()
                    .map(schema -> new Schema(schema.getName(), schema.getType()))
                    .collect(Collectors.toList()));
        }
        if (pd.getExample() != null) {
            // Passes the freshly converted terms so the example can be decoded before this client
            // has stored any schemas.
            converted.setExample(convert(pd.getExample(), converted.getSchemaTerms()));
        }
        return converted;
    }

    /**
     * Returns the list checked in the constructor itself, not a copy.
     */
    public List<Schema> getSchemas() {
        return schemas;
    }
}

package com.dravetor.predictor;

import com.dravetor.predictor.carrier.RequestContext;
import com.dravetor.predictor.carrier.ResponsePayload;
import com.dravetor.predictor.component.Component;
import com.dravetor.predictor.component.exception.ComponentProcessException;
import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.model.InMemoryModel;
import com.dravetor.predictor.workflow.WorkflowContext;
import com.dravetor.prophet.core.element.Table;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs the component chain over each request, with the model in a ResponsePayload that the
 * components share. With parallel on, a request's items are split into at most parallelLevel
 * sub-requests that run on one pool shared by all requests.
 */
@Slf4j
public class WorkflowPredictor<M extends InMemoryModel> {

    private final PredictorConfig config;
    private final WorkflowContext wc;
    private final M model;
    private final List<Component<M>> components;
    private final ExecutorService pool;

    public WorkflowPredictor(PredictorConfig config, WorkflowContext wc, M model, List<Component<M>> components) {
        this.config = config;
        this.wc = wc;
        this.model = model;
        this.components = components;
        this.pool = config.isParallel() ? Executors.newFixedThreadPool(config.getThreadPoolSize()) : null;
    }

    public PredictResponse predict(PredictRequest request) {
        List<PredictItem> items = new ArrayList<>();
        if (request.getRawInstances() != null) {
            for (PredictItem item : request.getRawInstances()) {
                items.add(prepare(item, request.getCommonFeatures()));
            }
        }
        if (wc.isFeatureLoggingEnabled() && !request.isWarmupRequest()) {
            for (PredictItem item : items) {
                log.info("request {} item {} pk {} features {}",
                        request.getRequestId(), item.getId(), item.getPkValue(), item.getRawFeatures());
            }
        }
        PredictResponse response = pool == null ? process(request, items) : processInParallel(request, items);
        if (response == null) {
            response = new PredictResponse(Status.SUCCESS, null, limit(items, request.getResultLimit()))
                    .setRequestId(request.getRequestId());
        }
        if (wc.isResponseLoggingEnabled()) {
            log.info("request {} answered {} {} {} scores {}", response.getRequestId(), response.getStatus(),
                    response.getErrorCode(), response.getMsg(), response.getInstances() == null ? null
                            : response.getInstances().stream().map(item -> item.getId() + "=" + item.getScores())
                            .collect(Collectors.toList()));
        }
        return response;
    }

    /**
     * With resultLimit above 0, that many items with the highest first score, highest first.
     */
    private static List<PredictItem> limit(List<PredictItem> items, int resultLimit) {
        if (resultLimit <= 0) {
            return items;
        }
        return items.stream()
                .sorted(Comparator.comparing((PredictItem item) -> item.getScores().get(0)).reversed())
                .limit(resultLimit)
                .collect(Collectors.toList());
    }

    /**
     * Splits items into at most parallelLevel sub-requests and waits at most timeout ms for each;
     * answers null when all succeed, or else the first failure, naming its sub-request.
     */
    private PredictResponse processInParallel(PredictRequest request, List<PredictItem> items) {
        int size = (items.size() + config.getParallelLevel() - 1) / config.getParallelLevel();
        List<Future<PredictResponse>> futures = new ArrayList<>();
        for (List<PredictItem> part : Lists.partition(items, Math.max(size, 1))) {
            futures.add(pool.submit(() -> process(request, part)));
        }
        for (int i = 0; i < futures.size(); i++) {
            PredictResponse failure;
            try {
                failure = futures.get(i).get(config.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                failure = failure(request, "timed out after " + config.getTimeout() + " ms");
            } catch (ExecutionException e) {
                failure = failure(request, "failed: " + e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = failure(request, "was interrupted");
            }
            if (failure != null) {
                futures.forEach(future -> future.cancel(true));
                return failure.setMsg("sub-request " + (i + 1) + " of " + futures.size() + " " + failure.getMsg());
            }
        }
        return null;
    }

    private static PredictResponse failure(PredictRequest request, String msg) {
        return new PredictResponse(Status.FAILURE, msg, null).setRequestId(request.getRequestId());
    }

    /**
     * A new item with the request item's id and its features: the raw features map, or else the
     * raw features list matched to the feature schemas by position, over the common features.
     */
    private PredictItem prepare(PredictItem item, Map<String, Object> commonFeatures) {
        Map<String, Object> features = new HashMap<>();
        if (commonFeatures != null) {
            features.putAll(commonFeatures);
        }
        if (item.getRawFeatures() != null) {
            features.putAll(item.getRawFeatures());
        } else if (item.getRawFeaturesList() != null) {
            List<Table.SchemaTerm> schemas = wc.getFeatureSchemas();
            for (int i = 0; i < schemas.size(); i++) {
                features.put(schemas.get(i).getName(), item.getRawFeaturesList().get(i));
            }
        }
        return new PredictItem().setId(item.getId()).setRawFeatures(features)
                .setPkValue(features.get(wc.getFeaturePK()));
    }

    /**
     * Runs every component over items; answers null on success, or the failure of the first
     * component that throws, with the component's code and the exception's code as errorCode.
     */
    private PredictResponse process(PredictRequest request, List<PredictItem> items) {
        RequestContext context = new RequestContext();
        context.setRequestId(request.getRequestId());
        context.setItems(items);
        context.setCommonFeatures(request.getCommonFeatures());
        context.setResultLimit(request.getResultLimit());
        context.setDebug(request.isDebug());
        context.setWarmup(request.isWarmupRequest());
        ResponsePayload<M> payload = new ResponsePayload<>();
        payload.setModel(model);
        for (Component<M> component : components) {
            try {
                component.process(context, payload);
            } catch (ComponentProcessException e) {
                return failure(request, e.getMessage()).setErrorCode(String.format("%02d%02d", component.getCode(), e.getErrorCode()));
            }
        }
        return null;
    }

    /**
     * The component chain: each component's name, code and description.
     */
    public String toJson() {
        JsonArray chain = new JsonArray();
        for (Component<M> component : components) {
            JsonObject json = new JsonObject();
            json.addProperty("name", component.getName());
            json.addProperty("code", component.getCode());
            json.add("describe", JsonParser.parseString(component.describe()));
            chain.add(json);
        }
        return chain.toString();
    }
}

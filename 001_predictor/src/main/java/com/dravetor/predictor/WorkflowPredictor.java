package com.dravetor.predictor;

import com.dravetor.predictor.carrier.RequestContext;
import com.dravetor.predictor.carrier.ResponsePayload;
import com.dravetor.predictor.component.Component;
import com.dravetor.predictor.component.exception.ComponentProcessException;
import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.model.InMemoryModel;
import com.dravetor.predictor.workflow.WorkflowContext;
import com.dravetor.prophet.core.element.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs the component chain over each request, with the model in a ResponsePayload that the
 * components share.
 */
@Slf4j
public class WorkflowPredictor<M extends InMemoryModel> {

    private final PredictorConfig config;
    private final WorkflowContext wc;
    private final M model;
    private final List<Component<M>> components;

    public WorkflowPredictor(PredictorConfig config, WorkflowContext wc, M model, List<Component<M>> components) {
        this.config = config;
        this.wc = wc;
        this.model = model;
        this.components = components;
    }

    public PredictResponse predict(PredictRequest request) {
        List<PredictItem> items = new ArrayList<>();
        if (request.getRawInstances() != null) {
            for (PredictItem item : request.getRawInstances()) {
                items.add(prepare(item, request.getCommonFeatures()));
            }
        }
        PredictResponse failure = process(request, items);
        if (failure != null) {
            return failure;
        }
        return new PredictResponse(Status.SUCCESS, null, items).setRequestId(request.getRequestId());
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
                return new PredictResponse(Status.FAILURE, e.getMessage(), null)
                        .setRequestId(request.getRequestId())
                        .setErrorCode(String.format("%02d%02d", component.getCode(), e.getErrorCode()));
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

/*
 * Adapts a workflow predictor to a generated protobuf service interface. Each protobuf request is
 * converted into an internal PredictRequest and passed to the predictor, and the internal response
 * is converted back, with raw features mapped through the schemas read from the workflow context.
 * The describe and getWorkflow calls build their answers on first use and cache them in volatile
 * fields under a class-wide lock. The schema list is fixed at construction.
 */
package com.dravetor.predictor.brpc.service;

import com.dravetor.predictor.PredictItem;
import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.generated.PredictInterface;
import com.dravetor.predictor.utils.PBFeaturesConverter;
import com.dravetor.predictor.utils.Schema;
import com.dravetor.predictor.workflow.WorkflowContext;
import com.dravetor.prophet.rest.utils.Validator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PredictServiceImpl implements PredictService {
    /**
     * Shared immutable empty map that is set as the common features of every converted request, so
     * those requests carry no common features.
     */
    private static final Map<String, Object> EMPTY = ImmutableMap.of();

    private final WorkflowContext wc;
    private final List<Schema> schemas;
    private final WorkflowPredictor predictor;
    /**
     * Lazily built caches. They are volatile so that the double-checked locking in describe and
     * getWorkflow hands fully built objects to other threads.
     */
    private volatile PredictInterface.PredictorDescription pd = null;
    private volatile PredictInterface.WorkflowDescription wd = null;

    public PredictServiceImpl(WorkflowContext wc, WorkflowPredictor predictor) {
        Validator.validateObjectNotNull(wc, "workflow context");
        Validator.validateObjectNotNull(predictor, "predictor");
        // Rejects a schema list that is empty or holds a null entry before the stream below
        // dereferences each entry.
        Validator.validateCollectionNotEmptyContainsNoNull(wc.getFeatureSchemas(), "schema list");
        this.wc = wc;
        // Copies each schema with its type lowercased, so a type of "FLOAT" becomes "float". This
        // copy is what describe reports and what the feature converters receive.
        this.schemas = wc.getFeatureSchemas()
                .stream()
                .map(x -> new Schema(x.getName(), x.getType().toLowerCase()))
                .collect(Collectors.toList());
        this.predictor = predictor;
    }

    @Override
    public PredictInterface.PredictResponse predict(PredictInterface.PredictRequest request) {
        PredictRequest req = convert(request);
        PredictResponse res = predictor.predict(req);
        return convert(res);
    }

    @Override
    public PredictInterface.PredictorDescription describe(PredictInterface.PlaceHolder ph) {
        // The unlocked check skips the lock once pd is set. The second check inside the lock stops
        // two threads that both saw null from building it twice. The lock is the class object, so
        // every instance shares it.
        if (pd == null) {
            synchronized (PredictServiceImpl.class) {
                if (pd == null) {
                    PredictInterface.PredictorDescription.Builder builder = PredictInterface.PredictorDescription.newBuilder()
                            .setPredictPath("");

                    for (Schema schema : schemas) {
                        builder.addSchemaTerms(PredictInterface.Schema.newBuilder()
                                .setName(schema.getName())
                                .setType(schema.getType())
                                .build());
                        // Each schema is published twice: as an ordered term and as a name-to-type
                        // map entry. A duplicate name therefore yields two terms but only one map
                        // entry.
                        builder.putSchemas(schema.getName(), schema.getType());
                    }

                    PredictRequest pr = wc.getExample();
                    // The example must hold at least one raw instance. Only the first one is used.
                    PredictItem pi = pr.getRawInstances().get(0);

                    PredictInterface.PredictRequest.Builder rb = PredictInterface.PredictRequest.newBuilder()
                            .setRequestId(pr.getRequestId())
                            .setDebug(pr.isDebug())
                            .setResultLimit(pr.getResultLimit())
                            .setAccessToken(pr.getAccessToken());
                    PredictInterface.PredictRequestItem.Builder rib = PredictInterface.PredictRequestItem.newBuilder().setId(pi.getId());

                    // Values are gathered in schema order so that the list lines up position by
                    // position with schemas when passed to the converter.
                    List<Object> features = Lists.newArrayListWithCapacity(schemas.size());
                    for (Schema schema : schemas) {
                        features.add(pi.getRawFeatures().get(schema.getName()));
                    }
                    rib.setRawFeatures(PBFeaturesConverter.convert(schemas, features));
                    rb.addRawInstances(rib.build());

                    builder.setExample(rb.build());
                    pd = builder.build();
                }
            }
        }
        return pd;
    }

    @Override
    public PredictInterface.WorkflowDescription getWorkflow(PredictInterface.PlaceHolder ph) {
        if (wd == null) {
            synchronized (PredictServiceImpl.class) {
                if (wd == null) {
                    // The predictor's JSON is taken once, so later calls return the first result.
                    wd = PredictInterface.WorkflowDescription.newBuilder()
                            .setDescription(predictor.toJson())
                            .build();
                }
            }
        }
        return wd;
    }

    private PredictRequest convert(PredictInterface.PredictRequest generated) {
        PredictRequest converted = new PredictRequest();
        // The request time is stamped on arrival instead of being taken from the caller.
        converted
                .setRequestId(generated.getRequestId())
                .setAccessToken(generated.getAccessToken())
                .setResultLimit(generated.getResultLimit())
                .setIsDebug(generated.getDebug())
                .setRequestTime(System.currentTimeMillis())
                .setCommonFeatures(EMPTY);

        if (generated.getRawInstancesList() != null) {
            // Items are converted in request order into a list presized to the instance count.
            List<PredictItem> items = Lists.newArrayListWithCapacity(generated.getRawInstancesCount());
            for (PredictInterface.PredictRequestItem item : generated.getRawInstancesList()) {
                items.add(convert(item));
            }
            converted.setRawInstances(items);
        }

        return converted;
    }

    private PredictInterface.PredictResponse convert(PredictResponse response) {
        // The status is matched by its numeric value, so the internal and protobuf enums must
        // share numbers. For a number with no protobuf counterpart, forNumber returns null.
        PredictInterface.PredictResponse.Builder builder = PredictInterface.PredictResponse.newBuilder()
                .setRequestId(response.getRequestId())
                .setStatus(PredictInterface.Status.forNumber(response.getStatus().getValue()));

        if (response.getInstances() != null) {
            for (PredictItem item : response.getInstances()) {
                builder.addInstances(convert(item));
            }
        }
        // These null checks matter because protobuf builder setters reject null.
        if (response.getErrorCode() != null) {
            builder.setErrorCode(response.getErrorCode());
        }
        if (response.getMsg() != null) {
            builder.setMsg(response.getMsg());
        }

        return builder.build();
    }

    private PredictInterface.PredictResponseItem convert(PredictItem item) {
        PredictInterface.PredictResponseItem.Builder builder = PredictInterface.PredictResponseItem.newBuilder().setId(item.getId());
        // Only the id and the scores are carried back. Null scores leave the score list empty.
        if (item.getScores() != null) {
            builder.addAllScores(item.getScores());
        }

        return builder.build();
    }

    private PredictItem convert(PredictInterface.PredictRequestItem generated) {
        PredictItem item = new PredictItem();
        item.setId(generated.getId());
        // The raw features are decoded against the same lowercased schemas that describe
        // advertises.
        if (generated.getRawFeatures() != null) {
            item.setRawFeaturesList(PBFeaturesConverter.convertAsList(schemas, generated.getRawFeatures()));
        }
        return item;
    }
}

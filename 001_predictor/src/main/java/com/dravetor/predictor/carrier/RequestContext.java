package com.dravetor.predictor.carrier;

import com.dravetor.predictor.PredictItem;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * All predict related information is sealed in this Pojo
 */
@Data
public class RequestContext {

    private String requestId;
    private List<PredictItem> items;
    private Map<String, Object> commonFeatures;
    /**
     * Unset primitives read as 0 and false.
     */
    private int resultLimit;
    private boolean debug;
    private boolean warmup;
    private boolean needFeatureWideTable;
}

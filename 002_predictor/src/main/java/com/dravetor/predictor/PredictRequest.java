/*
 * Gathers what one prediction call sends: request id, access token, request time, result limit, a
 * map of features for the whole request, the list of PredictItem instances, and debug and warmup
 * flags. Setters return this, so a request can be built by chaining from the empty constructor.
 */
package com.dravetor.predictor;

import java.util.List;
import java.util.Map;

public class PredictRequest {

    public boolean isWarmupRequest() {
        return isWarmupRequest;
    }

    public PredictRequest setWarmupRequest(boolean warmupRequest) {
        isWarmupRequest = warmupRequest;
        return this;
    }
    private boolean isWarmupRequest;

    private String requestId;
    private String accessToken;
    /**
     * Not set by the full constructor, so it stays 0 unless setRequestTime is called.
     */
    private long requestTime;
    private int resultLimit;
    /**
     * One map for the whole request, held next to the per-item features each PredictItem carries.
     */
    private Map<String, Object> commonFeatures;
    private List<PredictItem> rawInstances;
    private boolean isDebug;

    public PredictRequest() {
    }

    /**
     * Sets both flags to false explicitly, which matches their primitive defaults, and leaves
     * requestTime at 0.
     */
    public PredictRequest(String requestId, String accessToken, int resultLimit,
                          Map<String, Object> commonFeatures, List<PredictItem> rawInstances) {
        this.setRequestId(requestId);
        this.setAccessToken(accessToken);
        this.setResultLimit(resultLimit);
        this.setCommonFeatures(commonFeatures);
        this.setRawInstances(rawInstances);
        this.setIsDebug(false);
        this.setWarmupRequest(false);
    }

    public String getRequestId() {
        return requestId;
    }

    public PredictRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public PredictRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public long getRequestTime() {
        return requestTime;
    }
    public PredictRequest setRequestTime(long requestTime) {
        this.requestTime = requestTime;
        return this;
    }
    /**
     * A primitive int, so a request built with the empty constructor has a limit of 0 until it is
     * set.
     */
    public int getResultLimit() {
        return resultLimit;
    }

    public PredictRequest setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
        return this;
    }

    public Map<String, Object> getCommonFeatures() {
        return commonFeatures;
    }

    public PredictRequest setCommonFeatures(Map<String, Object> commonFeatures) {
        this.commonFeatures = commonFeatures;
        return this;
    }

    public List<PredictItem> getRawInstances() {
        return rawInstances;
    }

    public PredictRequest setRawInstances(List<PredictItem> rawInstances) {
        this.rawInstances = rawInstances;
        return this;
    }
    public boolean isDebug() {
        return isDebug;
    }
    public PredictRequest setIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

}

/*
 * Holds the reply to a prediction call: request id, status, error code, message and the list of
 * PredictItem results. Setters return this so they can be chained.
 */
package com.dravetor.predictor;

import java.util.List;

public class PredictResponse {
    /**
     * Not filled by either constructor; it is set only through its chained setter.
     */
    private String requestId;
    private Status status;
    private String errorCode;
    private String msg;
    private List<PredictItem> instances;

    public PredictResponse() {
    }

    /**
     * Sets status, message and instances only. requestId and errorCode stay null until their own
     * setters are called.
     */
    public PredictResponse(Status status, String msg, List<PredictItem> instances) {
        this.setStatus(status);
        this.setMsg(msg);
        this.setInstances(instances);
    }

    public String getRequestId() {
        return requestId;
    }

    public PredictResponse setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public PredictResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public PredictResponse setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public PredictResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public List<PredictItem> getInstances() {
        return instances;
    }

    public PredictResponse setInstances(List<PredictItem> instances) {
        this.instances = instances;
        return this;
    }

}

/*
 * Carries a request id, an action string, an action time and a list of ActionItem entries, built
 * by chaining setters from the empty constructor. actionTime is a primitive long, so it reads 0
 * until set, while the other fields stay null.
 */
package com.dravetor.predictor.action;

import java.util.List;

public class ActionRequest {
    private String requestId;
    private String action;
    private long actionTime;
    private List<ActionItem> items;

    public ActionRequest() {
    }

    public String getRequestId() {
        return requestId;
    }

    public ActionRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getAction() {
        return action;
    }

    public ActionRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public long getActionTime() {
        return actionTime;
    }

    public ActionRequest setActionTime(long actionTime) {
        this.actionTime = actionTime;
        return this;
    }

    public List<ActionItem> getItems() {
        return items;
    }

    public ActionRequest setItems(List<ActionItem> items) {
        this.items = items;
        return this;
    }

}

/*
 * Holds an item id and a map of string feature values. Both setters return this for chaining, and
 * since no constructor is declared, both fields start null.
 */
package com.dravetor.predictor.action;

import java.util.Map;

public class ActionItem {
    private String id;
    private Map<String, String> rawFeatures;

    public String getId() {
        return id;
    }

    public ActionItem setId(String id) {
        this.id = id;
        return this;
    }

    public Map<String, String> getRawFeatures() {
        return rawFeatures;
    }

    public ActionItem setRawFeatures(Map<String, String> rawFeatures) {
        this.rawFeatures = rawFeatures;
        return this;
    }
}

/*
 * Holds one step of a decision path: a feature, a condition on it and a probability. All three are
 * fixed by the constructor, and no setters exist.
 */
package com.dravetor.predictor;

public class FeatureDecisionNode {
    private final String feature;
    private final String condition;
    private final double probability;

    public FeatureDecisionNode(String feature, String condition, double probability) {
        this.feature = feature;
        this.condition = condition;
        this.probability = probability;
    }

    public String getFeature() {
        return feature;
    }

    public String getCondition() {
        return condition;
    }

    public double getProbability() {
        return probability;
    }
}

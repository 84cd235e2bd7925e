/*
 * Pairs a named feature with an array of weights, an optional list of values and a numeric slot,
 * and orders instances by their weights. The empty constructor leaves name, weights and values
 * null, so weights must be set before comparing.
 */
package com.dravetor.predictor;

import java.util.List;

public class FeatureWeight implements Comparable<FeatureWeight> {
    private String name;
    private double[] weights;
    private List<Object> values;

    private long slot;

    public FeatureWeight() {
    }

    public FeatureWeight(String name, double[] weights) {
        this.name = name;
        this.weights = weights;
    }

    public FeatureWeight(String name, double[] weights, List<Object> values) {
        this.name = name;
        this.weights = weights;
        this.values = values;
    }

    public void setSlot(long slot) {
        this.slot = slot;
    }

    public long getSlot() {
        return this.slot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double[] getWeights() {
        return weights;
    }

    public void setWeights(double[] weights) {
        this.weights = weights;
    }

    public List<Object> getValues() {
        return values;
    }

    @Override
    public int compareTo(FeatureWeight fw) {
        // Compares entry by entry and returns at the first difference. For example, {1.0, 2.0}
        // against {1.0, 3.0} ties at index 0 and gives a negative result at index 1. The loop runs
        // to this array's length, so the other array needs at least that many entries.
        for (int i = 0; i < weights.length; i++) {
            int res = Double.compare(weights[i], fw.weights[i]);
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }
}

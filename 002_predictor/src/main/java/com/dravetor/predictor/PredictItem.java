/*
 * Carries one prediction instance: an id and a key value, the raw features as a map and as a list,
 * scores, weights, per-feature weights, decision paths and a free-text info string. Setters return
 * this so calls can be chained, except setInfo, which returns void. equals and hashCode look at
 * only some of the fields, so two items that differ in key value, weights, features or info can
 * still count as equal.
 */
package com.dravetor.predictor;

import java.util.List;
import java.util.Map;

public class PredictItem {
    private String id;
    private Object pkValue;
    private Map<String, Object> rawFeatures;
    private List<Object> rawFeaturesList;
    private List<Double> scores;
    private List<Double> weights;
    private List<FeatureWeight> features;
    private List<List<FeatureDecisionNode>> paths;
    private String info;

    public PredictItem() {
    }

    /**
     * Sets only id and scores; every other field stays null.
     */
    public PredictItem(String id, List<Double> scores) {
        this.setId(id);
        this.setScores(scores);
    }

    public String getId() {
        return id;
    }

    public PredictItem setId(String id) {
        this.id = id;
        return this;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public PredictItem setPkValue(Object pkValue) {
        this.pkValue = pkValue;
        return this;
    }

    public Map<String, Object> getRawFeatures() {
        return rawFeatures;
    }

    public PredictItem setRawFeatures(Map<String, Object> rawFeatures) {
        this.rawFeatures = rawFeatures;
        return this;
    }

    public List<Object> getRawFeaturesList() {
        return rawFeaturesList;
    }

    public PredictItem setRawFeaturesList(List<Object> rawFeaturesList) {
        this.rawFeaturesList = rawFeaturesList;
        return this;
    }

    public List<Double> getScores() {
        return scores;
    }

    public PredictItem setScores(List<Double> scores) {
        this.scores = scores;
        return this;
    }

    public List<Double> getWeights() {
        return weights;
    }

    public PredictItem setWeights(List<Double> weights) {
        this.weights = weights;
        return this;
    }

    public List<FeatureWeight> getFeatures() {
        return features;
    }

    public PredictItem setFeatures(List<FeatureWeight> features) {
        this.features = features;
        return this;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<List<FeatureDecisionNode>> getPaths() {
        return paths;
    }

    public PredictItem setPaths(List<List<FeatureDecisionNode>> paths) {
        this.paths = paths;
        return this;
    }

    /**
     * Equality checks id, both raw feature forms, paths and scores, and treats two nulls as equal.
     * pkValue, weights, features and info are ignored.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PredictItem)) {
            return false;
        }
        PredictItem other = (PredictItem) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        if ((this.rawFeatures == null && other.rawFeatures != null)
                || (this.rawFeatures != null && !this.rawFeatures.equals(other.rawFeatures))) {
            return false;
        }
        if ((this.rawFeaturesList == null && other.rawFeaturesList != null)
                || (this.rawFeaturesList != null && !this.rawFeaturesList.equals(other.rawFeaturesList))) {
            return false;
        }
        if ((this.paths == null && other.paths != null)
                || (this.paths != null && !this.paths.equals(other.paths))) {
            return false;
        }
        return this.scores == null ? other.scores == null : this.scores.equals(other.scores);
    }

    /**
     * Hashes id, scores and paths, all of which equals also checks, so equal items get equal
     * codes. Each non-null part is folded in with a multiply-by-31 step. For example, a null id
     * with non-null scores gives just the scores' hash, since 0 * 31 is 0.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        if (id != null) {
            hashCode += id.hashCode();
        }
        if (scores != null) {
            hashCode = hashCode * 31 + scores.hashCode();
        }
        if (paths != null) {
            hashCode = hashCode * 31 + paths.hashCode();
        }
        return hashCode;
    }

}

/*
 * Mutable holder that a Component fills while handling a RequestContext. It carries extracted
 * instances, an Integer-to-String map, the typed model and an optional list of object-array rows.
 * Each field stays null until its setter runs, and the getters return the stored references
 * directly.
 */
package com.dravetor.predictor.carrier;

import com.dravetor.atom.featureextractor.processor.Instance;
import com.dravetor.predictor.model.InMemoryModel;

import java.util.List;
import java.util.Map;

/**
 * The type parameter ties the held model to the InMemoryModel subtype declared by the Component
 * processing it.
 */
public class ResponsePayload<M extends InMemoryModel> {

    private List<Instance> instances;
    private Map<Integer, String> slot2ColMap;
    private M model;
    private List<Object[]> featureWideTable;

    public List<Object[]> getFeatureWideTable(){
        return featureWideTable;
    }

    public void setFeatureWideTable(List<Object[]> featureWideTable){
        this.featureWideTable = featureWideTable;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public Map<Integer, String> getSlot2ColMap() {
        return slot2ColMap;
    }

    public void setSlot2ColMap(Map<Integer, String> slot2ColMap) {
        this.slot2ColMap = slot2ColMap;
    }

    public M getModel() {
        return model;
    }

    public void setModel(M model) {
        this.model = model;
    }
}

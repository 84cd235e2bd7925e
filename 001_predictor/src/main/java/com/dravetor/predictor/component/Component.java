/*
 * Contract for a serving step that reads a RequestContext and writes into a ResponsePayload typed
 * by the same model; implementers supply process and a numeric code, while name, description and
 * close have defaults.
 */
package com.dravetor.predictor.component;

import com.dravetor.predictor.carrier.RequestContext;
import com.dravetor.predictor.carrier.ResponsePayload;
import com.dravetor.predictor.component.exception.ComponentProcessException;
import com.dravetor.predictor.model.InMemoryModel;

/**
 * Common interface to describe a component that does the model-serving work
 */
public interface Component<M extends InMemoryModel> {

    void process(RequestContext request, ResponsePayload<M> response) throws ComponentProcessException;

    default String getName(){
        return this.getClass().getSimpleName();
    }

    default String describe(){
        return "{}";
    }

    int getCode();

    default void close(){}

}

/*
 * Exposes predict from PredictRequest to PredictResponse, describe returning a
 * PredictorDescription, and getWorkflow returning the workflow as a String.
 */
package com.dravetor.predictor.client;

import com.dravetor.predictor.PredictRequest;
import com.dravetor.predictor.PredictResponse;
import com.dravetor.predictor.PredictorDescription;

public interface PredictorClient {
    PredictResponse predict(PredictRequest request);
    PredictorDescription describe();
    String getWorkflow();
}

/*
 * Declares three operations over generated PredictInterface messages: predict turns a
 * PredictRequest into a PredictResponse, while describe and getWorkflow each take a PlaceHolder.
 */
package com.dravetor.predictor.brpc.service;

import com.dravetor.predictor.generated.PredictInterface;

public interface PredictService {
    PredictInterface.PredictResponse predict(PredictInterface.PredictRequest predictRequest);
    PredictInterface.PredictorDescription describe(PredictInterface.PlaceHolder placeHolder);
    PredictInterface.WorkflowDescription getWorkflow(PredictInterface.PlaceHolder placeHolder);
}

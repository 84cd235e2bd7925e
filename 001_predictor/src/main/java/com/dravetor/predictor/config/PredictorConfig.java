package com.dravetor.predictor.config;

import lombok.Data;

/**
 * How the predictor runs a request: split into parallel sub-requests or not.
 */
@Data
public class PredictorConfig {
    private boolean parallel;
    /**
     * At most this many sub-requests per request.
     */
    private int parallelLevel;
    /**
     * Milliseconds to wait for each sub-request.
     */
    private long timeout;
    /**
     * Threads of the one pool that all requests share.
     */
    private int threadPoolSize;
}

package com.dravetor.predictor.model;

import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.LoadingModelEvaluatorBuilder;

import java.io.ByteArrayInputStream;

/**
 * A PMML model held in memory as a verified evaluator.
 */
public class PmmlModel implements InMemoryModel {

    private final Evaluator evaluator;
    private final long size;

    /**
     * Parses and verifies the PMML document in bytes.
     */
    public PmmlModel(byte[] bytes) throws Exception {
        this.evaluator = new LoadingModelEvaluatorBuilder()
                .load(new ByteArrayInputStream(bytes))
                .build()
                .verify();
        this.size = bytes.length;
    }

    public Evaluator getEvaluator() {
        return evaluator;
    }

    /**
     * The byte count of the PMML document.
     */
    @Override
    public long size() {
        return size;
    }
}

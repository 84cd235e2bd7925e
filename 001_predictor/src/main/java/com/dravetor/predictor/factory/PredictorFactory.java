/*
 * Copies the model fields of the workflow context into a ModelSource, refuses any load format but
 * PMML and an empty URI list, reads the first URI fully into memory, parses it as a PmmlModel and
 * returns a predictor whose chain is a single PmmlComponent over that model.
 */
package com.dravetor.predictor.factory;

import com.dravetor.predictor.WorkflowPredictor;
import com.dravetor.predictor.component.PmmlComponent;
import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.model.ModelSource;
import com.dravetor.predictor.model.PmmlModel;
import com.dravetor.predictor.workflow.WorkflowContext;

import java.io.InputStream;
import java.util.Collections;
import lombok.extern.slf4j.Slf4j;

/**
 * Loads the model that the workflow context names and builds the predictor around it.
 */
@Slf4j
public class PredictorFactory {

    public static WorkflowPredictor<PmmlModel> predictor(PredictorConfig config, WorkflowContext wc) throws Exception {
        ModelSource source = new ModelSource();
        source.setModelSrc(wc.getModelSrc());
        source.setModelSrcUri(wc.getModelSrcUri());
        source.setModelIdentifier(wc.getModelIdentifier());
        source.setModelSrcFormat(wc.getModelSrcFormat());
        // framework, not modelLoadFormat, decides the format here; WorkflowContextFactory fills
        // both from the same setting.
        source.setModelLoadFormat(wc.getFramework());
        source.setUris(wc.getModelUris());
        // Comparing from the literal means a null format is refused with this message rather than
        // throwing a NullPointerException.
        if (!"pmml".equalsIgnoreCase(source.getModelLoadFormat())) {
            throw new IllegalArgumentException("unsupported model_load_format " + source.getModelLoadFormat()
                    + ", only pmml can be loaded");
        }
        if (source.getUris() == null || source.getUris().isEmpty()) {
            throw new IllegalArgumentException("model_uri can't be blank");
        }

        byte[] bytes;
        // Any further URIs are ignored; the path is tried as a file first, then on the class path.
        try (InputStream in = WorkflowContextFactory.open(source.getUris().get(0))) {
            bytes = in.readAllBytes();
        }
        source.setModelSrcLength(bytes.length);
        PmmlModel model = new PmmlModel(bytes);
        source.setModelSize(model.size());
        log.info("loaded model {}", source);
        return new WorkflowPredictor<>(config, wc, model, Collections.singletonList(new PmmlComponent(model)));
    }
}

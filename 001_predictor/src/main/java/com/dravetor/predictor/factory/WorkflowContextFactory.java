/*
 * Maps a WorkflowConfig onto a new WorkflowContext field by field, loading the feature schema list
 * from JSON on the way, and provides open, the file-then-class-path lookup that PredictorFactory
 * also uses for the model. workflowContext throws an IOException when the schema path is blank or
 * resolves to nothing, so no context is built without a successful schema read.
 */
package com.dravetor.predictor.factory;

import com.dravetor.predictor.config.WorkflowConfig;
import com.dravetor.predictor.workflow.WorkflowContext;
import com.dravetor.prophet.core.element.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Builds the WorkflowContext from the workflow settings.
 */
public class WorkflowContextFactory {

    public static WorkflowContext workflowContext(WorkflowConfig config) throws IOException {
        WorkflowContext wc = new WorkflowContext();
        wc.setAccessToken(config.getAccessToken());
        // Order matters: WorkflowPredictor matches a raw features list to these entries by
        // position.
        wc.setFeatureSchemas(featureSchemas(config.getFeatureSchemaPath()));
        wc.setFramework(config.getModelLoadFormat());
        wc.setModelLoadFormat(config.getModelLoadFormat());
        wc.setModelSrcFormat(config.getModelSrcFormat());
        wc.setModelSrc(config.getModelSrc());
        wc.setModelSrcUri(config.getModelSrcUri());
        wc.setModelIdentifier(config.getModelIdentifier());
        wc.setModelRepo(config.getModelRepo());
        // A blank URI leaves modelUris unset, which PredictorFactory later refuses with model_uri
        // can't be blank.
        if (StringUtils.isNotBlank(config.getModelUri())) {
            wc.setModelUris(Collections.singletonList(config.getModelUri()));
        }
        wc.setCannonId(config.getCannonId());
        wc.setEtcdEndpoint(config.getEtcdEndpoint());
        wc.setLibraryPath(config.getLibraryPath());
        wc.setGbmPath(config.getGbmModelPath());
        wc.setTfeEnabled(config.isTfeEnabled());
        wc.setFeatureLoggingEnabled(config.isFeatureLoggingEnabled());
        wc.setResponseLoggingEnabled(config.isResponseLoggingEnabled());
        wc.setFeaturePK(config.getFeaturePK());
        return wc;
    }

    /**
     * Reads a JSON list of {"name", "type"}.
     */
    private static List<Table.SchemaTerm> featureSchemas(String path) throws IOException {
        // Closing the reader also closes the stream that open returned.
        try (Reader reader = new InputStreamReader(open(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, new TypeToken<List<Table.SchemaTerm>>() { }.getType());
        }
    }

    /**
     * Opens path as a file, or else as a resource on the class path.
     */
    static InputStream open(String path) throws IOException {
        if (StringUtils.isBlank(path)) {
            throw new FileNotFoundException("no path given");
        }
        // A real file wins over a class path resource of the same name; isFile is false for
        // directories and missing paths.
        if (new File(path).isFile()) {
            return new FileInputStream(path);
        }
        // getResourceAsStream answers null rather than throwing when nothing matches, hence the
        // check.
        InputStream in = WorkflowContextFactory.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path + " is neither a file nor a class path resource");
        }
        return in;
    }
}

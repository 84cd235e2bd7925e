/*
 * Plain Lombok data holder with a getter and setter per field and Java's defaults (null, 0, false)
 * until set. WorkflowContextFactory copies part of it into a WorkflowContext, feeding
 * modelLoadFormat to both framework and load format.
 */
package com.dravetor.predictor.config;

import lombok.Data;

/**
 * Settings that describe the workflow: model, feature schema and logging, as PredictorConfigFactory
 * reads them.
 */
@Data
public class WorkflowConfig {
    private String accessToken;
    private String modelSrc;
    private String modelSrcUri;
    private String modelIdentifier;
    private int workspaceId;
    /**
     * Opened as a file if one exists at that path, otherwise as a class path resource.
     */
    private String featureSchemaPath;
    private String feScriptPath;
    private String feMainTable;
    private String kvSchemaPath;
    private String modelRepo;
    private String modelUri;
    private String modelSrcFormat;
    private String modelLoadFormat;
    private int cannonId;
    private String etcdEndpoint;
    private String td2cConfigPath;
    private String libraryPath;
    private String gbmModelPath;
    private String pdmsIamKey;
    private boolean tfeEnabled;
    private String zkUri;
    private String zkRootPath;
    private int ioThreadNum;
    private int writeTimeout;
    private int readTimeout;
    private int maxConnPerHost;
    private boolean shouldRemoveDuplicateByTime;
    private int maxRetries;
    private boolean featureLoggingEnabled;
    private boolean responseLoggingEnabled;
    /**
     * Names the feature whose value WorkflowPredictor stores as each item's pkValue.
     */
    private String featurePK;
}

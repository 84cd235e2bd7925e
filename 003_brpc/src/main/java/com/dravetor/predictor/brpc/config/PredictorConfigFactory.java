/*
 * Reads each predictor setting once, when the class is initialised, into static fields, then
 * copies them into fresh config objects on demand. getWorkflowConfig carries the model, feature,
 * storage-client and logging settings; getPredictorConfig carries only the four parallelism and
 * timeout settings. Because values are cached at class load, later changes in ConfigProvider are
 * not seen. Any exception thrown while reading or parsing them surfaces as
 * ExceptionInInitializerError on first use of the class.
 */
package com.dravetor.predictor.brpc.config;

import com.dravetor.predictor.config.PredictorConfig;
import com.dravetor.predictor.config.WorkflowConfig;

import org.apache.commons.lang3.StringUtils;

public class PredictorConfigFactory {
  private static String accessToken            = ConfigProvider.get("access_token");
  private static String modelSrc               = ConfigProvider.get("model_src");
  private static String pdmsUrl                = ConfigProvider.get("model_src_uri");
  /**
   * When model_src_uri is blank, the URI is a fixed host prefix followed by the PHT_NAMESPACE
   * environment variable; if that variable is unset, getenv returns null and concatenation appends
   * the text "null".
   */
  private static String modelSrcUri            = StringUtils.isBlank(pdmsUrl)? "http://telamon." + System.getenv("PHT_NAMESPACE"): pdmsUrl;
  private static String modelIdentifier        = ConfigProvider.get("model_identifier");
  private static String modelWorkspaceId       = ConfigProvider.get("model_workspace_id");
  /**
   * model_workspace_id wins when non-blank, so "17" gives 17. A blank value falls back to
   * workspace_id, and a non-numeric one throws NumberFormatException during class initialisation.
   */
  private static int    workspaceId            = StringUtils.isBlank(modelWorkspaceId)?
          ConfigProvider.getInt("workspace_id"): Integer.parseInt(modelWorkspaceId);
  private static String featureSchemaPath      = ConfigProvider.get("feature_schema");
  private static String feScriptPath           = ConfigProvider.get("fe_script");
  private static String feMainTable            = ConfigProvider.get("fe_main_table");
  private static String kvSchemaPath           = ConfigProvider.get("kv_schema");
  private static String modelRepo              = ConfigProvider.get("model_repo");
  private static String modelUri               = ConfigProvider.get("model_uri");
  private static String modelSrcFormat         = ConfigProvider.get("model_src_format");
  private static String modelLoadFormat        = ConfigProvider.get("model_load_format");
  private static int    cannonId               = ConfigProvider.getInt("cannon_id");
  private static String etcdEndpoint           = ConfigProvider.get("etcd_endpoint");
  private static String td2cConfigPath         = ConfigProvider.get("td2c_config");
  /**
   * Taken from the JVM system property libraryPath, not from ConfigProvider; null when the
   * property is not set.
   */
  private static String libraryPath            = System.getProperty("libraryPath");
  private static String gbmModelPath           = ConfigProvider.get("gbm_model");
  private static String pdmsIamKey             = ConfigProvider.get("pdms_iam_key");
  private static boolean tfeEnabled            = ConfigProvider.getBoolean("tfe_enabled");

  /**
   * The rtidb_* keys are copied unchanged into the workflow config.
   */
  private static String zkUri                  = ConfigProvider.get("rtidb_zk_endpoints");
  private static String zkRootPath             = ConfigProvider.get("rtidb_zk_root_path");
  private static int    ioThreadNum            = ConfigProvider.getInt("rtidb_io_thread_num");
  private static int    writeTimeout           = ConfigProvider.getInt("rtidb_write_timeout");
  private static int    readTimeout            = ConfigProvider.getInt("rtidb_read_timeout");
  private static int    maxConnPerHost         = ConfigProvider.getInt("rtidb_max_conn_per_host");
  private static boolean shouldRemoveDuplicateByTime =
          ConfigProvider.getBoolean("rtidb_remove_duplicate_by_time");
  private static int    maxRetries             = ConfigProvider.getInt("rtidb_max_retries");

  private static boolean featureLoggingEnabled   = ConfigProvider.getBoolean("feature_log_enabled");
  private static boolean responseLoggingEnabled  = ConfigProvider.getBoolean("response_log_enabled");
  private static String  featurePrimaryKey       = ConfigProvider.get("feature_primary_key");

  /**
   * Used only by getPredictorConfig.
   */
  private static boolean isParallel           = ConfigProvider.getBoolean("parallel_enabled");
  private static int     parallel             = ConfigProvider.getInt("request_parallel");
  /**
   * Read as an int and widened to long, so the value is limited to the int range.
   */
  private static long    timeout              = ConfigProvider.getInt("sub_timeout");
  private static int     threadPoolSize       = ConfigProvider.getInt("global_thread_pool_size");

  /**
   * Builds a new WorkflowConfig on each call, so each caller gets its own object; the parallelism
   * settings are not included.
   */
  public static WorkflowConfig getWorkflowConfig() {
    WorkflowConfig wc = new WorkflowConfig();
    wc.setAccessToken(accessToken);
    wc.setModelSrc(modelSrc);
    wc.setModelSrcUri(modelSrcUri);
    wc.setModelIdentifier(modelIdentifier);
    wc.setWorkspaceId(workspaceId);
    wc.setFeatureSchemaPath(featureSchemaPath);
    wc.setFeScriptPath(feScriptPath);
    wc.setFeMainTable(feMainTable);
    wc.setKvSchemaPath(kvSchemaPath);
    wc.setModelRepo(modelRepo);
    wc.setModelUri(modelUri);
    wc.setModelSrcFormat(modelSrcFormat);
    wc.setModelLoadFormat(modelLoadFormat);
    wc.setCannonId(cannonId);
    wc.setEtcdEndpoint(etcdEndpoint);
    wc.setTd2cConfigPath(td2cConfigPath);
    wc.setLibraryPath(libraryPath);
    wc.setGbmModelPath(gbmModelPath);
    wc.setPdmsIamKey(pdmsIamKey);
    wc.setTfeEnabled(tfeEnabled);
    wc.setZkUri(zkUri);
    wc.setZkRootPath(zkRootPath);
    wc.setIoThreadNum(ioThreadNum);
    wc.setWriteTimeout(writeTimeout);
    wc.setReadTimeout(readTimeout);
    wc.setMaxConnPerHost(maxConnPerHost);
    wc.setShouldRemoveDuplicateByTime(shouldRemoveDuplicateByTime);
    wc.setMaxRetries(maxRetries);
    wc.setFeatureLoggingEnabled(featureLoggingEnabled);
    wc.setResponseLoggingEnabled(responseLoggingEnabled);
    wc.setFeaturePK(featurePrimaryKey);
    return wc;
  }

  /**
   * Builds a new PredictorConfig from the parallelism fields only: request_parallel sets the level
   * and sub_timeout sets the timeout.
   */
  public static PredictorConfig getPredictorConfig() {
    PredictorConfig pc = new PredictorConfig();
    pc.setParallel(isParallel);
    pc.setParallelLevel(parallel);
    pc.setTimeout(timeout);
    pc.setThreadPoolSize(threadPoolSize);
    return pc;
  }
}

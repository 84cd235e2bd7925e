/*
 * Holds the settings a predictor workflow carries (feature schema, field lists, model location and
 * format, client settings and logging flags) and builds from them one sample PredictRequest with a
 * single item. The item's raw features come from the target model input sample's line when one
 * exists, parsed per schema type by one of two converters chosen by framework. Otherwise they are
 * random values per type. Label fields named in targetFields are left out either way. The sample
 * is built once, cached in a volatile field, and given a new request id on each read.
 */
package com.dravetor.predictor.workflow;

import com.dravetor.cannon.client.KVSchema;
import com.dravetor.predictor.PredictItem;
import com.dravetor.predictor.PredictRequest;
import com.dravetor.prophet.core.element.Table;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates accessors, equals, hashCode and toString for the fields; because getExample is
 * written by hand, Lombok adds no getter for example, though it still generates a setter.
 */
@Data
public class WorkflowContext {
    private String profile;
    private String accessToken;
    private List<Table.SchemaTerm> featureSchemas;
    private String multiFeConfig;
    private String feScript;
    private List<String> includeFields;
    private List<String> targetFields;
    private List<ModelInputSample> modelInputSamples;
    private ModelInputSample targetModuleInputSample; // model input used for columns order
    private KVSchema kvSchema;
    private boolean tfeEnabled;
    private Object rtidbClientConfig;
    private String framework;
    private String modelFormat;
    private String modelRepo;
    private String modelIdentifier;
    private String modelSrc;
    private String modelSrcUri;
    private List<String> modelUris;
    private String modelSrcFormat;
    private String modelLoadFormat;
    private int cannonId;
    private String etcdEndpoint;
    private String td2cConfigJson;
    private String gbmPath;
    private String libraryPath;
    private boolean featureLoggingEnabled;
    private boolean responseLoggingEnabled;
    private String featurePK;
    private boolean wideTableLoggingEnabled;
    private String heTreenetVersion;

    /**
     * Volatile so that the null test outside the lock sees either null or a request that was fully
     * filled before it was assigned.
     */
    private volatile PredictRequest example;
    /**
     * Builds one sample PredictRequest lazily, under a lock on this context, publishes it once it is
     * filled, and returns that same object on every later call. Each call gives it a fresh request
     * id, so a caller holding an earlier reference sees the id change.
     */
    public PredictRequest getExample() {
        if (this.example == null) {
            synchronized (this) {
                // The second check inside the lock stops a thread that waited on the lock from
                // building another sample after a different thread already published one.
                if (this.example == null) {
                    PredictRequest example = new PredictRequest();
                    example.setAccessToken(accessToken);
                    example.setCommonFeatures(Maps.newHashMap());

                    // setup raw instances
                    example.setResultLimit(1);
                    // The capacity is one because the sample holds exactly one item, with id "1",
                    // in line with the result limit of one.
                    example.setRawInstances(Lists.newArrayListWithCapacity(1));
                    PredictItem item = new PredictItem();
                    example.getRawInstances().add(item);
                    item.setId("1");

                    // setup raw features
                    if (this.featureSchemas != null) {
                        item.setRawFeatures(Maps.newHashMapWithExpectedSize(featureSchemas.size()));
                        Set<String> labelNames;
                        // A null targetFields means there are no labels, so every schema field
                        // gets a value.
                        if (targetFields != null) {
                            labelNames = Sets.newHashSet(targetFields);
                        } else {
                            labelNames = Sets.newHashSet();
                        }
                        // top level example use modelInputSample
                        if (targetModuleInputSample != null && targetModuleInputSample.getSampleLine() != null) {
                            // The sample line is indexed by schema position, so it must hold a
                            // value for each schema entry in the same order. Label columns are
                            // skipped but still use up their index: with schema [a, y, b] and
                            // label y, a takes sampleLine[0] and b takes sampleLine[2].
                            for (int i = 0; i < featureSchemas.size(); i++) {
                                Table.SchemaTerm st = featureSchemas.get(i);
                                if (labelNames.contains(st.getName())) {
                                    continue;
                                }
                                String value = targetModuleInputSample.getSampleLine()[i];
                                // PMML models get the strict converter, which knows type names
                                // such as integer and datetime. Every other framework uses the
                                // lenient one, which maps empty content to null.
                                if(framework.equalsIgnoreCase("pmml")) {
                                    item.getRawFeatures().put(st.getName(), generateByTypeAndStableString(st.getType(), value));
                                }else {
                                    item.getRawFeatures().put(st.getName(), generateByTypeAndString(st.getType(), value));
                                }
                            }
                        } else {
                            // using schema to generate random field
                            for (Table.SchemaTerm schema : featureSchemas) {
                                if (labelNames.contains(schema.getName())) {
                                    continue;
                                }
                                item.getRawFeatures().put(schema.getName(), generateByType(schema.getType()));
                            }
                        }
                    }
                    // Assigned only after the item is complete. A parse exception thrown above
                    // leaves example null, so the next call tries to build it again.
                    this.example = example;
                }
            }
        }

        example.setRequestId(UUID.randomUUID().toString());
        return example;
    }

    /**
     * Converts a sample-line string to the Java type named by a SQL-style type name, matched
     * case-insensitively. Empty or null content gives null for every type except string, which
     * returns content as is. Malformed numbers throw NumberFormatException, while malformed dates
     * fall back to the current time. Unknown type names give null. For example, type "BIGINT" with
     * "42" yields Long 42.
     */
    private Object generateByTypeAndString(String type, String content) {
        switch (type.toLowerCase()) {
            case "string":
                return content;
            case "byte":
                return StringUtils.isEmpty(content) ? null : Byte.valueOf(content);
            case "short":
            case "smallint":
                return StringUtils.isEmpty(content) ? null : Short.valueOf(content);
            case "int":
                return StringUtils.isEmpty(content) ? null : Integer.valueOf(content);
            case "long":
            case "bigint":
                return StringUtils.isEmpty(content) ? null : Long.valueOf(content);
            case "float":
                return StringUtils.isEmpty(content) ? null : Float.valueOf(content);
            case "double":
                return StringUtils.isEmpty(content) ? null : Double.valueOf(content);
            case "date":
                if (StringUtils.isEmpty(content)) {
                    return null;
                } else {
                    try {
                        // Returns epoch millis as a Long rather than a Date, read as midnight in
                        // the JVM default time zone. A new SimpleDateFormat is made per call
                        // because the class is not thread-safe.
                        return new SimpleDateFormat(
                                "yyyy-MM-dd").parse(content).getTime();
                    } catch (Exception e) {
                        return System.currentTimeMillis();
                    }
                }
            case "timestamp":
                if (StringUtils.isEmpty(content)) {
                    return null;
                } else {
                    try {
                        return new Timestamp(new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss").parse(content).getTime());
                    } catch (Exception e) {
                        return new Timestamp(System.currentTimeMillis());
                    }
                }
            case "boolean":
                // Boolean.valueOf gives true only for "true" in any letter case; any other
                // non-empty text gives false.
                return StringUtils.isEmpty(content) ? null : Boolean.valueOf(content);
            default:
                return null;
        }
    }


    /**
     * Makes a random value for a schema type when no sample line exists. Byte, short and long,
     * which the string converter accepts, are not matched here and give null, as do unknown names.
     * Date yields the current epoch millis as a Long, the same form the string converter produces.
     */
    private Object generateByType(String type) {
        ThreadLocalRandom tlr = ThreadLocalRandom.current();
        switch (type.toLowerCase()) {
            case "boolean":
                return tlr.nextBoolean();
            case "smallint":
                // smallint is generated as int
            case "int":
                return tlr.nextInt();
            case "bigint":
                return tlr.nextLong();
            case "double":
                return tlr.nextDouble();
            case "float":
                return tlr.nextFloat();
            case "string":
                return UUID.randomUUID().toString();
            case "date":
                return System.currentTimeMillis();
            case "timestamp":
                return new Timestamp(System.currentTimeMillis());
            default:
                return null;
        }
    }

    /**
     * There is no empty check here, so empty content for a numeric type throws. Only "integer" is
     * parsed as an int, and "int" returns null. Date, time and datetime content is parsed as
     * yyyy-MM-dd, HH:mm:ss and yyyy-MM-ddTHH:mm:ss. The other time-based cases ignore content and
     * return the current epoch millis.
     */
    private Object generateByTypeAndStableString(String type, String content) {
        switch (type.toLowerCase()) {
            case "double":
                return Double.valueOf(content);
            case "float":
                return Float.valueOf(content);
            case "integer":
                return Integer.valueOf(content);
            case "boolean":
                return Boolean.valueOf(content);
            case "string":
                return content;
            case "date":
                // java.sql.Date.valueOf expects yyyy-[m]m-[d]d and otherwise throws
                // IllegalArgumentException, which propagates out of getExample.
                return java.sql.Date.valueOf(content);
            case "time":
                return java.sql.Time.valueOf(content);
            case "datetime":
                // LocalDateTime.parse uses the ISO local format, so the T separator is required
                // and seconds may be omitted.
                return Timestamp.valueOf(LocalDateTime.parse(content));
            case "timeseconds":
            case "datedayssince[0]":
            case "datedayssince[1960]":
            case "datedayssince[1970]":
            case "datedayssince[1980]":
            case "datetimesecondssince[0]":
            case "datetimesecondssince[1960]":
            case "datetimesecondssince[1970]":
            case "datetimesecondssince[1980]":
                return System.currentTimeMillis();
            default:
                return null;
        }
    }
}

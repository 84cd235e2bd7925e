/*
 * Lombok's @Data generates getters, setters, equals, hashCode and toString for these fields
 * describing a predictor.
 */
package com.dravetor.predictor;

import com.dravetor.predictor.utils.Schema;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class PredictorDescription {
    private String predictPath;
    private PredictRequest example;
    private Map<String, String> schemas;
    private List<Schema> schemaTerms;
    private String profile;
}

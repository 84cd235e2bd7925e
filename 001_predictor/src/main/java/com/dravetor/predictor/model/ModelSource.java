/*
 * Lombok-generated bean describing a model through source strings, formats, two long lengths and a
 * URI list; the all-arguments constructor takes fields in declaration order.
 */
package com.dravetor.predictor.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Bundle of properties that carries information of a model.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelSource {

    private String modelSrc;
    private String modelSrcUri;
    private String modelIdentifier;

    private String modelSrcFormat;
    private String modelLoadFormat;

    private long modelSrcLength;
    private long modelSize;

    private List<String> uris;

}

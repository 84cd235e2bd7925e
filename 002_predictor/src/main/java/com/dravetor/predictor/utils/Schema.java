package com.dravetor.predictor.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A feature's name and its type, as PBFeaturesConverter reads them.
 */
@Data
@AllArgsConstructor
public class Schema {
    private String name;
    private String type;
}

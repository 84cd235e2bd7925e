// Stand-in for the feature extractor's instance type; the predictor only carries it.
package com.dravetor.atom.featureextractor.processor;

public class Instance {
}

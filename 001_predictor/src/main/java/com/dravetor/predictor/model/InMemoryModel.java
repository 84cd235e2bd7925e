/*
 * Model kept in memory that reports its size, with a destroy hook that does nothing by default.
 */
package com.dravetor.predictor.model;

public interface InMemoryModel {

    long size();

    default void destroy(){}

}

// Stand-in for the feature platform's argument checks: each throws IllegalArgumentException naming the argument.
package com.dravetor.prophet.rest.utils;

import java.util.Collection;

public class Validator {

    public static void validateStringNotBlank(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " can't be blank");
        }
    }

    public static void validateObjectNotNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " can't be null");
        }
    }

    public static void validateCollectionNotEmptyContainsNoNull(Collection<?> value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be null or empty");
        }
        if (value.contains(null)) {
            throw new IllegalArgumentException(name + " can't contain null");
        }
    }
}

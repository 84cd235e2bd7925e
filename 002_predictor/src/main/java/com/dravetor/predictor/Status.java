package com.dravetor.predictor;

/**
 * Outcome of a predict call; the values match the Status enum of the generated PredictInterface.
 */
public enum Status {
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Status findByValue(int value) {
        for (Status status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}

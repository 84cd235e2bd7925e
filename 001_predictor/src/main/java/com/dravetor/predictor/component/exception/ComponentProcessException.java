/*
 * Checked exception that a component throws from process to report failure, always carrying an
 * error code that every constructor validates into the range 1 to 99.
 */
package com.dravetor.predictor.component.exception;

/**
 * Exception that indicates some processing failure specifically in a certain component
 */
public class ComponentProcessException extends Exception {

    private final int errorCode;

    public ComponentProcessException(int errorCode) {
        this.errorCode = validateErrorCode(errorCode);
    }


    public ComponentProcessException(int errorCode, String msg) {
        super(msg);
        this.errorCode = validateErrorCode(errorCode);
    }


    public ComponentProcessException(int errorCode, Throwable t) {
        super(t);
        this.errorCode = validateErrorCode(errorCode);
    }


    public ComponentProcessException(int errorCode, String msg, Throwable t) {
        super(msg, t);
        this.errorCode = validateErrorCode(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Shared by all four constructors; a code such as 0 or 100 makes construction throw
     * IllegalArgumentException instead of producing this exception.
     */
    private int validateErrorCode(int errorCode){
        if (errorCode < 1 || errorCode > 99){
            throw new IllegalArgumentException("invalid error code " + errorCode);
        }
        return errorCode;
    }
}

/*
 * Outcome of one validation: an error flag and a message code. Success is one shared instance with
 * code -1; failure carries a string resource ID.
 */
package com.brivovio.qandroidapp.objects;

public class ValidationResult {
    public static final ValidationResult success = new ValidationResult(false, -1);

    public final boolean isError;
    public final int messageCode;

    ValidationResult(boolean isError, int messageCode) {
        this.isError = isError;
        this.messageCode = messageCode;
    }

    public static ValidationResult failure(int resourceId) {
        return new ValidationResult(true, resourceId);
    }
}

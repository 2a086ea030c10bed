/*
 * Stand-in for Google's User Messaging Platform consent SDK, which no registry here serves. An
 * update always succeeds with status 1 (not required) and no form is available; reset() returns
 * the status to 0 (unknown) until the next update.
 */
package com.google.android.ump;

public final class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

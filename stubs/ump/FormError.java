/*
 * Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), imported here
 * as package ump; no registry serves it. An update always succeeds with status 1 (not required)
 * and no form is available; reset() returns the status to 0 (unknown) until the next update.
 */
package ump;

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

/*
 * Stand-in for Google's User Messaging Platform consent SDK, which no registry here serves. An
 * update always succeeds with status 1 (not required) and no form is available; reset() returns
 * the status to 0 (unknown) until the next update.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        /** No request is sent, so the tag has nothing to change. */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}

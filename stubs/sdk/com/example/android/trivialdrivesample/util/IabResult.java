/*
 * Stand-in for the Google Play in-app billing helper: only the members that the SDK calls. It answers
 * unpaid (a failed purchase) unless a test's own call to IabHelper.setPaid(true) makes it pay.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Prints the raw code; the real class gives a text description.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}

/*
 * Stand-in for the Google Play in-app billing helper: only the members that the SDK calls. It answers
 * unpaid (a failed purchase) unless a test's own call to IabHelper.setPaid(true) makes it pay.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    /**
     * Unlike the real class, takes fields as given, not parsed from the JSON, and keeps no
     * signature.
     */
    Purchase(String orderId, String sku, String developerPayload, String originalJson) {
        this.orderId = orderId;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.originalJson = originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

/*
 * Stand-in for the Google Play in-app billing helper: only the members that the SDK calls. It answers
 * unpaid (a failed purchase) unless a test's own call to IabHelper.setPaid(true) makes it pay.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    /**
     * Gives the SKU, not a store title.
     */
    public String getTitle() {
        return sku;
    }
}

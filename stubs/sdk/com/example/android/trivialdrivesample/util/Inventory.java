/*
 * Stand-in for the Google Play in-app billing helper: only the members that the SDK calls. It answers
 * unpaid (a failed purchase) unless a test's own call to IabHelper.setPaid(true) makes it pay.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}

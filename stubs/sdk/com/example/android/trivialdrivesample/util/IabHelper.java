/*
 * Stand-in for the Google Play in-app billing helper: only the members that the SDK calls. It answers
 * unpaid (a failed purchase) unless a test's own call to IabHelper.setPaid(true) makes it pay.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup succeeds; the inventory has SkuDetails for each SKU asked and the purchases not yet consumed;
 * the purchase screen (action PURCHASE_ACTION) is started for result, and its result is the purchase.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String PURCHASE_ACTION = "com.android.vending.billing.stand_in.PURCHASE";

    private static boolean paid = false;
    private static int orderCount = 0;
    private static final Map<String, Purchase> unconsumed = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int requestCode = -1;
    private String sku;
    private String payload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Only a test's own call makes purchases pay. */
    public static void setPaid(boolean pays) {
        paid = pays;
    }

    /**
     * Both arguments are ignored; the real helper keeps the key to verify purchase signatures,
     * which never happens here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Always succeeds and calls back at once; the real helper first binds the billing service and
     * may report it unavailable.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, List<String> skus) {
        final Inventory inventory = new Inventory();
        synchronized (unconsumed) {
            for (String sku : skus) {
                inventory.skuDetails.put(sku, new SkuDetails(sku));
                if (unconsumed.containsKey(sku)) {
                    inventory.purchases.put(sku, unconsumed.get(sku));
                }
            }
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        this.requestCode = requestCode;
        this.sku = sku;
        this.payload = payload;
        this.purchaseListener = listener;
        activity.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku).putExtra("payload", payload), requestCode);
    }

    /**
     * resultCode and data are ignored and the static paid flag alone decides; the real helper
     * reads the response code and purchase data from the intent.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        if (!paid) {
            purchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
            return true;
        }
        Purchase purchase;
        try {
            String orderId = "GPA.stand-in." + (++orderCount);
            String json = new JSONObject().put("orderId", orderId).put("productId", sku).put("developerPayload", payload)
                    .put("purchaseTime", System.currentTimeMillis()).toString();
            purchase = new Purchase(orderId, sku, payload, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (unconsumed) {
            unconsumed.put(sku, purchase);
        }
        purchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (unconsumed) {
            unconsumed.remove(purchase.getSku());
        }
        handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }
}

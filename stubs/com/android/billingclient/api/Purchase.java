// Stand-in for Google Play Billing (not served here): see README.md.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    /**
     * Changed by the stub's acknowledgePurchase; a real Purchase keeps the state it was parsed
     * with.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        json = new JSONObject(originalJson);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getSku() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getOrderId() { return json.optString("orderId"); }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public boolean isAcknowledged() { return acknowledged; }
    public String getOriginalJson() { return originalJson; }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() { return billingResult.getResponseCode(); }
        public BillingResult getBillingResult() { return billingResult; }
        public List<Purchase> getPurchasesList() { return purchases; }
    }
}

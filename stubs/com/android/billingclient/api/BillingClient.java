// Stand-in for Google Play Billing (not served here): see README.md. It answers at once, on the
// calling thread, and unpaid: it never makes a purchase by itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BillingClient {
    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    final PurchasesUpdatedListener listener;
    final List<Purchase> owned = new LinkedList<>();

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * Ignores the context, which the real client uses to bind to Google Play.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Does nothing here; the real builder refuses to build without it.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus)
                details.add(new SkuDetails("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(params.type) + "}"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    /**
     * Shows no purchase screen: it always reports USER_CANCELED with a null list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid: " + params.skuDetails.getSku()), null);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Ignores skuType and returns a copy of every owned purchase.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase p = find(params.purchaseToken);
        if (p != null)
            owned.remove(p);
        listener.onConsumeResponse(result(p), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase p = find(params.purchaseToken);
        if (p != null)
            p.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(result(p));
    }

    private Purchase find(String purchaseToken) {
        for (Purchase p : owned)
            if (p.getPurchaseToken().equals(purchaseToken))
                return p;
        return null;
    }

    private static BillingResult result(Purchase found) {
        return found != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
    }
}

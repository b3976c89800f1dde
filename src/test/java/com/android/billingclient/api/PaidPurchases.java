/*
 * Reaches into the stub BillingClient's package-private owned list and listener, which is why it
 * sits in the billing package. own adds a parsed Purchase to owned, with orderId "GPA." plus the
 * token; report passes purchases to the listener as one update.
 */
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/** Test code alone makes the billing stand-in paid: it owns purchases and reports them to the client's listener. */
public class PaidPurchases {
    public static List<Purchase> owned(BillingClient client) { return client.owned; }

    public static Purchase own(BillingClient client, String sku, String token, int state) throws JSONException {
        // sku and token go in unescaped, so a quote in either makes the JSON invalid and throws
        // JSONException.
        Purchase p = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"orderId\":\"GPA." + token + "\",\"purchaseState\":" + state + "}", "signature");
        client.owned.add(p);
        return p;
    }

    public static void report(BillingClient client, int responseCode, Purchase... purchases) {
        client.listener.onPurchasesUpdated(new BillingResult(responseCode, "code " + responseCode), Arrays.asList(purchases));
    }
}

// Stand-in for Google Play Billing (not served here): see README.md.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final String sku;

    public SkuDetails(String json) throws JSONException {
        originalJson = json;
        sku = new JSONObject(json).getString("productId");
    }

    public String getSku() { return sku; }
    public String getOriginalJson() { return originalJson; }
}

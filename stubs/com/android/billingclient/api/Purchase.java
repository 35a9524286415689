/* Stand-in for Google Play Billing's Purchase, read from the purchase's JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The purchase state: 1 purchased, 2 pending. */
    public int b() {
        // Returns the raw JSON value; the library maps a raw 4 to pending and anything else to
        // purchased.
        return json.optInt("purchaseState");
    }

    public long c() {
        return json.optLong("purchaseTime");
    }

    public String d() {
        return json.optString("purchaseToken");
    }

    public List<String> f() {
        return Collections.singletonList(json.optString("productId"));
    }

    public boolean g() {
        return json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}

/* Stand-in for Google Play Billing's SkuDetails, read from the product's JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        // Accepts a missing productId, which the library's constructor rejects with
        // IllegalArgumentException.
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("description");
    }

    public String b() {
        return json.optString("price");
    }

    public long c() {
        return json.optLong("price_amount_micros");
    }

    public String d() {
        return json.optString("price_currency_code");
    }

    public String e() {
        return json.optString("productId");
    }

    public String f() {
        return json.optString("title");
    }
}

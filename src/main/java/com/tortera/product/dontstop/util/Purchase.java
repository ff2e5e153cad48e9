/*
 * Parses the JSON purchase data once, in the constructor, and keeps four of its fields for
 * read-only access.
 */
package com.tortera.product.dontstop.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the billing service's purchase data. */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mPackageName;
    private final String mDeveloperPayload;

    /**
     * Invalid JSON throws JSONException, while a missing key gives an empty string rather than
     * null, since optString is used.
     */
    Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mPackageName = o.optString("packageName");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}

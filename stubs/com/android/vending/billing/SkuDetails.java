// Stand-in for the in-app billing helper's product details, read from the store's product JSON.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mSku;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.getString("productId");
        mPriceAmountMicros = json.getLong("price_amount_micros");
        mPriceCurrencyCode = json.getString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The price in units of the currency: price_amount_micros divided by a million. */
    public double getPriceAmount() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}

// Stand-in for the Play Store's in-app billing helper and the store behind it. The store is shared
// by every helper, as the device's is: it knows no product and owns nothing until a test adds
// them, and answers every purchase unpaid unless a test sets it to pay. Answers reach the
// listeners on the main thread, as the real helper's do, and none arrive after dispose().
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> sProducts = new LinkedHashMap<String, SkuDetails>();
    private static final List<Purchase> sOwned = new ArrayList<Purchase>();
    private static boolean sPays;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;

    public IabHelper(Activity activity) {
    }

    /** Makes the store pay for purchases, or answer them unpaid again. Tests only. */
    public static void setStorePays(boolean pays) {
        sPays = pays;
    }

    /** Adds a product the store knows. Tests only. */
    public static void addStoreProduct(SkuDetails details) {
        sProducts.put(details.getSku(), details);
    }

    /** Adds a purchase the user owns. Tests only. */
    public static void addStorePurchase(Purchase purchase) {
        sOwned.add(purchase);
    }

    /** Empties the store and makes it answer unpaid. Tests only. */
    public static void clearStore() {
        sProducts.clear();
        sOwned.clear();
        sPays = false;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final List<SkuDetails> skus = new ArrayList<SkuDetails>();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (sProducts.containsKey(sku)) skus.add(sProducts.get(sku));
            }
        }
        final Inventory inventory = new Inventory(skus, new ArrayList<Purchase>(sOwned));
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Purchase of " + sku + " asked, request code " + requestCode);
        if (!sPays) {
            answer(new Runnable() {
                public void run() {
                    listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "Purchase not paid"), null);
                }
            });
            return;
        }
        final Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("developerPayload", extraData);
            String original = json.toString();
            purchase = new Purchase(original, sign(original));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sOwned.add(purchase);
        answer(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = sOwned.remove(purchase);
        answer(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, owned
                        ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** The stand-in opens no store screen, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void answer(final Runnable answer) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) answer.run();
            }
        });
    }

    /** The stand-in store's signature: the purchase JSON's SHA-1 digest in Base64. */
    private static String sign(String json) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(md.digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}

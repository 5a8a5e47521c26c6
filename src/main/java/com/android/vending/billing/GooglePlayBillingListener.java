/*
 * Callbacks raised by the billing wrapper: a success and a failure method each for setup,
 * inventory query, purchase and consume. Failures receive a response code and message, or the
 * local -1000 code.
 */
package com.android.vending.billing;

/**
 * Listener for Google Play in-app billing events.
 */
public interface GooglePlayBillingListener {
    void onBillingInitSuccess();
    void onBillingInitFailed(int responseCode, String responseMessage);
    void onInventoryLoadSuccess(Inventory inventory);
    void onInventoryLoadFailed(int responseCode, String responseMessage);
    void onPurchaseSuccess(Purchase purchase);
    void onPurchaseFailed(int responseCode, String responseMessage);
    void onConsumeSuccess(Purchase purchase);
    void onConsumeFailed(int responseCode, String responseMessage);
}

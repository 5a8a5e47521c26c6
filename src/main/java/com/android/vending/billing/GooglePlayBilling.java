package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps IabHelper for one activity. Results go to the listener, which may be null, so every
 * callback checks it before use.
 */
public final class GooglePlayBilling {

    private GooglePlayBillingListener mListener; 

    private static final String TAG = "GooglePlayBilling";

    // Set once in-app billing setup has succeeded
    private boolean mIsInited = false;

    // Tracks the currently owned items.
    private List<Purchase> _purchases = new ArrayList<Purchase>();

    // Request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    private boolean gpDebugLog = true;
    
    // Helper reference to activity
    private Activity mActivity;    

    /**
     * GooglePlayBilling constructor
     *
     * @param activity - reference to activity
     * @param listener - plugin events listener
     */
    public GooglePlayBilling(Activity activity, GooglePlayBillingListener listener) {
        mActivity = activity;
        mListener = listener;
        mHelper = new IabHelper(mActivity);
        mHelper.enableDebugLogging(gpDebugLog);
        // Setup runs asynchronously. Until its callback succeeds, mIsInited stays false,
        // LoadInventory and ProcessActivityResult do nothing and PurchaseItem fails.
        Init();
        logDebug( "GooglePlay billing instance was created." );
    }

    /**
     * Enables or disables debug logging
     */
    public void EnableDebugLogging(boolean enable) {
        // Also applied to the helper, unless Destroy has already cleared it.
        gpDebugLog = enable;
        if(mHelper != null) {
            mHelper.enableDebugLogging(gpDebugLog);
        }
    }

    /**
     * Helper method to check in-app billing ready state
     */
    public boolean CanMakePurchases() {
        return mIsInited;
    }

    /**
     * Loads all purchases from store with specified SKUs
     */
    public void LoadInventory(String [] skuArray) {
        // Before setup succeeds the request is dropped, and no listener event is raised.
        if(mIsInited) {
            logDebug( "Querying inventory...");
            mHelper.queryInventoryAsync(true, Arrays.asList(skuArray), mGotInventoryListener);
        }
    }

    /**
     * Must be called from activity
     */
    public boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before setup succeeds or after Destroy, so the activity can offer the
        // result to its other handlers.
        return mIsInited && mHelper != null ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
    }

    /**
     * Purchase item
     */
    public void PurchaseItem(String skuId, String payload) {
        logDebug("Start purchase:" + skuId + " and payload: " + payload);
        if (!mIsInited || mHelper == null) {
            logWarn("Cant purchase before setup succeeds or after destroy");
            if(mListener != null)
                mListener.onPurchaseFailed(-1000, "Billing is not set up for purchase of " + skuId);
            return;
        }
        mHelper.launchPurchaseFlow(mActivity, skuId, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    /**
     * Consume item
     */
    public void ConsumeItem(String purchaseSku) {
        logDebug("Start consume " + purchaseSku);
        // Only purchases recorded by a loaded inventory or a finished purchase can be consumed.
        // The first one with a matching SKU is used.
        for (Purchase _purchase : _purchases) {
            if(_purchase != null) {
                if(_purchase.getSku().equals(purchaseSku)) {
                    mHelper.consumeAsync(_purchase, mConsumeFinishedListener);
                    return;
                }
            }
        }
        logWarn("Cant find item for consume");
        // -1000 is a local code, here meaning no owned purchase has this SKU. It goes where a
        // store response code would otherwise go.
        if(mListener != null)
            mListener.onConsumeFailed(-1000, "Cant find item with id: " + purchaseSku + " for consume");
    }

    /**
     * Releases IabHelper's bindings to Google Play Services
     */
    public void Destroy() {
        logDebug("destroying...");
        if (mHelper != null) {
            mHelper.dispose();
            // Setting the helper to null is how the async callbacks detect disposal, so it must
            // follow dispose().
            mHelper = null;
        }
    }

    /**
     * Plugin initialization
     */
    private void Init()  {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logDebug( "Setup finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                if (result.isFailure()) {
                    logWarn("Problem setting up in-app billing: " + result);
                    if(mListener != null)
                        mListener.onBillingInitFailed(result.getResponse(), result.getMessage());
                    return;
                }

                logDebug("Setup successful");
                mIsInited = true;
                if(mListener != null)
                    mListener.onBillingInitSuccess();
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug( "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                logError("LoadInventory failed: " + result.getMessage() );
                if(mListener != null)
                    mListener.onInventoryLoadFailed(result.getResponse(), result.getMessage());
                return;
            }
            logDebug( "Query inventory was successful.");
            // Replaces the list instead of merging it, so afterwards it holds only what this query
            // returned.
            _purchases = inventory.getAllPurchases();
            if(mListener != null)
                mListener.onInventoryLoadSuccess(inventory);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                if(mListener != null)
                    mListener.onPurchaseFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("Purchase successful.");
            // Recorded so ConsumeItem can find the item without reloading the inventory.
            _purchases.add(purchase);

            if(mListener != null)
                mListener.onPurchaseSuccess(purchase);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            logDebug("Consume Purchase info - " + purchase.toString());
            logDebug("Signature:" + purchase.getSignature());
            logDebug("Consume IabResult info - " + result.toString());
            if (!result.isFailure()) {
                // successfully consumed, so the item is no longer owned
                logDebug("Consumption successful.");
                // After removal, a later ConsumeItem for this SKU no longer finds this purchase.
                _purchases.remove(purchase);
                if(mListener != null)
                    mListener.onConsumeSuccess(purchase);
            }
            else {
                logError("Error while consuming: " + result);
                if(mListener != null)
                    mListener.onConsumeFailed(result.getResponse(), result.getMessage());
            }
        }
    };

    /**
     * Only debug output depends on gpDebugLog. Warnings and errors are always logged.
     */
    private void logDebug(String msg) {
        if (gpDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(TAG, "GooglePlay In-app billing error: " + msg); 
    }

    private void logWarn(String msg) {
        Log.w(TAG, "GooglePlay In-app billing warning: " + msg); 
    }
}

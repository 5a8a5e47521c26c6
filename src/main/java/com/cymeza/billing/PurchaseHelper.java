package com.cymeza.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.GooglePlayBilling;
import com.android.vending.billing.GooglePlayBillingListener;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Helper class for unity communicating with google play store.
 * All putted methods must be static and use annotation @UnityCallable to have
 * ability call a them from unity c# scripts
 */
public final class PurchaseHelper {
	private static final String LOG_TAG = "PurchaseHelper";

	/**
	 * Read each time a callback fires, so a later Init call sends later events to the new object.
	 */
	private static String ReceiverName;
	private static GooglePlayBilling mBilling;
	public static SkuDetails[] ProductDetails;
	public static Purchase[] Purchases;

	/**
	 * Initialize help class for communication with unity. After that unity must
	 * call method Load Store to load inventory data
	 * @param objectName name of game object on unity scene. It will be used in event callbacks.
	 *                   After successful/wrong initialization or some event on billing service we will sent message to this object
	 */
	@UnityCallable
	public static void Init(String objectName) {
		Log.v(LOG_TAG, "Init [ObjectName=" + objectName + "]");

		ReceiverName = objectName;
		// Billing is created only once, for the activity current at the first call. Repeat calls
		// only change the receiver name.
		if (mBilling == null) {
			mBilling = CreateBilling(UnityPlayer.currentActivity);
			mBilling.EnableDebugLogging(true);
		}
	}
	/**
	 * You also need to enable billing in the Manifest, add the BILLING permission:
	 * 'com.android.vending.BILLING'
	 * @return true if can make purchases
	 */
	@UnityCallable
	public static boolean CanMakePurchases() {
		// False until Init has run and after Destroy.
		return mBilling != null && mBilling.CanMakePurchases();
	}

	/**
	 * Load store inventory. On success we receive list of our items. in case of failure we has ability handle failure event
	 * for understanding reason.
	 * @param identifiers items id separated with ';' symbol
	 */
	@UnityCallable
	public static void LoadStore(String identifiers) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "LoadStore: Plugin is not inited!");
			return;
		}

		if (identifiers == null) {
			Log.v(LOG_TAG, "LoadStore: identifiersArray is null!");
			return;
		}

		// Example: "a;b;" gives ["a","b"], because split drops trailing empty strings.
		final String[] identifiersArray = identifiers.split(";");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Destroy may have run before this task.
				if (mBilling != null)
					mBilling.LoadInventory(identifiersArray);
			}
		});
	}

	/**
	 * Purchase selected item with needed item identifier
	 * @param itemId item identifier
	 * @param payload developer payload passed with the purchase
	 */
	@UnityCallable
	public static void PurchaseItem(String itemId, String payload) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "PurchaseItem: Plugin is not inited!");
			return;
		}

		// Unlike LoadStore and ConsumeItem, this runs on the calling thread.
		mBilling.PurchaseItem(itemId, payload);
	}

	/**
	 * Consume purchased item by its identifier
	 * @param itemId id of purchased item
	 */
	@UnityCallable
	public static void ConsumeItem(final String itemId) {
		if (mBilling == null) {
			Log.v(LOG_TAG, "ConsumeItem: Plugin is not inited!");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mBilling != null)
					mBilling.ConsumeItem(itemId);
			}
		});
	}

	@UnityCallable
	public static void Destroy() {
		if (mBilling != null) {
			mBilling.Destroy();
			// Cleared so that a later Init builds a new billing instance.
			mBilling = null;
		}
	}

	/**
	 * The host activity must forward onActivityResult here. A false result, which is always
	 * returned before Init, means the host handles the result itself.
	 */
	public static boolean ProcessActivityResult(int requestCode, int resultCode, Intent data) {
		if (mBilling != null)
			return mBilling.ProcessActivityResult(requestCode, resultCode, data);

		return false;
	}

	/**
	 * Linear and case-insensitive search of the last loaded inventory. Returns null before any
	 * load.
	 */
	public static SkuDetails GetDetailsById(String id) {
        if (ProductDetails == null || id == null) {
            return null;
        }

        for (int i = 0; i < ProductDetails.length; i++) {
            SkuDetails details = ProductDetails[i];
            if (details.getSku().equalsIgnoreCase(id)) {
                return details;
            }
        }

        return null;
    }

	private static GooglePlayBilling CreateBilling(Activity activity) {
		return new GooglePlayBilling(activity, new GooglePlayBillingListener() {

			@Override
			public void onBillingInitSuccess() {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.INIT_SUCCESS).send();
				}
			}
			
			@Override
			public void onBillingInitFailed(int code, String message) {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.INIT_FAILED)
						.put("c", code)
						.put("m", message)
						.send();
					}
			}
			
			@Override
			public void onInventoryLoadSuccess(Inventory inventory) {
				// A null inventory keeps the previous arrays and sends no message.
				if (inventory == null) {
					return;
				}
				
				List<SkuDetails> skuDetailsArray = inventory.getAllSku();
				// ProductDetails and Purchases are replaced on every successful load.
				ProductDetails = skuDetailsArray.toArray(new SkuDetails[skuDetailsArray.size()]);
				
				List<Purchase> purchasesArray = inventory.getAllPurchases();
				Purchases = purchasesArray.toArray(new Purchase[purchasesArray.size()]);
				
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.INVENTORY_LOAD_SUCCESS).send();
				}
			}
			
			@Override
			public void onInventoryLoadFailed(int code, String message) {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.INVENTORY_LOAD_FAILED)
					.put("c", code)
					.put("m", message)
					.send();
				}
			}
			
			@Override
			public void onPurchaseSuccess(Purchase purchase) {
				// If the sku was not in the last loaded inventory, the price fields "a" and "c" go
				// out as null.
				SkuDetails details = GetDetailsById(purchase.getSku());
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					// Short keys: p is the raw purchase JSON, s the signature, a the price amount
					// and c the currency code. The C# side must read the same keys.
					new UnityMessage(ReceiverName, BillingCallbackMethods.PURCHASE_SUCCESS)
						.put("p", purchase.getOriginalJson())
						.put("s", purchase.getSignature())
						.put("a", details != null ? details.getPriceAmount() : null)
						.put("c", details != null ? details.getPriceCurrencyCode() : null)
						.send();
				}
			}
			
			
			@Override
			public void onPurchaseFailed(int code, String message) {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.PURCHASE_FAILED).put("c", code)
						.put("m", message)
						.send();
				}
			}
			
			@Override
			public void onConsumeSuccess(Purchase purchase) {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.CONSUME_SUCCESS).send();
				}
			}
			
			@Override
			public void onConsumeFailed(int code, String message) {
				if (ReceiverName != null && !ReceiverName.isEmpty()) {
					new UnityMessage(ReceiverName, BillingCallbackMethods.CONSUME_FAILED).put("c", code)
						.put("m", message)
						.send();
				}
			}
		});
	}



}

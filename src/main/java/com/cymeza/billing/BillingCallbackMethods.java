/*
 * Holds the method names that PurchaseHelper's billing listener sends to the Unity game object,
 * with one success name and one failure name each for init, inventory load, purchase and consume.
 */
package com.cymeza.billing;

public final class BillingCallbackMethods {
	public static final String INIT_SUCCESS = "OnInitCompleteSuccess";
	public static final String INIT_FAILED = "OnInitFailed";

	public static final String INVENTORY_LOAD_SUCCESS = "OnInventoryLoadSuccess";
	public static final String INVENTORY_LOAD_FAILED = "OnInventoryLoadFailed";

	public static final String PURCHASE_SUCCESS = "OnPurchaseSuccess";
	public static final String PURCHASE_FAILED = "OnPurchaseFailed";

	public static final String CONSUME_SUCCESS = "OnConsumeSuccess";
	public static final String CONSUME_FAILED = "OnConsumeFailed";
}

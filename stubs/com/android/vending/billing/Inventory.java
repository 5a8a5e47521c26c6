// Stand-in for the in-app billing helper's inventory: owned purchases and product details.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<SkuDetails> mSkus;
    private final List<Purchase> mPurchases;

    Inventory(List<SkuDetails> skus, List<Purchase> purchases) {
        mSkus = skus;
        mPurchases = purchases;
    }

    /** A new list on every call: callers may change it. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    public List<SkuDetails> getAllSku() {
        return mSkus;
    }
}

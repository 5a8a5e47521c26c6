/*
 * Checks PurchaseHelper's answers to Unity against the store that IabHelper keeps in tests,
 * covering setup, loading details and owned purchases, buying, consuming and teardown. Answers are
 * read from the Unity log as Shop.Method(json). setUp first destroys any helper left by an earlier
 * test and empties the store. It then adds one product, gems, at 990000 micros in USD, and
 * launches the activity.
 */
package com.cymeza.billing;

import static com.cymeza.TestSupport.*;
import static org.junit.Assert.*;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {
    private static final String GEMS = "{\"productId\":\"gems\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";

    @Before
    public void setUp() throws Exception {
        PurchaseHelper.Destroy();
        IabHelper.clearStore();
        IabHelper.addStoreProduct(new SkuDetails(GEMS));
        launch(null);
    }

    private static String last() {
        List<String> messages = unity();
        return messages.get(messages.size() - 1);
    }

    private static JSONObject lastJson() throws Exception {
        String message = last();
        // Takes the text between the first '(' and the last character, so the message must end
        // with ')' and hold one JSON object.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    private static void initAndLoad(String identifiers) {
        PurchaseHelper.Init("Shop");
        idle();
        PurchaseHelper.LoadStore(identifiers);
        idle();
    }

    @Test
    public void initAnswersUnityAndEnablesPurchases() {
        PurchaseHelper.Init("Shop");
        // Setup completes only when the main looper runs, so purchases stay off until idle.
        assertFalse(PurchaseHelper.CanMakePurchases());
        idle();
        assertTrue(PurchaseHelper.CanMakePurchases());
        assertEquals(Arrays.asList("Shop.OnInitCompleteSuccess({})"), unity());
    }

    @Test
    public void loadStoreBeforeSetupIsDroppedThenFillsDetailsAndPurchases() throws Exception {
        IabHelper.addStorePurchase(new Purchase("{\"productId\":\"gems\"}", "sig"));
        PurchaseHelper.Init("Shop");
        // A LoadStore made before setup has finished is dropped: after idle, only the init answer
        // is present.
        PurchaseHelper.LoadStore("gems;coins");
        idle();
        assertEquals(Arrays.asList("Shop.OnInitCompleteSuccess({})"), unity());

        PurchaseHelper.LoadStore("gems;coins");
        idle();
        assertEquals("Shop.OnInventoryLoadSuccess({})", last());
        // Only gems exists in the store, so "coins" gets no details. The gems purchase added to
        // the store fills Purchases.
        assertEquals(1, PurchaseHelper.ProductDetails.length);
        assertEquals("gems", PurchaseHelper.ProductDetails[0].getSku());
        assertEquals("gems", PurchaseHelper.Purchases[0].getSku());
    }

    @Test
    public void purchaseIsAnsweredUnpaidUnlessTheStorePays() throws Exception {
        initAndLoad("gems");
        PurchaseHelper.PurchaseItem("gems", "payload");
        idle();
        assertTrue(last().startsWith("Shop.OnPurchaseFailed("));
        // Unless the store pays, buying fails with code 1 in field c.
        assertEquals(1, lastJson().getInt("c"));

        IabHelper.setStorePays(true);
        PurchaseHelper.PurchaseItem("gems", "payload");
        idle();
        assertTrue(last().startsWith("Shop.OnPurchaseSuccess("));
        JSONObject answer = lastJson();
        assertEquals("gems", new JSONObject(answer.getString("p")).getString("productId"));
        assertFalse(answer.getString("s").isEmpty());
        // Field a is the price: 990000 micros / 1000000 = 0.99. On success c holds the currency
        // code, whereas in failures it holds the error code.
        assertEquals(0.99, answer.getDouble("a"), 1e-9);
        assertEquals("USD", answer.getString("c"));
    }

    @Test
    public void purchaseBeforeSetupFailsWithMinus1000() throws Exception {
        PurchaseHelper.Init("Shop");
        PurchaseHelper.PurchaseItem("gems", "payload");
        assertTrue(last().startsWith("Shop.OnPurchaseFailed("));
        // With setup still pending, the failure is answered at once, before any idle, with code
        // -1000.
        assertEquals(-1000, lastJson().getInt("c"));
    }

    @Test
    public void consumeSucceedsForOwnedItemOnceThenFailsWithMinus1000() throws Exception {
        IabHelper.addStorePurchase(new Purchase("{\"productId\":\"gems\"}", "sig"));
        initAndLoad("gems");
        PurchaseHelper.ConsumeItem("gems");
        idle();
        assertEquals("Shop.OnConsumeSuccess({})", last());

        PurchaseHelper.ConsumeItem("gems");
        idle();
        // After the first consume, gems is no longer owned, so the second consume fails with
        // -1000.
        assertTrue(last().startsWith("Shop.OnConsumeFailed("));
        assertEquals(-1000, lastJson().getInt("c"));
    }

    @Test
    public void destroyStopsBillingAndItsAnswers() {
        PurchaseHelper.Init("Shop");
        // Destroy before idle drops the pending setup answer and leaves purchases off.
        PurchaseHelper.Destroy();
        idle();
        assertFalse(PurchaseHelper.CanMakePurchases());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void detailsAreFoundIgnoringCase() throws Exception {
        initAndLoad("gems");
        // Lookup ignores case, and an id with no loaded details gives null.
        assertEquals("gems", PurchaseHelper.GetDetailsById("GEMS").getSku());
        assertNull(PurchaseHelper.GetDetailsById("coins"));
    }
}

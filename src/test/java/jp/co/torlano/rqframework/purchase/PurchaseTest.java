/*
 * Tests the in-app purchase plugin end to end under Robolectric, checking the callback strings it
 * reports. Each test starts a host activity, opens the store with three products, and sets up the
 * plugin with a shared callback log. Billing responses reach the log only when run() idles the
 * main looper, so every assertion follows a run(). Because run() also clears the log, each check
 * sees only the calls made since the previous one. Some tests reach the billing data source and
 * its private fields through reflection to force responses the store would not give on its own.
 */
package jp.co.torlano.rqframework.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.unity3d.player.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Third argument of every successful connection or query callback, after response code 0.
     */
    private static final String SUCCESS = "state is success!!";

    private Activity activity;
    private ProductDetails[] catalog;
    /**
     * Final because plugin.initialize is handed this same object; run() drains it.
     */
    private final PurchaseExample.CallbackLog callbacks = new PurchaseExample.CallbackLog();
    private RQ_IAPUnityPlugin plugin;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        // Two one-time products and one subscription, bought by id in the tests below.
        catalog = new ProductDetails[] {
                new ProductDetails("coins_100", "inapp", "100 coins", "A bag of 100 coins"),
                new ProductDetails("gems_10", "inapp", "10 gems", "Ten gems"),
                new ProductDetails("premium_monthly", "subs", "Premium", "Premium, renewed every month")};
        // Opening the store again with the same catalog, as one test does later, leaves nothing
        // owned.
        BillingClient.openStore(catalog);
        plugin = RQ_IAPUnityPlugin.getInstance();
        plugin.initialize(callbacks);
        // "unsold" is requested but absent from the catalog; the available-SKU check below shows
        // it is left out.
        plugin.setSKU(new String[] {"coins_100", "gems_10", "unsold"}, new String[] {"premium_monthly"});
    }

    @After
    public void tearDown() {
        // Both singletons must go, or the next test's getInstance would hand back objects still
        // bound to this test's callback log.
        InAppPurchaseWrapper.removeInstance();
        ReflectionHelpers.setStaticField(RQ_IAPUnityPlugin.class, "instance", null);
    }

    /** Lets the main looper run and takes the callbacks that came. */
    private List<String> run() {
        // Delivers everything posted so far, including callbacks from asynchronous billing
        // responses, before the log is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing, so the returned list survives the clear.
        List<String> calls = new ArrayList<>(callbacks.calls);
        callbacks.calls.clear();
        return calls;
    }

    /** The callbacks with the purchases' receipts cut off. */
    private List<String> runWithoutReceipts() {
        List<String> calls = run();
        // Purchase results end in ", {" followed by the receipt JSON, and everything from there on
        // is cut. For example, a full coins_100 result becomes "OnPurchaseResult(coins_100, 2".
        // Calls without ", {" are kept whole.
        calls.replaceAll(call -> call.contains(", {") ? call.substring(0, call.indexOf(", {")) : call);
        return calls;
    }

    private void connect() {
        // The first refresh also opens the connection, as the first test shows; run() throws both
        // callbacks away.
        plugin.refreshSkuDetail();
        run();
    }

    private void buyPaid(String productId) {
        // Without this, a buy ends with no callback at all.
        BillingClient.setPays(true);
        plugin.buy(productId);
        run();
    }

    private BillingDataSource source() {
        // The tests expect this source's LiveData and private fields to follow the plugin's calls,
        // so it must be the one the plugin set up.
        return BillingDataSource.getInstance(activity.getApplication(), null);
    }

    private static <T> LiveData<T> observed(LiveData<T> liveData) {
        // Keeps the LiveData active for the rest of the test, so values the source derives while
        // observed show up in getValue.
        liveData.observeForever(value -> { });
        return liveData;
    }

    @Test
    public void initializeAndRefreshSkuDetailReachTheListenerEachTime() {
        plugin.refreshSkuDetail();
        assertEquals(Arrays.asList("OnStartConnectionEnd(true, 0, " + SUCCESS + ")", "OnQueryProductDetailsEnd(true, 0, " + SUCCESS + ")"), run());
        // The connection is already open, so only the query runs again.
        plugin.refreshSkuDetail();
        assertEquals(Collections.singletonList("OnQueryProductDetailsEnd(true, 0, " + SUCCESS + ")"), run());
    }

    @Test
    public void anEmptySkuListIsReportedAndDoesNotHoldUpTheNextRefresh() {
        plugin.setSKU(new String[0], null);
        plugin.refreshSkuDetail();
        // The error comes first and the connection still completes, but no query-end callback
        // follows.
        assertEquals(Arrays.asList("OnErrorOccurred(querySkuDetailsAsync, skus is empty.)", "OnStartConnectionEnd(true, 0, " + SUCCESS + ")"), run());

        plugin.setSKU(new String[] {"coins_100"}, null);
        plugin.refreshSkuDetail();
        // The next refresh queries normally and is not blocked by the empty attempt.
        assertEquals(Collections.singletonList("OnQueryProductDetailsEnd(true, 0, " + SUCCESS + ")"), run());
    }

    @Test
    public void aPaidBuyIsReportedAsPurchasedWithItsReceiptAndAnUnpaidOneNotAtAll() {
        connect();
        plugin.buy("coins_100");
        assertEquals(Collections.emptyList(), run());

        BillingClient.setPays(true);
        plugin.buy("coins_100");
        List<String> calls = run();
        assertEquals(1, calls.size());
        // One result per paid buy: the product id, state 2, and receipt JSON that holds the
        // product id and a non-empty purchase token.
        assertTrue(calls.get(0), calls.get(0).matches("OnPurchaseResult\\(coins_100, 2, \\{.*\"productIds\":\\[\"coins_100\"\\].*\"purchaseToken\":\".+\\)"));
    }

    @Test
    public void refreshPurchasesAndRestoreReportEachOwnedPurchase() {
        connect();
        buyPaid("coins_100");
        buyPaid("premium_monthly");

        plugin.refreshPurchasesAsync();
        List<String> owned = Arrays.asList("OnPurchaseResult(coins_100, 2", "OnPurchaseResult(premium_monthly, 2");
        assertEquals(owned, runWithoutReceipts());
        // Restore reports the same owned purchases as a refresh.
        plugin.restore();
        assertEquals(owned, runWithoutReceipts());
    }

    @Test
    public void confirmPurchaseConsumesWhatWasBought() {
        connect();
        buyPaid("coins_100");

        plugin.confirmPurchase("coins_100");
        // A successful consume reports true with an empty message.
        assertEquals(Collections.singletonList("OnConsumeResult(coins_100, true, )"), run());
        plugin.refreshPurchasesAsync();
        // Once consumed, the one-time product is no longer owned, so a refresh reports nothing.
        assertEquals(Collections.emptyList(), run());
    }

    @Test
    public void acknowledgeMarksThePurchaseAcknowledged() {
        connect();
        buyPaid("coins_100");

        InAppPurchaseWrapper.getInstance(null).acknowledge("coins_100");
        assertEquals(Collections.singletonList("OnAcknowledgeResult(coins_100, true, )"), run());
        plugin.refreshPurchasesAsync();
        // Still owned after acknowledging, but now reported with state 3 instead of 2.
        assertEquals(Collections.singletonList("OnPurchaseResult(coins_100, 3"), runWithoutReceipts());
    }

    @Test
    public void startConnectionAvailableSkusAndRemoveInstance() {
        InAppPurchaseWrapper wrapper = InAppPurchaseWrapper.getInstance(null);
        List<String> ends = new ArrayList<>();
        wrapper.startConnection(() -> ends.add("first"));
        run();
        // On an already open connection, the callback runs at once, without a run().
        wrapper.startConnection(() -> ends.add("second"));
        assertEquals(Arrays.asList("first", "second"), ends);

        connect();
        // Only catalog products count as available, so "unsold" is missing.
        assertEquals(new HashSet<>(Arrays.asList("coins_100", "gems_10", "premium_monthly")), new HashSet<>(wrapper.debugGetAvailableSKUs()));

        InAppPurchaseWrapper.removeInstance();
        PurchaseExample.CallbackLog next = new PurchaseExample.CallbackLog();
        InAppPurchaseWrapper fresh = InAppPurchaseWrapper.getInstance(next);
        assertNotSame(wrapper, fresh);
        fresh.setSKU(new String[] {"coins_100"}, null);
        fresh.refreshSkuDetail();
        // Nothing reaches the old log: the fresh wrapper reports only to the listener it was
        // created with.
        assertEquals(Collections.emptyList(), run());
        assertEquals(Arrays.asList("OnStartConnectionEnd(true, 0, " + SUCCESS + ")", "OnQueryProductDetailsEnd(true, 0, " + SUCCESS + ")"), next.calls);
    }

    @Test
    public void liveDataFollowTheFlowsAndTheSkuStates() {
        connect();
        BillingDataSource source = source();
        LiveData<Boolean> canPurchase = observed(source.canPurchase("coins_100"));
        LiveData<Boolean> isPurchased = observed(source.isPurchased("coins_100"));
        LiveData<String> title = observed(source.getSkuTitle("coins_100"));
        LiveData<String> description = observed(source.getSkuDescription("coins_100"));
        List<Boolean> inProcess = new ArrayList<>();
        source.getBillingFlowInProcess().observeForever(inProcess::add);
        List<List<String>> newPurchases = new ArrayList<>();
        source.observeNewPurchases().observeForever(newPurchases::add);
        List<List<String>> consumed = new ArrayList<>();
        source.observeConsumedPurchases().observeForever(consumed::add);
        run();
        assertEquals("100 coins", title.getValue());
        assertEquals("A bag of 100 coins", description.getValue());
        assertTrue(canPurchase.getValue());

        plugin.buy("coins_100");
        run();
        // The first false is the value held when observing began. The unpaid flow then adds true
        // while running and false when it ends.
        assertEquals(Arrays.asList(false, true, false), inProcess);
        buyPaid("coins_100");
        assertEquals(Arrays.asList(false, true, false, true, false), inProcess);
        assertFalse(canPurchase.getValue());
        // A bought but unacknowledged purchase blocks a new buy and does not yet count as
        // purchased.
        assertFalse(isPurchased.getValue());
        InAppPurchaseWrapper.getInstance(null).acknowledge("coins_100");
        run();
        assertTrue(isPurchased.getValue());
        plugin.confirmPurchase("coins_100");
        run();
        // Consuming makes the product purchasable again.
        assertTrue(canPurchase.getValue());

        List<String> coins = Collections.singletonList("coins_100");
        assertEquals(Arrays.asList(coins, coins), newPurchases);
        assertEquals(Collections.singletonList(coins), consumed);
        List<List<String>> late = new ArrayList<>();
        source.observeNewPurchases().observeForever(late::add);
        // A late observer receives nothing, so earlier new-purchase events are not replayed.
        assertEquals(Collections.emptyList(), late);
    }

    @Test
    public void ownedSkusMissingFromARefreshGoBackToUnspecified() {
        connect();
        buyPaid("coins_100");
        LiveData<Boolean> canPurchase = observed(source().canPurchase("coins_100"));
        run();
        assertFalse(canPurchase.getValue());

        BillingClient.openStore(catalog);
        plugin.refreshPurchasesAsync();
        run();
        // The refresh no longer lists coins_100, so its state falls back and it can be bought
        // again.
        assertTrue(canPurchase.getValue());
    }

    @Test
    public void aFailedProductDetailsQueryIsReportedRatherThanASuccessfulOne() {
        connect();
        ProductDetailsResponseListener responses = ReflectionHelpers.getField(source(), "myProductDetailsResponseListener");
        // Makes the listener wait for two responses, so both calls below belong to one query.
        ReflectionHelpers.setField(source(), "querySkuDetailCount", 2);
        responses.onProductDetailsResponse(billingResult(BillingClient.BillingResponseCode.OK), Collections.emptyList());
        responses.onProductDetailsResponse(billingResult(BillingClient.BillingResponseCode.ERROR), Collections.emptyList());

        // Response code 6 is BillingResponseCode.ERROR. The single end callback carries the
        // failure, even though the success arrived first.
        assertEquals(Collections.singletonList("OnQueryProductDetailsEnd(false, 6, queryProductDetailsAsync Error responseCode: 6)"), run());
    }

    private static BillingResult billingResult(int responseCode) {
        // Builds a result with the given code and an empty debug message through the (int, String)
        // constructor.
        return ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, responseCode), ClassParameter.from(String.class, ""));
    }

    @Test
    public void aPurchaseOfOtherThanOneProductIsReportedWithAnEmptyIdAndAnError() {
        connect();
        BillingClient.setPays(true);
        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            products.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(catalog[i]).build());
        }
        BillingClient billingClient = ReflectionHelpers.getField(source(), "billingClient");
        // Launches one flow for two products straight on the billing client, bypassing plugin.buy,
        // which takes a single id.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(products).build());
        String error = "OnErrorOccurred(purchase result, products size is not 1, size is 2)";
        // The error and an empty-id result are each reported twice.
        assertEquals(Arrays.asList(error, "OnPurchaseResult(, 2", error, "OnPurchaseResult(, 2"), runWithoutReceipts());

        InAppPurchaseWrapper.getInstance(null).acknowledge("gems_10");
        // The two-product purchase is found through gems_10; the id is reported empty and the
        // acknowledge still succeeds.
        assertEquals(Arrays.asList("OnErrorOccurred(acknowledge result, products size is not 1, size is 2)", "OnAcknowledgeResult(, true, )"), run());
    }

    @Test
    public void aPurchaseInProcessIsNotConsumedOrAcknowledgedAgain() {
        connect();
        buyPaid("coins_100");
        plugin.confirmPurchase("coins_100");
        plugin.confirmPurchase("coins_100");
        // The second confirm fails at once with an error, before the first one's success arrives.
        assertEquals(Arrays.asList("OnErrorOccurred(sku is already consuming.)",
                "OnConsumeResult(coins_100, false, consume Error purchase is already in process.)",
                "OnConsumeResult(coins_100, true, )"), run());

        buyPaid("gems_10");
        InAppPurchaseWrapper.getInstance(null).acknowledge("gems_10");
        InAppPurchaseWrapper.getInstance(null).acknowledge("gems_10");
        assertEquals(Arrays.asList("OnErrorOccurred(sku is already acknowledge.)",
                "OnAcknowledgeResult(gems_10, false, acknowledge Error purchase is already in process.)",
                "OnAcknowledgeResult(gems_10, true, )"), run());
    }

    @Test
    public void aProductNotOwnedOrAFailedQueryConsumesAndAcknowledgesNothing() {
        plugin.confirmPurchase("coins_100");
        // Before any connection, the purchase query fails with -1 and nothing is consumed.
        assertEquals(Arrays.asList("OnErrorOccurred(Problem getting purchases: billing service is not connected)",
                "OnConsumeResult(coins_100, false, consume Error queryPurchases responseCode: -1, sku: coins_100 not consumed.)"), run());

        connect();
        plugin.confirmPurchase("coins_100");
        InAppPurchaseWrapper.getInstance(null).acknowledge("coins_100");
        // Connected but not owned: both calls report "Sku not found", then failure with response
        // code 0.
        assertEquals(Arrays.asList("OnErrorOccurred(Unable to consume SKU: coins_100 Sku not found.)",
                "OnConsumeResult(coins_100, false, consume Error queryPurchases responseCode: 0, sku: coins_100 not consumed.)",
                "OnErrorOccurred(Unable to acknowledge SKU: coins_100 Sku not found.)",
                "OnAcknowledgeResult(coins_100, false, acknowledge Error queryPurchases responseCode: 0, sku: coins_100 not acknowledged.)"), run());
    }
}

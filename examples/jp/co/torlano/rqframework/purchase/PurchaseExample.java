/*
 * Runs the in-app purchase plug-in through the calls Unity makes and prints, after each call, the
 * listener callbacks that arrived since the last print. run opens the store with one in-app
 * product and one subscription and hands a CallbackLog to initialize. It then sets the product
 * ids, refreshes details and purchases, buys and confirms. print runs the main looper before
 * printing, so callbacks posted to it are listed under the call that caused them.
 */
package jp.co.torlano.rqframework.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app purchase plug-in called as Unity calls it, against the billing stand-in's store, whose
 * billing flows answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

    @Test
    public void run() {
        UnityHost.start();
        // The second argument, "inapp" or "subs", gives the product type, matching the two id
        // arrays that setSKU is given.
        BillingClient.openStore(
                new ProductDetails("coins_100", "inapp", "100 coins", "A bag of 100 coins"),
                new ProductDetails("premium_monthly", "subs", "Premium", "Premium, renewed every month"));
        // A single log serves the whole run, so its printed index carries over from one print to
        // the next.
        CallbackLog callbacks = new CallbackLog();

        RQ_IAPUnityPlugin plugin = RQ_IAPUnityPlugin.getInstance();
        plugin.initialize(callbacks);
        callbacks.print("getInstance(), initialize(listener)");
        // The first array holds the in-app products' ids, the second the subscriptions'.
        plugin.setSKU(new String[] {"coins_100"}, new String[] {"premium_monthly"});
        callbacks.print("setSKU([coins_100], [premium_monthly])");
        plugin.refreshSkuDetail();
        callbacks.print("refreshSkuDetail()");
        plugin.refreshPurchasesAsync();
        callbacks.print("refreshPurchasesAsync()");
        plugin.buy("coins_100");
        callbacks.print("buy(\"coins_100\")");
        plugin.confirmPurchase("coins_100");
        callbacks.print("confirmPurchase(\"coins_100\")");
    }

    /** Unity's side of the listener: it keeps each callback as one line. */
    public static class CallbackLog implements PurchaseUnityListener {
        /**
         * Callbacks are only ever appended; print walks the list from printed up to its current
         * size.
         */
        public final List<String> calls = new ArrayList<>();
        private int printed = 0;

        /** Lets the main looper run, then prints the call and the callbacks that came since. */
        void print(String call) {
            // The looper runs first, so callbacks posted to the main thread by the call are
            // already in calls.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(call);
            // printed keeps its value after the loop, so each callback is printed once, and any
            // that arrive later are shown under the next call.
            for (; printed < calls.size(); printed++) {
                System.out.println("    " + calls.get(printed));
            }
        }

        @Override
        public void OnStartConnectionEnd(Boolean state, int responseCode, String errorMessage) {
            // state is a Boolean object, so a null one appears as "null" in the line.
            calls.add("OnStartConnectionEnd(" + state + ", " + responseCode + ", " + errorMessage + ")");
        }

        @Override
        public void OnQueryProductDetailsEnd(Boolean state, int responseCode, String errorMessage) {
            calls.add("OnQueryProductDetailsEnd(" + state + ", " + responseCode + ", " + errorMessage + ")");
        }

        @Override
        public void OnPurchaseResult(String productId, int purchaseState, String receipt) {
            // Each purchase result gives its product id, the numeric purchase state and the
            // receipt string.
            calls.add("OnPurchaseResult(" + productId + ", " + purchaseState + ", " + receipt + ")");
        }

        @Override
        public void OnConsumeResult(String productId, boolean state, String errorMessage) {
            calls.add("OnConsumeResult(" + productId + ", " + state + ", " + errorMessage + ")");
        }

        @Override
        public void OnAcknowledgeResult(String productId, boolean state, String errorMessage) {
            calls.add("OnAcknowledgeResult(" + productId + ", " + state + ", " + errorMessage + ")");
        }

        @Override
        public void OnWarningOccurred(String errorMessage) {
            // Warnings and errors carry only a message, and there is no product id.
            calls.add("OnWarningOccurred(" + errorMessage + ")");
        }

        @Override
        public void OnErrorOccurred(String errorMessage) {
            calls.add("OnErrorOccurred(" + errorMessage + ")");
        }
    }
}

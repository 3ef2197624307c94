/*
 * Entry object for the Unity side: a lazily created singleton that owns the InAppPurchaseWrapper
 * and relays its callbacks to a Unity listener. Creating it builds the wrapper with
 * MyPurchaseListener, whose activity defaults to UnityPlayer.currentActivity, so a running Unity
 * activity is needed. initialize then stores the Unity listener; until that happens every callback
 * is logged and dropped. The public methods forward to the wrapper through the static instance
 * rather than this.
 */
package jp.co.torlano.rqframework.purchase;

import android.util.Log;

public class RQ_IAPUnityPlugin {
    private static final String TAG = RQ_IAPUnityPlugin.class.getSimpleName() + ":" + RQ_IAPUnityPlugin.class.getSimpleName();

    private static RQ_IAPUnityPlugin instance = null;

    /**
     * Null until initialize runs; read by MyPurchaseListener on every callback.
     */
    private PurchaseUnityListener listener = null;

    private InAppPurchaseWrapper iapWrapper = null;

    public static RQ_IAPUnityPlugin getInstance() {
        if(instance == null) {
            instance = new RQ_IAPUnityPlugin();
        }
        return instance;
    }

    private RQ_IAPUnityPlugin() {
        // InAppPurchaseWrapper.getInstance keeps its first listener, so if a wrapper already
        // exists this MyPurchaseListener is ignored and callbacks go to the earlier listener.
        iapWrapper = InAppPurchaseWrapper.getInstance(new MyPurchaseListener());
    }

    /**
     * Checks the static singleton, not this object; on failure it logs and the caller returns
     * without doing anything.
     */
    private static boolean validInstance() {
        if(instance != null) {
            return true;
        }

        // NG
        Log.e(TAG, "instance is null, invalid.");
        return false;
    }

    /// ----- functions for unity
    // initialize
    public void initialize(PurchaseUnityListener argListener) {
        // Replaces any earlier listener; callbacks that arrived before this were dropped, not
        // queued.
        if(!validInstance()) return;

        // set
        instance.listener = argListener;
    }

    public void setSKU(String[] productIds, String[] productTypes) {
        if(!validInstance()) return;

        // set
        instance.iapWrapper.setSKU(productIds, productTypes);
    }

    // purchase state change detail
    public void refreshSkuDetail() {
        if(!validInstance()) return;

        instance.iapWrapper.refreshSkuDetail();
    }

    public void refreshPurchasesAsync() {
        if(!validInstance()) return;

        instance.iapWrapper.refreshPurchasesAsync();
    }

    public void buy(String productId) {
        if(!validInstance()) return;

        instance.iapWrapper.buy(productId);
    }

    /**
     * Confirms by consuming the purchase token, which on Play Billing lets a consumable be bought
     * again; acknowledge is not used here.
     */
    public void confirmPurchase(String purchaseToken) {
        if(!validInstance()) return;

        instance.iapWrapper.consume(purchaseToken);
    }

    /**
     * Restoring on Google Play is asking the store what is owned, as refreshPurchasesAsync does.
     */
    public void restore() {
        if(!validInstance()) return;

        instance.iapWrapper.refreshPurchasesAsync();
    }

    /**
     * Inner class that reads the outer listener field at each callback, so a listener set by
     * initialize after construction still takes effect.
     */
    public class MyPurchaseListener implements PurchaseUnityListener {

        // valid listener
        private boolean validListener() {
            // Guards each forward so a missing Unity listener yields a log line instead of a
            // NullPointerException.
            if (listener != null) {
                return true;
            }
            // NG
            Log.e(TAG, "listener is not set, invalid.");
            return false;
        }

        @Override
        public void OnStartConnectionEnd(Boolean state, int responseCode, String errorMessage) {
            if(!validListener()) return;

            listener.OnStartConnectionEnd(state, responseCode, errorMessage);
        }

        @Override
        public void OnQueryProductDetailsEnd(Boolean state, int responseCode, String errorMessage) {
            if(!validListener()) return;

            listener.OnQueryProductDetailsEnd(state, responseCode, errorMessage);
        }

        @Override
        public void OnPurchaseResult(String productId, int purchaseState, String receipt) {
            if(!validListener()) return;

            listener.OnPurchaseResult(productId, purchaseState, receipt);
        }

        @Override
        public void OnConsumeResult(String productId, boolean state, String errorMessage) {
            if(!validListener()) return;

            listener.OnConsumeResult(productId, state, errorMessage);
        }

        @Override
        public void OnAcknowledgeResult(String productId, boolean state, String errorMessage) {
            if(!validListener()) return;

            listener.OnAcknowledgeResult(productId, state, errorMessage);
        }

        @Override
        public void OnWarningOccurred(String errorMessage) {
            if(!validListener()) return;

            listener.OnWarningOccurred(errorMessage);
        }

        @Override
        public void OnErrorOccurred(String errorMessage) {
            if(!validListener()) return;

            listener.OnErrorOccurred(errorMessage);
        }


    }
}

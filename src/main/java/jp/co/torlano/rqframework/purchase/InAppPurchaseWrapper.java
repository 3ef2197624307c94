/*
 * Process-wide facade over BillingDataSource that turns its callbacks into calls on one
 * PurchaseListener. getInstance creates the single wrapper. Its constructor obtains the data
 * source with the listener's application and an inner BillingListener, then posts observer
 * registration to the UI thread; those observers only log. Callers then set SKUs, start the
 * connection, and buy, consume or acknowledge. Results come back through BillingListener, which
 * reduces each result to one product id before forwarding. removeInstance ends the connection and
 * drops both the source and the singleton.
 */
package jp.co.torlano.rqframework.purchase;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.List;

/////////////////////////////////
//
// in-app purchase wrapper
//
/////////////////////////////////
public final class InAppPurchaseWrapper {
    private static final String TAG = "IAP";

    /**
     * Shared by every caller; getInstance and removeInstance are synchronized on the class, so
     * only one wrapper is built or torn down at a time.
     */
    private static volatile InAppPurchaseWrapper instance = null;
    private final BillingListener billingListener = new BillingListener();

    /**
     * Set once by createPurchaseInstance and cleared by removePurchaseInstance; a wrapper kept
     * after removeInstance has null here, so its guarded methods throw
     * InAppPurchaseWrapperException.
     */
    private volatile BillingDataSource billingDataSource = null;
    private final PurchaseListener listener;

    // getInstance
    public static synchronized InAppPurchaseWrapper getInstance(PurchaseListener listener) {
        if (instance == null) {
            instance = new InAppPurchaseWrapper(listener);
        }
        return instance;
    }

    // removeInstance
    public static synchronized void removeInstance() {
        // A second call does nothing because instance is already null.
        if(instance != null) {
            instance.removePurchaseInstance();
            instance = null;
        }
    }

    // ----- instance methods

    // construct with listener
    private InAppPurchaseWrapper(PurchaseListener argListener) {
        // The listener must be assigned before createPurchaseInstance, which reads the activity
        // and application through it.
        listener = argListener;

        createPurchaseInstance();
    }

    /**
     * Ends the billing connection first, then drops the reference so later guarded calls fail with
     * the wrapper's own exception.
     */
    private void removePurchaseInstance() {
        billingDataSource.endConnection();
        billingDataSource = null;
    }

    private Activity getTargetActivity() {
        return listener.getTargetActivity();
    }

    private Application getTargetApplication() {
        return getTargetActivity().getApplication();
    }

    /**
     * Registers observeForever observers that stay attached for the life of the data source; they
     * only log the consumed and newly purchased SKU lists and the in-process flag, and report
     * nothing to the listener.
     */
    private void bindObserver() {
        // consume product published.
        billingDataSource.observeConsumedPurchases().observeForever(skuList -> {
            Log.d(TAG, "observeConsumedPurchases 1");

            Log.d(TAG,"observeConsumedPurchases skuList.size: " + skuList.size());
            for(String sku : skuList) {
                Log.d(TAG, "observeConsumedPurchases sku: " + sku);
            }

            Log.d(TAG, "observeConsumedPurchases 2");
        });

        // purchase published.
        billingDataSource.observeNewPurchases().observeForever(skuList -> {
            Log.d(TAG, "observeNewPurchases 1");

            Log.d(TAG,"observeNewPurchases skuList.size: " + skuList.size());
            for(String sku : skuList) {
                Log.d(TAG, "observeNewPurchases sku: " + sku);
            }

            Log.d(TAG, "observeNewPurchases 2");
        });

        // inProcess
        billingDataSource.getBillingFlowInProcess().observeForever(inProcess -> {
            Log.d(TAG, "BillingFlowInProcess: " + inProcess);
        });
    }

    /**
     * Only the first call in a wrapper's life gets the source; it is given the application rather
     * than the activity, and the inner BillingListener as the receiver of all results.
     */
    private synchronized void createPurchaseInstance() {
        if (null == billingDataSource) {
            billingDataSource = BillingDataSource.getInstance(getTargetApplication(), billingListener);

            // observe changes.
            getTargetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindObserver();
                }
            });
        } else {
            Log.e(TAG, "call only once.");
        }
    }

    // setup
    public void setSKU(String[] productIds, String[] productTypes) {
        billingDataSource.setSKU(productIds, productTypes);
    }

    /**
     * Throws an unchecked exception instead of letting a null source fail later with a
     * NullPointerException.
     */
    private void checkBillingDataSource() {
        if (null == billingDataSource) {
            throw new InAppPurchaseWrapperException("source is null.");
        }
    }

    public void startConnection(BillingDataSource.BillingClientConnectionEndListener argListener) {
        checkBillingDataSource();
        billingDataSource.startConnection(argListener);
    }

    public void refreshSkuDetail() {
        billingDataSource.refreshSkuDetail();
    }

    public void refreshPurchasesAsync() {
        billingDataSource.refreshPurchasesAsync();
    }

    /**
     * Reads the listener's activity at call time, so the listener must return a live activity
     * whenever buy is called.
     */
    public void buy(String productId) {
        checkBillingDataSource();
        billingDataSource.launchBillingFlow(getTargetActivity(), productId);
    }

    /**
     * Takes a purchase token, not a product id; onConsumeEnd recovers the id from the result.
     */
    public void consume(String purchaseToken) {
        checkBillingDataSource();
        billingDataSource.consumeInappPurchase(purchaseToken);
    }

    public void acknowledge(String purchaseToken) {
        checkBillingDataSource();
        billingDataSource.acknowledgeInappPurchase(purchaseToken);
    }

    // debug can use
    public List<String> debugGetAvailableSKUs() {
        checkBillingDataSource();
        return billingDataSource.getAvailableAllSKUs();
    }

    /**
     * Adapts data source callbacks into the PurchaseListener's flat arguments; the three result
     * callbacks share one rule: exactly one product id is forwarded, otherwise an error is
     * reported first and an empty id is passed.
     */
    private class BillingListener implements BillingDataSourceListener {
        @Override
        public void onStartConnectionEnd(BillingClientState state) {
            Log.d(TAG, "onStartConnectionEnd");
            listener.OnStartConnectionEnd(state.getIsSuccess(), state.getResponseCode(), state.getErrorMessage());
        }

        @Override
        public void onQueryProductDetailEnd(ProductDetailsState state) {
            Log.d(TAG, "onQueryProductDetailEnd");
            listener.OnQueryProductDetailsEnd(state.getIsSuccess(), state.getResponseCode(), state.getErrorMessage());
        }

        @Override
        public void onPurchase(PurchaseResultData purchase) {
            Log.d(TAG, "onPurchase");

            String sku;
            List<String> skuList = purchase.getProducts();
            // A purchase carrying several products, or none, cannot be mapped to one id: with two
            // products the listener gets OnErrorOccurred ending "size is 2" and then
            // OnPurchaseResult with an empty id.
            if(1 != skuList.size()) {
                sku = "";

                listener.OnErrorOccurred("purchase result, products size is not 1, size is " + skuList.size());
            }
            else {
                sku = skuList.get(0);
            }

            // The state is sent as its int value and the receipt is the purchase's original JSON.
            listener.OnPurchaseResult(sku, purchase.getSkuState().getValue(), purchase.getReceipt());
        }

        @Override
        public void onConsumeEnd(ConsumeResultData consume) {
            Log.d(TAG, "onConsumeEnd");

            String sku;
            List<String> skuList = consume.getProducts();
            // Same single-product rule as onPurchase; the consume result is still forwarded when
            // the rule fails.
            if(1 != skuList.size()) {
              sku = "";

              listener.OnErrorOccurred("consume result, products size is not 1, size is " + skuList.size());
            }
            else {
              sku = skuList.get(0);
            }

            listener.OnConsumeResult(sku, consume.getIsSuccess(), consume.getErrorMessage());
        }

        @Override
        public void onAcknowledgeEnd(AcknowledgeResultData acknowledge) {
            Log.d(TAG, "onAcknowledgeEnd");

            String sku;
            List<String> skuList = acknowledge.getProducts();
            // Same rule again; an acknowledge result with an empty id still reaches
            // OnAcknowledgeResult.
            if(1 != skuList.size()) {
                sku = "";

                listener.OnErrorOccurred("acknowledge result, products size is not 1, size is " + skuList.size());
            }
            else {
                sku = skuList.get(0);
            }

            listener.OnAcknowledgeResult(sku, acknowledge.getIsSuccess(), acknowledge.getErrorMessage());
        }

        @Override
        public void onWarningOccurred(String error_message) {
            listener.OnWarningOccurred(error_message);
        }

        @Override
        public void onErrorOccurred(String error_message) {
            listener.OnErrorOccurred(error_message);
        }
    }
}

// Stand-in for the Play Billing client library and Play's billing service (not served by Maven
// Central; billing is not rebuilt): only the members the project calls, over a small store kept in
// memory. Every answer comes on the main looper, as the real client's do. The host's side (an
// example or a test) opens the store with its catalog; a billing flow does not pay unless a test's
// own call to setPays says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Unlike the real client, this one keeps its store in static lists that every instance shares and
 * ignores the Context. It always reports a connection as OK on the next main-looper turn and never
 * calls onBillingServiceDisconnected. A flow shows no screen: it pays only if setPays(true) came
 * before launchBillingFlow, and otherwise reports USER_CANCELED with a null list.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<ProductDetails> catalog = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean pays = false;

    /** The host's side: the store sells these products, nothing is owned, and flows do not pay. */
    public static void openStore(ProductDetails... products) {
        catalog.clear();
        Collections.addAll(catalog, products);
        owned.clear();
        pays = false;
    }

    /** For a test's own call only: whether the billing flows that follow pay. */
    public static void setPays(boolean value) {
        pays = value;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, and no purchase is ever pending, because each purchase the store
         * builds is PURCHASED from the start.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = connectionResult();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : connected ? params.productList : new ArrayList<QueryProductDetailsParams.Product>()) {
            for (ProductDetails details : catalog) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = connectionResult();
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : connected ? owned : new ArrayList<Purchase>()) {
            if (params.productType.equals(productType(purchase.getProducts().get(0)))) {
                found.add(purchase);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /** Shows the flow; once it is over, the listener given to the builder hears whether it paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        boolean paid = pays;
        // The flow's screen shows first; the user's answer comes after it.
        mainHandler.post(() -> mainHandler.post(() -> {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
                return;
            }
            JSONArray products = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
                products.put(product.productDetails.getProductId());
            }
            if (params.subscriptionUpdateParams != null) {
                take(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            Purchase purchase = purchase(products, UUID.randomUUID().toString(), false);
            owned.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result, Collections.singletonList(purchase));
        }));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = ownedResult(take(params.purchaseToken));
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = take(params.purchaseToken);
        if (purchase != null) {
            // The acknowledged copy gets a new purchaseTime and goes to the end of the owned list,
            // whereas Play keeps the purchase's original time.
            owned.add(purchase(new JSONArray(purchase.getProducts()), purchase.getPurchaseToken(), true));
        }
        BillingResult result = ownedResult(purchase);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private BillingResult connectionResult() {
        return connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "billing service is not connected");
    }

    private BillingResult ownedResult(Purchase purchase) {
        if (!connected || purchase != null) {
            return connectionResult();
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase holds this token");
    }

    /** Removes and returns the owned purchase with this token, or null; nothing while disconnected. */
    private Purchase take(String purchaseToken) {
        for (Purchase purchase : connected ? owned : new ArrayList<Purchase>()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                return purchase;
            }
        }
        return null;
    }

    private static String productType(String productId) {
        for (ProductDetails details : catalog) {
            if (details.getProductId().equals(productId)) {
                return details.getProductType();
            }
        }
        return null;
    }

    private static Purchase purchase(JSONArray products, String purchaseToken, boolean acknowledged) {
        try {
            return new Purchase(new JSONObject()
                    .put("productIds", products)
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", acknowledged)
                    .put("purchaseTime", System.currentTimeMillis())
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

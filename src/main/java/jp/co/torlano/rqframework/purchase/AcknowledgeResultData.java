package jp.co.torlano.rqframework.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

/**
 * The end of one acknowledgement: the products it was for, and whether they were acknowledged.
 */
public class AcknowledgeResultData {
    private final List<String> products;
    private final boolean isSuccess;
    private final String errorMessage;

    /**
     * Built only through the factories below.
     */
    private AcknowledgeResultData(List<String> _products, boolean _isSuccess, String _errorMessage) {
        products = _products;
        isSuccess = _isSuccess;
        errorMessage = _errorMessage;
    }

    /**
     * The billing client's answer to acknowledgePurchase; a success when it is OK.
     */
    public static AcknowledgeResultData createWithResponse(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        // Only OK counts as a success. Every other response code is a failure.
        boolean isSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        // The error message is "" on success. On failure it holds the response code, the debug
        // message and the purchase token.
        return new AcknowledgeResultData(purchase.getProducts(), isSuccess, isSuccess ? ""
                : "acknowledge Error responseCode: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " token: " + purchaseToken);
    }

    /**
     * The purchase is already being consumed or acknowledged, so nothing was acknowledged.
     */
    public static AcknowledgeResultData createWithPurchase(Purchase purchase) {
        // Always a failure. The billing client was not asked.
        return new AcknowledgeResultData(purchase.getProducts(), false, "acknowledge Error purchase is already in process.");
    }

    /**
     * The purchase query failed, or no purchase holds the sku, so nothing was acknowledged.
     */
    public static AcknowledgeResultData createWithQueryPurchaseResult(BillingResult billingResult, String sku) {
        // Without a purchase only the sku is known, so the products are a one-element list of it,
        // which cannot be modified.
        return new AcknowledgeResultData(Collections.singletonList(sku), false,
                "acknowledge Error queryPurchases responseCode: " + billingResult.getResponseCode() + ", sku: " + sku + " not acknowledged.");
    }

    public List<String> getProducts() {
        return products;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

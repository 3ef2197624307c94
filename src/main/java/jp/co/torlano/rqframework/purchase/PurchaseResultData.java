/*
 * Pairs a Play Billing Purchase with the SkuState it was reported in, exposing the purchase's
 * product ids and its original JSON as the receipt; instances are made only through
 * createWithPurchase.
 */
package jp.co.torlano.rqframework.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseResultData {
    private final Purchase purchaseData;
    private final BillingDataSource.SkuState skuState;

    private PurchaseResultData(Purchase _purchaseData, BillingDataSource.SkuState _skuState) {
        purchaseData = _purchaseData;
        skuState = _skuState;
    }

    public static PurchaseResultData createWithPurchase(Purchase purchase, BillingDataSource.SkuState _skuState) {
        return new PurchaseResultData(purchase, _skuState);
    }

    public String getReceipt() {
        return purchaseData.getOriginalJson();
    }

    /**
     * May hold more or fewer than one id; InAppPurchaseWrapper checks the size.
     */
    public List<String> getProducts() {
        return purchaseData.getProducts();
    }

    public BillingDataSource.SkuState getSkuState() {
        return skuState;
    }
}

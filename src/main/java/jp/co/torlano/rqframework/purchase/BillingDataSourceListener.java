/*
 * Callbacks from BillingDataSource: the connection and product-detail results, the end of each
 * purchase, consume and acknowledge, and warnings and errors as plain strings.
 */
package jp.co.torlano.rqframework.purchase;

/**
 * What BillingDataSource reports to the side that uses it.
 */
public interface BillingDataSourceListener {
    void onStartConnectionEnd(BillingClientState state);
    void onQueryProductDetailEnd(ProductDetailsState state);

    void onPurchase(PurchaseResultData purchase);
    void onConsumeEnd(ConsumeResultData consume);
    void onAcknowledgeEnd(AcknowledgeResultData acknowledge);

    void onWarningOccurred(String error_message);
    void onErrorOccurred(String error_message);
}

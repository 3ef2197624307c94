/*
 * Callbacks a billing client implements to receive connection, product details, purchase, consume
 * and acknowledge results plus warnings and errors, and to supply the activity used to launch
 * billing and reach the application.
 */
package jp.co.torlano.rqframework.purchase;

import android.app.Activity;

public interface PurchaseListener {
    Activity getTargetActivity();

    void OnStartConnectionEnd(Boolean state, int responseCode, String errorMessage);
    void OnQueryProductDetailsEnd(Boolean state, int responseCode, String errorMessage);

    void OnPurchaseResult(String productId, int purchaseState, String receipt);
    void OnConsumeResult(String productId, boolean state, String errorMessage);
    void OnAcknowledgeResult(String productId, boolean state, String errorMessage);

    void OnWarningOccurred(String errorMessage);
    void OnErrorOccurred(String errorMessage);

}

/*
 * Unchecked error thrown when the wrapper's billing source is missing.
 */
package jp.co.torlano.rqframework.purchase;

public class InAppPurchaseWrapperException extends RuntimeException {
    public InAppPurchaseWrapperException(String message) {
        super(message);
    }
}

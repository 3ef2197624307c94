/*
 * Holds the billing client's response code from connecting; it counts as a success only when the
 * code is OK. Any other code gives the message "startConnection Error responseCode: " followed by
 * that code.
 */
package jp.co.torlano.rqframework.purchase;

import com.android.billingclient.api.BillingClient;

public class BillingClientState {
    private final int responseCode;

    private BillingClientState(int _responseCode) {
        responseCode = _responseCode;
    }

    public boolean getIsSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public String getErrorMessage() {
        if(getIsSuccess()) {
            return "state is success!!";
        }

        return "startConnection Error responseCode: " + responseCode;
    }

    public int getResponseCode() {
        return  responseCode;
    }

    public static BillingClientState createWithResponse(int responseCode) {
        return new BillingClientState(responseCode);
    }

    /**
     * The billing service dropped the connection.
     */
    public static BillingClientState createWithDisconnected() {
        // A dropped connection is reported the same way as any other failing code, by its code.
        return new BillingClientState(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    }
}

/*
 * Result of a product details query, built from a Play Billing response code; success means the
 * code equals BillingResponseCode.OK, and a failure message embeds the raw code.
 */
package jp.co.torlano.rqframework.purchase;

import com.android.billingclient.api.BillingClient;

public class ProductDetailsState {
    /**
     * The ERROR default is always replaced, since the only constructor assigns the code.
     */
    private int responseCode = BillingClient.BillingResponseCode.ERROR;

    private ProductDetailsState(int _responseCode) {
        responseCode = _responseCode;
    }

    public boolean getIsSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }


    public String getErrorMessage() {
        if(getIsSuccess()) {
            return "state is success!!";
        }

        // A code of 6, for example, yields "queryProductDetailsAsync Error responseCode: 6".
        return "queryProductDetailsAsync Error responseCode: " + responseCode;
    }

    public int getResponseCode() {
        return  responseCode;
    }

    public static ProductDetailsState createWithResponse(int responseCode) {
        return new ProductDetailsState(responseCode);
    }

}

// Stand-in for the Play Billing client library (not served by Maven Central; billing is not rebuilt): only the members the project calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

/* Stand-in for the Play Billing library: a buy request. The stand-in cannot sell, so it answers "billing unavailable". */
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class p_2 implements Callable<Bundle> {

    private final String productId;

    public p_2(BillingClientImpl client, String productId, String productType) {
        this.productId = productId;
    }

    @Override
    public Bundle call() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        bundle.putString("DEBUG_MESSAGE", "The billing stand-in cannot sell " + productId + ".");
        return bundle;
    }
}

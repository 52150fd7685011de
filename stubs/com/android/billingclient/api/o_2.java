/* Stand-in for the Play Billing library: a buy request with extra params; answers as p_2 does. */
package com.android.billingclient.api;

import android.os.Bundle;

public class o_2 extends p_2 {

    public o_2(BillingClientImpl client, int apiVersion, String productId, String productType,
            BillingFlowParams params, Bundle extraParams) {
        super(client, productId, productType);
    }
}

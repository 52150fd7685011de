/* Stand-in for the Play Billing library: the fixed results of the buy flow. */
package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

public final class z_2 {

    public static final BillingResult f = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support extra params.");
    public static final BillingResult i = new BillingResult(BillingResponseCode.OK, "");
    public static final BillingResult j = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    public static final BillingResult k = new BillingResult(BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.");
    public static final BillingResult l = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support subscriptions.");
    public static final BillingResult m = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support multi-item purchases.");
    public static final BillingResult n = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support offer id tokens.");
    public static final BillingResult o = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support ProductDetails.");

    private z_2() {
    }
}

/* Stand-in for the Play Billing library: a response code (a) and its debug message (b). */
package com.android.billingclient.api;

public final class BillingResult {

    public int a;
    public String b = "";

    public BillingResult() {
    }

    public BillingResult(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + a + ", Debug Message: " + b;
    }
}

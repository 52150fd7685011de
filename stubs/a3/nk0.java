/* Stand-in for the Play Billing library: logs a billing result with its reason and operation numbers. */
package a3;

import android.util.Log;

import com.android.billingclient.api.BillingResult;

public final class nk0 {

    private nk0() {
    }

    public static void e(int reason, int operation, BillingResult result) {
        Log.d("BillingClient", "reason " + reason + ", operation " + operation + ": " + result);
    }
}

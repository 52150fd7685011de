/*
 * Callback for acknowledging the purchase identified by purchaseToken. It logs billingResult.a
 * and, only when that value is 0, calls markPurchaseAcknowledged on targetManager with the same
 * token.
 */
package app.gallery.net;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public class PurchaseAckListener implements AcknowledgePurchaseResponseListener {

    public final AdManager manager;
    public final AdManager targetManager;
    public final String purchaseToken;

    public PurchaseAckListener(AdManager manager, AdManager targetManager, String purchaseToken) {
        this.manager = manager;
        this.targetManager = targetManager;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // The value is logged before the check, so non-zero results still leave a trace.
        this.manager.application.logAction("ACTION/Payments/HandlePurchase/AcknowledgeDone/" + billingResult.a);
        if (billingResult.a == 0) {
            this.targetManager.markPurchaseAcknowledged(this.purchaseToken);
        }
    }
}

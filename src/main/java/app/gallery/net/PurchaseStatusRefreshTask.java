/*
 * Background task that sleeps for delaySeconds, then logs and calls maybeRefreshPurchasesStatus on
 * callbackManager.
 */
package app.gallery.net;

public class PurchaseStatusRefreshTask implements Runnable {

    public final AdManager manager;
    public final int delaySeconds;
    public final AdManager callbackManager;

    public PurchaseStatusRefreshTask(AdManager manager, int delaySeconds, AdManager callbackManager) {
        this.manager = manager;
        this.delaySeconds = delaySeconds;
        this.callbackManager = callbackManager;
    }

    @Override
    public void run() {
        try {
            // Seconds become milliseconds through an int product, so 5 gives 5000; an interrupted
            // sleep skips the refresh entirely.
            Thread.sleep(this.delaySeconds * 1000);
            this.manager.application.logAction("ACTION/Payments/maybeRefreshPurchasesStatus/checkNow");
            this.callbackManager.maybeRefreshPurchasesStatus();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Background retry loop for the billing connection. After a one-second pause it calls
 * reconnectBilling on reconnector up to ten times, waiting three seconds after each call and then
 * logging reconnector.connected.
 */
package app.gallery.net;

public class BillingReconnectTask implements Runnable {

    public final AdManager manager;
    public final AdManager reconnector;

    public BillingReconnectTask(AdManager manager, AdManager reconnector) {
        this.manager = manager;
        this.reconnector = reconnector;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
            for (int i = 1; i <= 10; i++) {
                manager.application.logAction("ACTION/Payments/BillingServiceReconnectTry/" + i);
                reconnector.reconnectBilling();
                Thread.sleep(3000);
                manager.application.logAction("ACTION/Payments/BillingServiceReconnectTryDisconnected/" + reconnector.connected);
                // While connected it waits an extra (i-1)*3000 ms, for example 6000 ms after try
                // 3; the first check that finds it disconnected ends the loop.
                if (reconnector.connected) {
                    Thread.sleep((i - 1) * 3000);
                } else {
                    break;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}

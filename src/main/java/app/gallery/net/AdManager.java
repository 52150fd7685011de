/*
 * Connects to the Play Billing client as soon as the manager is built, then looks up the one-time
 * product named by the PAYMENTS.Once.ProductID setting and the purchases the user already holds.
 * Every purchase report, from a finished checkout through onPurchasesUpdated or from a purchases
 * query, goes through handlePurchase. That method sets the upgrade flag, clears the application's
 * ad unit ids, acknowledges new purchases and hides the banner of the current activity. A query
 * answer overwrites the flag with whether any purchased upgrade was found. Disconnects and pending
 * purchases are retried on background threads that call back into reconnectBilling and
 * maybeRefreshPurchasesStatus.
 */
package app.gallery.net;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zalvonex.main.BaseActivity;
import com.zalvonex.main.MainApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-app purchase manager for the one-time upgrade PAYMENTS.Once.ProductID. The user counts as
 * upgraded only while the billing client reports that product purchased.
 */
public class AdManager implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    public final MainApplication application;
    public final BillingClient billingClient;
    /** Written on the main thread, read by BillingReconnectTask on its own thread. */
    public volatile boolean connected = false;
    /** The activity that last opened the paywall: its banner is hidden and it shows UpgradeDone. */
    public BaseActivity activity;

    /**
     * Set by handlePurchase and replaced by each successful purchase query, so it is false until
     * billing answers and can go back to false if a later query finds no purchased upgrade.
     */
    private boolean upgraded = false;
    /**
     * Keeps one PurchaseStatusRefreshTask in flight at a time: handlePurchase sets it before
     * starting a task, and maybeRefreshPurchasesStatus clears it when that task runs.
     */
    private boolean refreshScheduled = false;
    /**
     * Filled by onProductDetailsResponse, keyed by each entry's c field; entries are only added or
     * replaced, never removed.
     */
    private final Map<String, ProductDetails> products = new HashMap<>();
    /**
     * Tokens whose acknowledgement PurchaseAckListener has confirmed; handlePurchase does not
     * acknowledge these again even if a purchase object still reports itself unacknowledged.
     */
    private final Set<String> acknowledgedTokens = new HashSet<>();

    public AdManager(MainApplication application, BaseActivity activity) {
        this.application = application;
        this.activity = activity;
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // This object is both the purchases listener set above and the state listener here, so
        // onBillingSetupFinished or onBillingServiceDisconnected follows this call.
        billingClient.startConnection(this);
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    /** The details queried for the product, or null. */
    public ProductDetails getProduct(String productId) {
        return products.get(productId);
    }

    public void showPurchaseScreen(BaseActivity activity, String key) {
        this.activity = activity;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // After onSaveInstanceState a dialog can no longer be shown.
        if (fragmentManager.isStateSaved()) {
            application.logAction("WARN/Payments/showPurchaseScreen/StateSaved/" + key);
            return;
        }
        // The dialog is shown under the tag "paywall", which is how it is looked up afterwards;
        // pendingMessageKey picks the top message it shows.
        PaywallDialogFragment paywall = new PaywallDialogFragment();
        paywall.pendingMessageKey = key;
        paywall.show(fragmentManager, "paywall");
    }

    /** Queries the purchases again; a purchased upgrade found this way shows UpgradeDone. */
    public void restorePurchases() {
        // Passing true makes each purchased upgrade found show UpgradeDone, and logs RestoreNone
        // when none is found.
        queryPurchases(true);
    }

    /** Run by PurchaseStatusRefreshTask: checks a pending purchase again. */
    public void maybeRefreshPurchasesStatus() {
        // Cleared before querying, so a purchase that is still pending in this answer can schedule
        // the next check.
        refreshScheduled = false;
        queryPurchases(false);
    }

    /** Run by BillingReconnectTask. */
    public void reconnectBilling() {
        // A connection made in the meantime turns this into a no-op, so a late reconnect task does
        // not start a second connection.
        if (!connected) {
            billingClient.startConnection(this);
        }
    }

    /** Run by PurchaseAckListener once the purchase is acknowledged. */
    public void markPurchaseAcknowledged(String purchaseToken) {
        acknowledgedTokens.add(purchaseToken);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Any result other than OK leaves the manager disconnected; neither products nor purchases
        // are queried, and nothing here retries.
        if (billingResult.a != BillingClient.BillingResponseCode.OK) {
            connected = false;
            application.logAction("WARN/Payments/BillingSetupFailed/" + billingResult.a);
            return;
        }
        connected = true;
        application.logAction("ACTION/Payments/BillingSetupDone");

        String productId = getProductId();
        // An unset setting reaches this point as "" from getProductId, so no product query is
        // made, while purchases are still queried below.
        if (productId.equals("")) {
            application.logAction("WARN/Payments/queryProducts/None/PAYMENTS.Once.ProductID");
        } else {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(product)).build(), this);
        }
        // Runs whether or not a product id is set; with none, handlePurchase rejects every
        // purchase and the flag ends false. Passing false lets an already acknowledged purchase
        // update the state without the UpgradeDone paywall.
        queryPurchases(false);
    }

    @Override
    public void onBillingServiceDisconnected() {
        connected = false;
        application.logAction("ACTION/Payments/BillingServiceDisconnected");
        // The retry runs on its own thread and ends in reconnectBilling, which checks connected
        // before connecting.
        new Thread(new BillingReconnectTask(this, this)).start();
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.a != BillingClient.BillingResponseCode.OK) {
            application.logAction("WARN/Payments/queryProducts/ERROR/" + billingResult.a);
            return;
        }
        for (ProductDetails details : productDetailsList) {
            // Every entry in the answer is kept; a repeated query replaces the entry stored under
            // the same key.
            products.put(details.c, details);
        }
        application.logAction("ACTION/Payments/queryProducts/Found/" + productDetailsList.size());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase in an OK update is announced, since it comes from a checkout that just
        // finished; a null list is skipped.
        if (billingResult.a == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, true);
                }
            }
        } else if (billingResult.a == BillingClient.BillingResponseCode.USER_CANCELED) {
            application.logAction("ACTION/Payments/PurchaseUpdate/Cancelled");
        } else {
            application.logAction("ACTION/Payments/PurchaseUpdate/ERROR/" + billingResult.a);
            application.logAction("WARN/Payments/PurchaseUpdate/ERROR/" + billingResult.a);
        }
    }

    /** Asks for the user's purchases; the answer decides the upgrade state. */
    private void queryPurchases(final boolean restore) {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // On failure the previous upgrade flag is kept as it was.
                if (billingResult.a != BillingClient.BillingResponseCode.OK) {
                    application.logAction("WARN/Payments/queryPurchases/ERROR/" + billingResult.a);
                    return;
                }
                boolean found = false;
                for (Purchase purchase : purchases) {
                    if (handlePurchase(purchase, restore)) {
                        found = true;
                    }
                }
                // Overwrites rather than adds: one purchased upgrade among several purchases is
                // enough, and an answer with none clears the flag.
                upgraded = found;
                if (restore && !found) {
                    application.logAction("ACTION/Payments/RestoreNone");
                }
            }
        });
    }

    /**
     * Returns true for a purchased upgrade. A new one is acknowledged and, like a restored one,
     * shows UpgradeDone; a pending one is checked again later.
     */
    private boolean handlePurchase(Purchase purchase, boolean announce) {
        String productId = getProductId();
        // Purchases of other products are ignored, and so is every purchase when no product id is
        // configured.
        if (productId.equals("") || !purchase.getProducts().contains(productId)) {
            return false;
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            application.logAction("ACTION/Payments/HandlePurchase/Pending");
            // A pending purchase is checked again later, but only one check is queued at a time;
            // further pending reports while one is queued are only logged.
            if (!refreshScheduled) {
                refreshScheduled = true;
                new Thread(new PurchaseStatusRefreshTask(this, 10, this)).start();
            }
            return false;
        }
        // Any state other than PURCHASED, once PENDING is ruled out, does not count as an upgrade.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        upgraded = true;
        // No more ads: the same three unit ids that MainActivity.runLaunchChecks clears for a known upgrade.
        application.bannerAdUnitId = null;
        application.interstitialAdUnitId = null;
        application.appOpenAdUnitId = null;
        application.logAction("ACTION/Payments/HandlePurchase/Purchased/" + productId);

        String token = purchase.getPurchaseToken();
        // A purchase that still needs acknowledging is treated as new, so it is announced even
        // when a silent query found it.
        if (!purchase.isAcknowledged() && !acknowledgedTokens.contains(token)) {
            application.logAction("ACTION/Payments/HandlePurchase/Acknowledge");
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    new PurchaseAckListener(this, this, token));
            announce = true;
        }
        // Posted to the UI thread of whichever activity last opened the paywall, or of the one
        // given to the constructor.
        activity.runOnUiThread(new HideBannerTask(this, activity));
        if (announce) {
            showPurchaseScreen(activity, "UpgradeDone");
        }
        return true;
    }

    private String getProductId() {
        String productId = application.getSetting("PAYMENTS.Once.ProductID");
        // A missing setting becomes "", so callers can compare with equals without a null check.
        return productId == null ? "" : productId;
    }
}

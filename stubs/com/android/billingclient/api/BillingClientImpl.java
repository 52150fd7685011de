/*
 * Stand-in for the Play Billing library: a client that always connects, knows only the products and
 * purchases a test gives it (addProduct, addPurchase, deliverPurchase; reset clears them), and cannot
 * sell. Every callback is posted to the main looper.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import a3.nk0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingClientImpl extends BillingClient {

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    /** Library version, sent with a buy request. */
    public final String b = "stand-in";
    /** Main thread handler: every callback is posted here. */
    public final Handler c = new Handler(Looper.getMainLooper());
    public final Context e;
    /** Features of the billing service, all true once connected. */
    public boolean h, j, k, l, m, n, o, p;
    /** Builder options: q pending purchases, r pending subscriptions, s alternative billing. */
    public boolean q, r, s;

    private final PurchasesUpdatedListener listener;
    private BillingClientStateListener stateListener;
    private boolean ready;
    private ExecutorService executor;

    BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.e = context;
        this.listener = listener;
    }

    /** For tests: a product that product queries will find. */
    public static void addProduct(ProductDetails product) {
        products.add(product);
    }

    /** For tests: a purchase that purchase queries will find; it replaces one with the same token. */
    public static void addPurchase(Purchase purchase) {
        purchases.put(purchase.getPurchaseToken(), purchase);
    }

    /** For tests: forgets all products and purchases. */
    public static void reset() {
        products.clear();
        purchases.clear();
    }

    /** For tests: a purchase made in the store; it is added and reported to the purchases listener. */
    public void deliverPurchase(Purchase purchase) {
        addPurchase(purchase);
        report(z_2.i, Collections.singletonList(purchase));
    }

    /** For tests: the billing service goes away. */
    public void disconnect() {
        ready = false;
        final BillingClientStateListener lost = stateListener;
        if (lost != null) {
            c.post(lost::onBillingServiceDisconnected);
        }
    }

    /** Whether the client is connected. */
    public boolean k() {
        return ready;
    }

    /** Reports a buy result to the purchases listener. */
    public void m(BillingResult result) {
        report(result, null);
    }

    /** Runs the callable on a background thread; if it is not done within the timeout, it is cancelled and onTimeout runs. */
    public <T> Future<T> p(Callable<T> callable, long timeoutMillis, final Runnable onTimeout, Handler handler) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        final Future<T> future = executor.submit(callable);
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        }, timeoutMillis);
        return future;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        stateListener = listener;
        ready = true;
        h = j = k = l = m = n = o = p = true;
        c.post(() -> listener.onBillingSetupFinished(z_2.i));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product wanted : params.products) {
                for (ProductDetails product : products) {
                    if (product.c.equals(wanted.productId) && product.d.equals(wanted.productType)) {
                        found.add(product);
                    }
                }
            }
        }
        final BillingResult result = ready ? z_2.i : z_2.j;
        c.post(() -> listener.onProductDetailsResponse(result, found));
    }

    @Override
    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final List<Purchase> found = ready ? new ArrayList<>(purchases.values()) : new ArrayList<>();
        final BillingResult result = ready ? z_2.i : z_2.j;
        c.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult result = z_2.j;
        if (ready) {
            Purchase purchase = purchases.get(params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
                result = z_2.i;
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token.");
            }
        }
        nk0.e(3, 3, result);
        final BillingResult answer = result;
        c.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private void report(final BillingResult result, final List<Purchase> list) {
        if (listener != null) {
            c.post(() -> listener.onPurchasesUpdated(result, list));
        }
    }
}

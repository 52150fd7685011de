/* Stand-in for the Play Billing library: one purchase of one product, made by tests. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    /**
     * The library's constructor parses purchase JSON and a signature; this one takes the fields
     * directly.
     */
    public Purchase(String productId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}

/* Stand-in for the Play Billing library: the buy request that PaywallDialogFragment fills in. */
package com.android.billingclient.api;

import g3.d4_2;

import java.util.ArrayList;

public final class BillingFlowParams {

    public boolean a;
    public String b;
    public String c;
    public SubscriptionUpdateParams d;
    public d4_2<ProductDetailsParams> e;
    public ArrayList<SkuDetails> f;
    public boolean g;

    public static final class ProductDetailsParams {
        public final ProductDetails a;
        public final String b;

        public ProductDetailsParams(Builder builder) {
            this.a = builder.a;
            this.b = builder.b;
        }

        public static final class Builder {
            public ProductDetails a;
            public String b;
        }
    }

    /** a: old purchase token, b: original external transaction id, c: proration mode. */
    public static final class SubscriptionUpdateParams {
        public String a;
        public String b;
        public int c;
    }
}

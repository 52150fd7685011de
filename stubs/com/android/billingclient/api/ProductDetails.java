/* Stand-in for the Play Billing library: one product, made by tests. c: product id, d: type. */
package com.android.billingclient.api;

public final class ProductDetails {

    /** The one-time offer: a is the formatted price, d the offer token. */
    public static final class OneTimePurchaseOfferDetails {
        public final String a;
        public final String d;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.a = formattedPrice;
            this.d = offerToken;
        }
    }

    public final String c;
    public final String d;
    public final String f = "";
    public final String g = "";
    private final String packageName;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String productType, String packageName, String formattedPrice, String offerToken) {
        this.c = productId;
        this.d = productType;
        this.packageName = packageName;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice, offerToken);
    }

    public OneTimePurchaseOfferDetails a() {
        return offer;
    }

    public String b() {
        return packageName;
    }
}

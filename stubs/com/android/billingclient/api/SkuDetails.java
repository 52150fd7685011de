/* Stand-in for the Play Billing library: old-style product details, never made by the app. */
package com.android.billingclient.api;

public final class SkuDetails {
}

/* Stand-in for the Google Mobile Ads SDK: result of initialization; carries nothing. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

/*
 * Stand-in for the Google Mobile Ads SDK: a banner view. loadAd reports, on the main thread, a load
 * when an ad unit id is set and a LoadAdError when it is not; nothing is reported after destroy.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private volatile AdListener adListener;
    private volatile boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean ok = adUnitId != null && !adUnitId.isEmpty() && adSize != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (destroyed || listener == null) {
                    return;
                }
                if (ok) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit id or ad size"));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}

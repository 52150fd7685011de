/*
 * Stand-in for the Google Mobile Ads SDK: an app open ad. load succeeds, on the main thread, for a
 * non-empty ad unit id and fails otherwise; show reports shown, then dismissed, on the main thread.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    private volatile FullScreenContentCallback callback;

    private AppOpenAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, int orientation,
            final AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId != null && !adUnitId.isEmpty()) {
                    loadCallback.onAdLoaded(new AppOpenAd());
                } else {
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "Missing ad unit id"));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}

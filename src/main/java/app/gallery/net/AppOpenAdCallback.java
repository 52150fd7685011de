/*
 * Reacts to the display events of an app-open ad loaded by AppOpenAdLoader. Showing the ad hides
 * the banner of owner.callbackActivity and logs view actions, and a failure to show logs error
 * actions. Dismissal may show an upgrade promo and brings the banner back after a two-second
 * delay. Logging goes through owner.activity, while the banner and promo use
 * owner.callbackActivity.
 */
package app.gallery.net;

import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.zalvonex.main.BaseActivity;

public class AppOpenAdCallback extends FullScreenContentCallback {

    public final AppOpenAdLoader owner;

    public AppOpenAdCallback(AppOpenAdLoader appOpenAdLoader) {
        super();
        this.owner = appOpenAdLoader;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        if (this.owner.callbackActivity.bannerAd != null) {
            // INVISIBLE rather than GONE keeps the banner's space in the layout while the ad
            // covers the screen.
            this.owner.callbackActivity.bannerAd.setVisibility(View.INVISIBLE);
        }
        this.owner.activity.application.logAction("ACTION/AdInterstitialView");
        this.owner.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialView");
        this.owner.activity.application.logAction("ACTION/AdInterstitialAppOpenView");
        this.owner.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenView");
    }

    @Override
    public void onAdFailedToShowFullScreenContent(final AdError adError) {
        // Called when fullscreen content failed to show.
        this.owner.activity.application.logAction("ACTION/AdInterstitialAppOpenError");
        this.owner.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenShowError");
        // adError.toString() is appended, so each distinct error text gets its own action name.
        this.owner.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenShowError/" + adError.toString());
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        // Show promo ads on close
        BaseActivity.maybeShowUpgradePromo(this.owner.callbackActivity);

        // Make a delay in showing the banner
        if (this.owner.callbackActivity.bannerAd != null) {
            // The wait runs on a new thread so the UI thread is not blocked for two seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (final Exception e) {
                        // An interrupted sleep is only printed; the banner is still made visible
                        // afterwards.
                        e.printStackTrace();
                    }
                    // View changes must happen on the UI thread, so the visibility change is
                    // posted back there.
                    owner.callbackActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            owner.callbackActivity.bannerAd.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();
        }
    }
}

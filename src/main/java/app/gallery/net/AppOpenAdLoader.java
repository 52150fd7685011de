package app.gallery.net;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.zalvonex.main.BaseActivity;

/**
 * Load callback for an app-open ad: the ad is shown on callbackActivity as soon as it loads, unless the
 * user has upgraded by then.
 */
public class AppOpenAdLoader extends AppOpenAd.AppOpenAdLoadCallback {

    public final BaseActivity activity;
    public final BaseActivity callbackActivity;

    public AppOpenAdLoader(BaseActivity activity, BaseActivity callbackActivity) {
        super();
        this.activity = activity;
        this.callbackActivity = callbackActivity;
    }

    @Override
    public void onAdLoaded(AppOpenAd appOpenAd) {
        // This method is called when an App Open ad finishes loading.
        this.activity.application.logAction("ACTION/AdInterstitialAppOpenLoad");
        this.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenLoad");
        if (this.activity.application.isAdLoaded()) return;
        // The callback is set before show() so the shown and dismissed events reach
        // AppOpenAdCallback.
        appOpenAd.setFullScreenContentCallback(new AppOpenAdCallback(this));
        appOpenAd.show(this.callbackActivity);
        // Set only after a successful load; a failed load leaves it unchanged.
        this.activity.application.interstitialAppOpenRun = true;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // This method is called when an App Open ad fails to load.
        this.activity.application.logAction("ACTION/AdInterstitialAppOpenError");
        this.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenLoadError");
        this.activity.application.logAction("ACTION/Ad/GAD/AdInterstitialAppOpenLoadError/" + loadAdError.toString());
        // On failure the popup timer is restored instead of showing anything.
        this.callbackActivity.restorePopupTimer(true);
    }
}

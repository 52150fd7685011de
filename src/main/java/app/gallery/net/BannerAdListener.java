/*
 * Listens to banner ad events and logs each one through activity.application: load, load failure
 * with its message, and open, which is logged as a click.
 */
package app.gallery.net;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.zalvonex.main.BaseActivity;

public class BannerAdListener extends AdListener {

    public final BaseActivity activity;
    public final BaseActivity owner;

    public BannerAdListener(BaseActivity activity, BaseActivity owner) {
        super();
        this.activity = activity;
        this.owner = owner;
    }

    @Override
    public void onAdLoaded() {
        this.activity.application.logAction("ACTION/AdView");
        // Each successful load overwrites owner.bannerLoadTime with the current time in seconds.
        this.owner.bannerLoadTime = this.activity.application.currentTimeSeconds();
        // Alongside the action log, sends the my_first_banner event through logFirebaseEvent with
        // true.
        this.activity.application.logFirebaseEvent("my_first_banner", true);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        this.activity.application.logAction("ACTION/AdLoadError");
        this.activity.application.logAction("ACTION/AdLoadError/" + adError.getMessage());
    }

    @Override
    public void onAdOpened() {
        this.activity.application.logAction("ACTION/AdClick");
        this.activity.application.logFirebaseEvent("my_first_banner_click", true);
    }
}

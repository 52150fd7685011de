/*
 * Handles the full-screen events of an interstitial ad shown by owner.activity. Clicks, show
 * failures and views go to the app's action log, and clicks and views also go to Firebase the
 * first time they happen. When the ad is dismissed, it may show an upgrade promo and, when
 * ML.PopupOnDemand is 0 or unset, starts loading the next interstitial.
 */
package com.zalvonex.main;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAdCallback extends FullScreenContentCallback 
{
    public final BaseActivity.InterstitialLoadCallback owner;

    public InterstitialAdCallback(BaseActivity.InterstitialLoadCallback owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAdClicked() 
    {
        owner.host.application.logAction("ACTION/AdInterstitialClick");
        owner.host.application.logFirebaseEvent("my_first_interstitial_click", true);
    }

    @Override
    public void onAdDismissedFullScreenContent() 
    {
        BaseActivity.maybeShowUpgradePromo(owner.activity);

        int popupOnDemandLevel = owner.host.application.getIntSetting("ML.PopupOnDemand");

        if (popupOnDemandLevel == 0) 
        {
        
            owner.activity.loadInterstitial();
            owner.host.application.logAction("ACTION/AdInterstitialCacheStart");
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError e) 
    {
        owner.host.application.logAction("ACTION/AdInterstitialError");
        owner.host.application.logAction("ACTION/Ad/GAD/AdInterstitialError");
        owner.host.application.logAction("ACTION/Ad/GAD/AdInterstitialViewFail/" + e.getMessage());
    }

    @Override
    public void onAdShowedFullScreenContent() 
    {
        owner.host.application.logAction("ACTION/AdInterstitialView");
        // Drops the activity's reference once the ad is on screen, so the same ad is not shown
        // again through that field.
        owner.activity.interstitialAd = null;
        owner.host.application.logFirebaseEvent("my_first_interstitial", true);
    }
}

/*
 * Sets the remote config name and, for the free variants, the banner, interstitial and native ad
 * unit ids from the last dot-separated segment of the package name, then hands off to
 * CollectionActivity.onCreate. Each "pro" segment sets only the config name. If no listed segment
 * matches and configName is still null, the launch is aborted with an exception.
 */
package com.zalvonex.collection;

import android.os.Bundle;

import com.zalvonex.main.MainApplication;

public class CollectionConfigActivity extends CollectionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // pick the CONFIG_JSON name and ad units from the last part of the package name
        this.application = (MainApplication)getApplicationContext();
        String appID = this.application.getPackageName();
        String[] appBaseArray = appID.split("\\.");
        // For a package such as "com.zalvonex.quotes", split gives ["com", "zalvonex", "quotes"],
        // and the last element, "quotes", selects the config.
        String appBase = appBaseArray[appBaseArray.length-1];
        if (appBase != null) {
            // The five if/else pairs are checked one after another, but the segment names are
            // distinct, so at most one branch assigns values.
            if (appBase.equals("bible")) {
                this.configName = "bible-android";
                this.bannerAdId = "BIBLE_BANNER_AD_UNIT_ID";
                this.interstitialAdId = "BIBLE_INTERSTITIAL_AD_UNIT_ID";
                this.nativeAdId = "BIBLE_NATIVE_AD_UNIT_ID";
            }
            else if (appBase.equals("biblepro")) this.configName = "bible-pro-android";

            if (appBase.equals("love")) {
                this.configName = "love-android";
                this.bannerAdId = "LOVE_BANNER_AD_UNIT_ID";
                this.interstitialAdId = "LOVE_INTERSTITIAL_AD_UNIT_ID";
                this.nativeAdId = "LOVE_NATIVE_AD_UNIT_ID";
            }
            else if (appBase.equals("lovepro")) this.configName = "love-pro-android";

            if (appBase.equals("quotes")) {
                this.configName = "quotes-android";
                this.bannerAdId = "QUOTES_BANNER_AD_UNIT_ID";
                this.interstitialAdId = "QUOTES_INTERSTITIAL_AD_UNIT_ID";
                this.nativeAdId = "QUOTES_NATIVE_AD_UNIT_ID";
            }
            else if (appBase.equals("quotespro")) this.configName = "quotes-pro-android";

            if (appBase.equals("funny")) {
                this.configName = "funny-android";
                this.bannerAdId = "FUNNY_BANNER_AD_UNIT_ID";
                this.interstitialAdId = "FUNNY_INTERSTITIAL_AD_UNIT_ID";
                this.nativeAdId = "FUNNY_NATIVE_AD_UNIT_ID";
            }
            else if (appBase.equals("funnypro")) this.configName = "funny-pro-android";

            if (appBase.equals("wallpaper")) {
                this.configName = "wallpaper-android";
                this.bannerAdId = "WALLPAPER_BANNER_AD_UNIT_ID";
                this.interstitialAdId = "WALLPAPER_INTERSTITIAL_AD_UNIT_ID";
                this.nativeAdId = "WALLPAPER_NATIVE_AD_UNIT_ID";
            }
            else if (appBase.equals("wallpaperpro")) this.configName = "wallpaper-pro-android";
        }
        else throw new RuntimeException("no app defined for CONFIG_JSON, appBase: "+appBase+", appID: "+appID);
        // A segment not listed here, for example "jokes", leaves configName null and stops the
        // launch; the message includes both the segment and the full package id.
        if (this.configName == null) throw new RuntimeException("no app defined for CONFIG_JSON, appBase: "+appBase+", appID: "+appID);
        // The superclass runs only after configName and the ad ids are set.
        super.onCreate(savedInstanceState);
    }
}

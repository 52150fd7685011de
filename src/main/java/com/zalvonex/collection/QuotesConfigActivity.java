/*
 * Sets the per-app configuration before the shared quotes screen starts. onCreate reads the last
 * package-name segment, stores it on the application as appBase, and sets configName and ad unit
 * IDs in the inherited fields. super.onCreate runs only after those fields are set, so
 * QuotesActivity's setup sees them.
 */
package com.zalvonex.collection;

import android.os.Bundle;

import com.zalvonex.main.MainApplication;

public class QuotesConfigActivity extends QuotesActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		this.application = (MainApplication) this.getApplicationContext(); 
		String appID = getPackageName();
		String[] parts = appID.split("\\.");
		// The last segment of the package name selects the app, e.g. "com.zalvonex.quotes" gives
		// "quotes".
		String appbase = parts[parts.length-1];
		this.application.appBase = appbase;
		if (appbase==null) {
			throw new RuntimeException("no app defined for CONFIG_JSON, appBase: "+appbase+", appID: "+appID);
		}
		// The checks are exact, case-sensitive matches, and only one can succeed. A segment such
		// as "Quotes" or "bible2" matches none of them.
		if (appbase.equals("bible")) {			
			configName = "bible-android";
			bannerAdId = "YOUR_BIBLE_BANNER_AD_UNIT_ID";
			interstitialAdId = "YOUR_BIBLE_INTERSTITIAL_AD_UNIT_ID";
			nativeAdId = "YOUR_BIBLE_NATIVE_AD_UNIT_ID";
		}
		if (appbase.equals("love")) {			
			configName = "love-android";
			bannerAdId = "YOUR_LOVE_BANNER_AD_UNIT_ID";
			interstitialAdId = "YOUR_LOVE_INTERSTITIAL_AD_UNIT_ID";
		}
		if (appbase.equals("quotes")) {			
			configName = "quotes-android";
			bannerAdId = "YOUR_QUOTES_BANNER_AD_UNIT_ID";
			interstitialAdId = "YOUR_QUOTES_INTERSTITIAL_AD_UNIT_ID";
		}
		if (appbase.equals("funny")) {			
			configName = "funny-android";
			bannerAdId = "YOUR_FUNNY_BANNER_AD_UNIT_ID";
			interstitialAdId = "YOUR_FUNNY_INTERSTITIAL_AD_UNIT_ID";
		}        	    
    	 
		// If no branch matched, configName is still null here, and onCreate throws before the
		// parent activity is created.
		if (configName==null) {
			throw new RuntimeException("no app defined for CONFIG_JSON, appBase: "+appbase+", appID: "+appID);
		}
		
		// This must stay last, because moving it above the branches would run the parent setup
		// with configName and the ad IDs unset.
		super.onCreate(savedInstanceState);
		
	}
	
	
}

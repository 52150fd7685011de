/* Stand-in for Firebase Analytics: one instance per process, wrapping one AnalyticsCore in field a. */
package com.google.firebase.analytics;

import android.content.Context;

import analyticscore.AnalyticsCore;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final AnalyticsCore a;

    private FirebaseAnalytics(AnalyticsCore core) {
        this.a = core;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(new AnalyticsCore(context.getApplicationContext()));
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        a.setCollectionEnabled(enabled);
    }
}

/* Stand-in for Firebase Analytics: one instance per process, wrapping one AnalyticsCore. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import analyticscore.AnalyticsCore;

/**
 * Creates one shared instance lazily and passes collection toggling and event logging to its core.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final AnalyticsCore core;

    private FirebaseAnalytics(AnalyticsCore core) {
        this.core = core;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(new AnalyticsCore(context.getApplicationContext()));
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        core.setCollectionEnabled(enabled);
    }

    public void logEvent(String name, Bundle params) {
        core.logEventInternal(null, name, params, false, true, null);
    }
}

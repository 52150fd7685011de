/*
 * Logs an action by joining prefix and action: "ACTION/" and "Share" give "ACTION/Share", which
 * goes to the application's logAction.
 */
package app.collection.ui;

import com.zalvonex.main.MainApplication;

public final class EventTracker {

    public static void trackEvent(String prefix, String action, MainApplication application) {
        application.logAction(prefix + action);
    }
}

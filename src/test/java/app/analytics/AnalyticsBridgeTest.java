/*
 * Checks that AnalyticsBridge passes each call on to the AnalyticsCore held by the
 * FirebaseAnalytics instance, under Robolectric. Calls that the core finishes asynchronously are
 * checked through AppRun.waitFor with a two-second limit, and the rest are asserted at once.
 */
package app.analytics;

import static org.junit.Assert.*;

import android.os.Bundle;

import analyticscore.AnalyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppRun;

/** AnalyticsBridge over the app's analytics core (the one FirebaseAnalytics wraps). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    AnalyticsCore core;
    AnalyticsBridge bridge;

    @Before
    public void start() throws Exception {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        firebase.setAnalyticsCollectionEnabled(true);
        core = firebase.core;
        // Waits for an empty task on the core's executor, so work queued while collection was
        // being enabled has finished before the bridge is built.
        core.executor.submit(() -> { }).get();
        bridge = new AnalyticsBridge(core);
    }

    AnalyticsCore.Event last() {
        return core.events.get(core.events.size() - 1);
    }

    @Test
    public void logEventReachesTheCoreWithDefaultParameters() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("app", "quotes");
        bridge.setDefaultEventParameters(bundle);
        bundle = new Bundle();
        bundle.putString("screen", "menu");
        // The event count is taken first, so the wait below ends only once this call's event has
        // been recorded.
        int size = core.events.size();
        bridge.logEvent("app", "menu_open", bundle);
        assertTrue(AppRun.waitFor(() -> core.events.size() > size, 2000));
        // The default "app" parameter set earlier is merged into the event's own "screen" bundle,
        // and the core adds the app id.
        assertEquals("app menu_open menu quotes com.zalvonex.quotes", last().origin + " " + last().name + " "
                + last().params.getString("screen") + " " + last().params.getString("app") + " " + last().appId);
    }

    @Test
    public void otherCallsReachTheCore() throws Exception {
        bridge.logEventInternal("auto", "internal_event", null);
        // Read without waiting, so the internal log call must reach the core's event list on the
        // calling thread.
        assertEquals("internal_event", last().name);
        bridge.setUserId("user-7");
        assertTrue(AppRun.waitFor(() -> "user-7".equals(core.userId), 2000));
        assertEquals(Collections.singletonMap("user_id", "user-7"), bridge.getUserProperties("app", "user", false));
        bridge.resetAnalyticsData("app");
        // A reset clears both the recorded events and the user id.
        assertTrue(AppRun.waitFor(() -> core.events.isEmpty() && core.userId == null, 2000));
        core.screenName = "Menu";
        core.screenClass = "MenuFragment";
        assertEquals(core.appInstanceId, bridge.getAppInstanceId());
        assertEquals("com.zalvonex.quotes Menu MenuFragment", bridge.getGmpAppId() + " " + bridge.getCurrentScreenName() + " " + bridge.getCurrentScreenClass());
        assertEquals(AnalyticsCore.MAX_USER_PROPERTIES, bridge.getMaxUserProperties("app"));
        assertTrue(bridge.getConditionalUserProperties("app", "").isEmpty());
        assertEquals(core.getSessionId(), bridge.getSessionId());
        // A bridge built over no core fails on its first call with a NullPointerException rather
        // than dropping the event.
        assertThrows(NullPointerException.class, () -> new AnalyticsBridge(null).logEvent("app", "x", null));
    }
}

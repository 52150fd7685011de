/*
 * Stand-in for the analytics core: keeps events (only while collection is enabled), default
 * parameters, the user id and user properties in memory, and runs tasks on a single thread.
 */
package analyticscore;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsCore {

    public static final int MAX_USER_PROPERTIES = 25;

    public final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "analytics-core");
        t.setDaemon(true);
        return t;
    });
    public final String appId;
    public final String appInstanceId = UUID.randomUUID().toString();
    public final long sessionId = System.currentTimeMillis() / 1000L;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final Bundle defaultParams = new Bundle();
    public final Map<String, Object> userProperties = new HashMap<>();
    public volatile boolean collectionEnabled = true;
    public volatile String userId;
    public volatile String screenName;
    public volatile String screenClass;

    public AnalyticsCore(Context context) {
        this.appId = context.getPackageName();
    }

    /** Records an event; with onlyWhenEnabled it is dropped while collection is off. */
    public synchronized void logEventInternal(String origin, String name, Bundle params, boolean mergeDefaults,
            boolean onlyWhenEnabled, String sourceAppId) {
        if (name == null || name.isEmpty() || (onlyWhenEnabled && !collectionEnabled)) {
            return;
        }
        Bundle all = mergeDefaults ? new Bundle(defaultParams) : new Bundle();
        if (params != null) {
            all.putAll(params);
        }
        events.add(new Event(origin, name, all, sourceAppId != null ? sourceAppId : appId));
    }

    /** A null bundle clears the default parameters. */
    public synchronized void setDefaultEventParameters(Bundle params) {
        if (params == null) {
            defaultParams.clear();
        } else {
            defaultParams.putAll(params);
        }
    }

    /** The user id is also kept as the user property "user_id". */
    public synchronized void setUserId(String userId) {
        this.userId = userId;
        if (userId == null) {
            userProperties.remove("user_id");
        } else {
            userProperties.put("user_id", userId);
        }
    }

    public synchronized void resetAnalyticsData() {
        events.clear();
        defaultParams.clear();
        userProperties.clear();
        userId = null;
    }

    public int getMaxUserProperties(String origin) {
        return MAX_USER_PROPERTIES;
    }

    public synchronized Map<String, Object> getUserProperties(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            if (prefix == null || e.getKey().startsWith(prefix)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /** No conditional user properties are kept, so the list is always empty. */
    public List<Bundle> getConditionalUserProperties(String origin, String prefix) {
        return new ArrayList<>();
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public static final class Event {

        public final String origin;
        public final String name;
        public final Bundle params;
        public final String appId;

        public Event(String origin, String name, Bundle params, String appId) {
            this.origin = origin;
            this.name = name;
            this.params = params;
            this.appId = appId;
        }
    }
}

/* Stand-in for the analytics API interface: the calls AnalyticsBridge forwards to the core. */
package analyticsapi;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface AnalyticsApi {

    void logEvent(String origin, String name, Bundle params);

    void logEventInternal(String origin, String name, Bundle params);

    void setDefaultEventParameters(Bundle params);

    String getAppInstanceId();

    String getCurrentScreenClass();

    String getCurrentScreenName();

    String getGmpAppId();

    int getMaxUserProperties(String origin);

    Map getUserProperties(String origin, String prefix, boolean includeInternal);

    void resetAnalyticsData(String origin);

    void setUserId(String userId);

    List getConditionalUserProperties(String origin, String prefix);

    long getSessionId();
}

/* Stand-in for the analytics core: logs one event, with the default parameters, on the core's executor. */
package analyticscore;

import android.os.Bundle;

public class LogEventTask implements Runnable {

    public final AnalyticsCore core;
    public final String origin;
    public final String name;
    public final Bundle params;

    public LogEventTask(AnalyticsCore core, String origin, String name, Bundle params) {
        this.core = core;
        this.origin = origin;
        this.name = name;
        this.params = params;
    }

    @Override
    public void run() {
        core.logEventInternal(origin, name, params, true, true, null);
    }
}

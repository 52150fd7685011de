/* Stand-in for the analytics core: sets the default event parameters on the core's executor. */
package analyticscore;

import android.os.Bundle;

public class SetDefaultParamsTask implements Runnable {

    public final AnalyticsCore core;
    public final Bundle params;

    public SetDefaultParamsTask(AnalyticsCore core, Bundle params) {
        this.core = core;
        this.params = params;
    }

    @Override
    public void run() {
        core.setDefaultEventParameters(params);
    }
}

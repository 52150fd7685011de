/* Stand-in for the analytics core: clears the kept data on the core's executor; the origin is not used. */
package analyticscore;

public class ResetDataTask implements Runnable {

    public final AnalyticsCore core;
    public final String origin;

    public ResetDataTask(AnalyticsCore core, String origin) {
        this.core = core;
        this.origin = origin;
    }

    @Override
    public void run() {
        core.resetAnalyticsData();
    }
}

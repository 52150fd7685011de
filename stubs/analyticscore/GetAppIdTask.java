/* Stand-in for the analytics core: reads the app id on the core's executor into a ResultFuture. */
package analyticscore;

public class GetAppIdTask implements Runnable {

    public final AnalyticsCore core;
    public final ResultFuture result;

    public GetAppIdTask(AnalyticsCore core, ResultFuture result) {
        this.core = core;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(core.appId);
    }
}

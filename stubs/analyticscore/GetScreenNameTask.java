/* Stand-in for the analytics core: reads the current screen name on the core's executor into a ResultFuture. */
package analyticscore;

public class GetScreenNameTask implements Runnable {

    public final AnalyticsCore core;
    public final ResultFuture result;

    public GetScreenNameTask(AnalyticsCore core, ResultFuture result) {
        this.core = core;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(core.screenName);
    }
}

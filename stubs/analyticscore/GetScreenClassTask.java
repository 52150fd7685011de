/* Stand-in for the analytics core: reads the current screen class on the core's executor into a ResultFuture. */
package analyticscore;

public class GetScreenClassTask implements Runnable {

    public final AnalyticsCore core;
    public final ResultFuture result;

    public GetScreenClassTask(AnalyticsCore core, ResultFuture result) {
        this.core = core;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(core.screenClass);
    }
}

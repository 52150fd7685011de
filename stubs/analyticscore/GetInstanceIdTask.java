/* Stand-in for the analytics core: reads the app instance id on the core's executor into a ResultFuture. */
package analyticscore;

public class GetInstanceIdTask implements Runnable {

    public final AnalyticsCore core;
    public final ResultFuture result;

    public GetInstanceIdTask(AnalyticsCore core, ResultFuture result) {
        this.core = core;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(core.appInstanceId);
    }
}

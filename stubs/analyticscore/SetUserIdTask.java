/* Stand-in for the analytics core: sets the user id on the core's executor. */
package analyticscore;

public class SetUserIdTask implements Runnable {

    public final AnalyticsCore core;
    public final String userId;

    public SetUserIdTask(AnalyticsCore core, String userId) {
        this.core = core;
        this.userId = userId;
    }

    @Override
    public void run() {
        core.setUserId(userId);
    }
}

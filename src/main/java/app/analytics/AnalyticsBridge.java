package app.analytics;

import android.os.Bundle;

import analyticsapi.AnalyticsApi;
import analyticscore.AnalyticsCore;
import analyticscore.GetAppIdTask;
import analyticscore.GetInstanceIdTask;
import analyticscore.GetScreenClassTask;
import analyticscore.GetScreenNameTask;
import analyticscore.LogEventTask;
import analyticscore.ResetDataTask;
import analyticscore.ResultFuture;
import analyticscore.SetDefaultParamsTask;
import analyticscore.SetUserIdTask;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Forwards each AnalyticsApi call to the wrapped AnalyticsCore. Writes run as tasks on the core's
 * executor, so they return before the work is done.
 */
public final class AnalyticsBridge implements AnalyticsApi {
    public final AnalyticsCore delegate;

    @Override
    public final void logEvent(String first, String second, Bundle bundle) {
        AnalyticsCore core = this.delegate;
        // A null core fails here, on the caller's thread, rather than later inside the executor.
        Objects.requireNonNull(core);
        core.executor.execute(new LogEventTask(core, first, second, bundle));
    }

    @Override
    public final void logEventInternal(String first, String second, Bundle bundle) {
        // Unlike logEvent, this runs on the calling thread, not through the executor.
        this.delegate.logEventInternal(first, second, bundle, true, true, null);
    }

    @Override
    public final void setDefaultEventParameters(Bundle bundle) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new SetDefaultParamsTask(core, bundle));
    }

    @Override
    public final String getAppInstanceId() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetInstanceIdTask(core, resultFuture));
        // Blocks the caller for at most 50 ms while the task runs; what comes back on timeout is
        // up to ResultFuture.
        return resultFuture.getWithTimeout(50L);
    }

    @Override
    public final String getCurrentScreenClass() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetScreenClassTask(core, resultFuture));
        // Waits up to 500 ms, ten times the instance-id wait.
        return resultFuture.getWithTimeout(500L);
    }

    @Override
    public final String getCurrentScreenName() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetScreenNameTask(core, resultFuture));
        return resultFuture.getWithTimeout(500L);
    }

    @Override
    public final String getGmpAppId() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetAppIdTask(core, resultFuture));
        return resultFuture.getWithTimeout(500L);
    }

    @Override
    public final int getMaxUserProperties(String first) {
        // Reads like this one go straight to the core on the caller's thread, with no executor and
        // no timeout.
        return this.delegate.getMaxUserProperties(first);
    }

    @Override
    public final Map getUserProperties(String first, String second, boolean flag) {
        return this.delegate.getUserProperties(first, second, flag);
    }

    @Override
    public final void resetAnalyticsData(String first) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new ResetDataTask(core, first));
    }

    @Override
    public final void setUserId(String first) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new SetUserIdTask(core, first));
    }

    @Override
    public final List getConditionalUserProperties(String first, String second) {
        return this.delegate.getConditionalUserProperties(first, second);
    }

    @Override
    public final long getSessionId() {
        return this.delegate.getSessionId();
    }

    public AnalyticsBridge(AnalyticsCore core) {
        this.delegate = core;
    }
}

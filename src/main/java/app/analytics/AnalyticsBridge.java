/*
 * Adapts the AnalyticsApi interface onto a single AnalyticsCore held in delegate. Calls that
 * change state are wrapped in task objects and handed to core.executor, so they return before the
 * work runs. The four string getters also run as executor tasks, but they block the caller on a
 * ResultFuture until getWithTimeout returns. The remaining methods call the core directly on the
 * caller's thread.
 */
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

public final class AnalyticsBridge implements AnalyticsApi {
    /**
     * Set once by the constructor; every method reads the core from here.
     */
    public final AnalyticsCore delegate;

    @Override
    public final void logEvent(String origin, String name, Bundle params) {
        AnalyticsCore core = this.delegate;
        // Fails with NullPointerException here, before any task is queued, if the bridge was built
        // with a null core.
        Objects.requireNonNull(core);
        core.executor.execute(new LogEventTask(core, origin, name, params));
    }

    @Override
    public final void logEventInternal(String origin, String name, Bundle params) {
        // Unlike logEvent, this runs straight on the calling thread and does not go through the
        // executor.
        this.delegate.logEventInternal(origin, name, params, true, true, null);
    }

    @Override
    public final void setDefaultEventParameters(Bundle params) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new SetDefaultParamsTask(core, params));
    }

    @Override
    public final String getAppInstanceId() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        // GetInstanceIdTask fills this in on the executor, and the caller waits on it below.
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetInstanceIdTask(core, resultFuture));
        // This getter passes 50L, a tenth of the 500L that the other three getters wait.
        return resultFuture.getWithTimeout(50L);
    }

    @Override
    public final String getCurrentScreenClass() {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        ResultFuture resultFuture = new ResultFuture();
        core.executor.execute(new GetScreenClassTask(core, resultFuture));
        // Same pattern as getAppInstanceId, with GetScreenClassTask filling the future and a 500L
        // wait.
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
    public final int getMaxUserProperties(String origin) {
        // The core answers synchronously; there is no executor hop and no timeout.
        return this.delegate.getMaxUserProperties(origin);
    }

    @Override
    public final Map getUserProperties(String origin, String prefix, boolean includeInternal) {
        return this.delegate.getUserProperties(origin, prefix, includeInternal);
    }

    @Override
    public final void resetAnalyticsData(String origin) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new ResetDataTask(core, origin));
    }

    @Override
    public final void setUserId(String userId) {
        AnalyticsCore core = this.delegate;
        Objects.requireNonNull(core);
        core.executor.execute(new SetUserIdTask(core, userId));
    }

    @Override
    public final List getConditionalUserProperties(String origin, String prefix) {
        return this.delegate.getConditionalUserProperties(origin, prefix);
    }

    @Override
    public final long getSessionId() {
        return this.delegate.getSessionId();
    }

    public AnalyticsBridge(AnalyticsCore core) {
        this.delegate = core;
    }
}

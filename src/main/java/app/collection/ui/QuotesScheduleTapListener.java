/*
 * Same steps as QuotesScheduleClickListener under the same log name. ownScreenLaunched is set to
 * true before openQuotesSchedule is called, so the schedule opens with the flag in place.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public final class QuotesScheduleTapListener implements View.OnClickListener {

    public final MenuFragment owner;

    public QuotesScheduleTapListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.app.logAction("ACTION/MainQuotesScheduleClick");
        QuotesActivity activity = owner.activity;
        activity.ownScreenLaunched = true;
        activity.openQuotesSchedule();
    }
}

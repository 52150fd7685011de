/*
 * Click handler that logs a main-topics action via parent's application, then has activity display
 * the topics fragment.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class TopicsClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public TopicsClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainTopicsClick");
    this.activity.showTopicsFragment();
  }
}

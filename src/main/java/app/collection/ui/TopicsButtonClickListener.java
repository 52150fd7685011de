/*
 * Click handler that records a main-topics action through parent's application and then tells
 * activity to show its topics fragment.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class TopicsButtonClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public TopicsButtonClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainTopicsClick");
    activity.showTopicsFragment();
  }
}

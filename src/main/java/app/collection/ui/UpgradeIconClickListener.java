/*
 * Click handler that only asks activity to show its upgrade dialog, logging no action before doing
 * so.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class UpgradeIconClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public UpgradeIconClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.showUpgradeDialog();
  }
}

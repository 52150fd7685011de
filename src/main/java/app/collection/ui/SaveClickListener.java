/*
 * Click handler that logs a main-save action through parent's application and then calls
 * saveFavorite on activity; both references are fixed at construction.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class SaveClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public SaveClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainSaveClick");
    activity.saveFavorite();
  }
}

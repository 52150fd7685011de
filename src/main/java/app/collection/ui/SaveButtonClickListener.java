/*
 * Click handler that logs a main-save action through parent's application, then asks activity to
 * save the current quote as a favourite.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class SaveButtonClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public SaveButtonClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainSaveClick");
    activity.saveFavorite();
  }
}

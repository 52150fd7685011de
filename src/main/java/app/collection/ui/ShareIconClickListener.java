/*
 * Click handler that records a main-share action through parent's application, then asks activity
 * to share the current quote as an image.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class ShareIconClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public ShareIconClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainShareClick");
    activity.shareImage();
  }
}

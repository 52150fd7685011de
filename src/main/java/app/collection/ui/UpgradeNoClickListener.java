/*
 * Handles the decline button of the upgrade dialog; its only effect is to log the "No" choice
 * through the activity's application.
 */
package app.collection.ui;

import android.content.DialogInterface;

import com.zalvonex.collection.CollectionActivity;

public class UpgradeNoClickListener implements DialogInterface.OnClickListener {

    public final CollectionActivity activity;

    public UpgradeNoClickListener(CollectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.application.logAction("ACTION/UpgradeMainLegacyClick/No");
    }
}

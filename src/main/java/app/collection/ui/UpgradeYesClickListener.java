/*
 * Handles the accept button of the upgrade dialog. It logs the "Yes" choice, then opens upgradeUrl
 * in an ACTION_VIEW intent started from the activity.
 */
package app.collection.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvonex.collection.CollectionActivity;

public class UpgradeYesClickListener implements DialogInterface.OnClickListener {

    public final CollectionActivity activity;
    public final String upgradeUrl;

    public UpgradeYesClickListener(CollectionActivity activity, String upgradeUrl) {
        this.activity = activity;

        this.upgradeUrl = upgradeUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The log entry is written before the intent starts, so the choice is recorded even if
        // starting the activity throws.
        activity.application.logAction("ACTION/UpgradeMainLegacyClick/Yes");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(upgradeUrl));
        activity.startActivity(intent);
    }
}

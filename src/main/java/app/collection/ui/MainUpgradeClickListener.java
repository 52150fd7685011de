/*
 * Logs the upgrade click and asks the menu owner's activity to show its upgrade dialog; the menu
 * is left open.
 */
package app.collection.ui;

import android.view.View;

public final class MainUpgradeClickListener implements View.OnClickListener {

    public final MenuFragment owner;

    public MainUpgradeClickListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.app.logAction("ACTION/MainUpgradeClick");
        owner.activity.showUpgradeDialog();
    }
}

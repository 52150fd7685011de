/*
 * Logs ACTION/MainUpgradeClick for the menu's upgrade label, then calls showUpgradeDialog on the
 * host activity cached in the fragment.
 */
package app.collection.ui;

import android.view.View;

public final class MainUpgradeTapListener implements View.OnClickListener {
    public final MenuFragment fragment;

    public MainUpgradeTapListener(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.app.logAction("ACTION/MainUpgradeClick");
        fragment.activity.showUpgradeDialog();
    }
}

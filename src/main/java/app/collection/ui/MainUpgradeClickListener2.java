package app.collection.ui;

import android.view.View;

/**
 * Click handler for the upgrade text label; it logs the click before opening the upgrade dialog.
 */
public final class MainUpgradeClickListener2 implements View.OnClickListener {
    public final MenuFragment fragment;

    public MainUpgradeClickListener2(MenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.app.logAction("ACTION/MainUpgradeClick");
        fragment.activity.showUpgradeDialog();
    }
}

/*
 * Logs ACTION/MainReviewClick for the menu's review icon, then calls showAPRDialog on the host
 * activity cached in the fragment.
 */
package app.collection.ui;

import android.view.View;

public final class MainReviewIconClickListener implements View.OnClickListener {
    public final MenuFragment menu;

    public MainReviewIconClickListener(MenuFragment menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View view) {
        menu.app.logAction("ACTION/MainReviewClick");
        menu.activity.showAPRDialog();
    }
}

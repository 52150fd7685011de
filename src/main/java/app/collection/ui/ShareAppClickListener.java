/*
 * Logs "ACTION/MainShareApp" and hands sharing to the owner activity's shareApp; the menu is not
 * dismissed.
 */
package app.collection.ui;

import android.view.View;

public final class ShareAppClickListener implements View.OnClickListener {

    public final MenuFragment owner;

    public ShareAppClickListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.app.logAction("ACTION/MainShareApp");
        owner.activity.shareApp();
    }
}

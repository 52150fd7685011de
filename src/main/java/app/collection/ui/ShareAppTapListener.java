/*
 * Same as ShareAppClickListener: it logs "ACTION/MainShareApp" and calls shareApp, leaving the
 * menu open.
 */
package app.collection.ui;

import android.view.View;

public final class ShareAppTapListener implements View.OnClickListener {

    public final MenuFragment owner;

    public ShareAppTapListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.app.logAction("ACTION/MainShareApp");
        owner.activity.shareApp();
    }
}

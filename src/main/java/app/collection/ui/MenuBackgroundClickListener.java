package app.collection.ui;

import android.view.View;

/**
 * Takes clicks on the menu background and does nothing with them.
 */
public final class MenuBackgroundClickListener implements View.OnClickListener {

    public final MenuFragment owner;

    public MenuBackgroundClickListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // nothing to do
    }
}

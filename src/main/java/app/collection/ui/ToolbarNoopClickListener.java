package app.collection.ui;

import android.view.View;

/**
 * Takes toolbar clicks and does nothing with them.
 */
public final class ToolbarNoopClickListener implements View.OnClickListener {

    public final MenuFragment owner;

    public ToolbarNoopClickListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // nothing to do
    }
}

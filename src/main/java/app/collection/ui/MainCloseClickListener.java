/*
 * Closes the menu by calling dismissMenu on the owning MenuFragment; nothing is logged.
 */
package app.collection.ui;

import android.view.View;

public final class MainCloseClickListener implements View.OnClickListener {

    public final MenuFragment owner;

    public MainCloseClickListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.dismissMenu();
    }
}

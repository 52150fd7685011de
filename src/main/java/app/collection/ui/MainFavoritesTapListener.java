/*
 * Does the same as MainFavoritesClickListener: it logs under the same "ACTION/MainFavoritesClick"
 * name, loads "Favorites" from index 0 and dismisses the menu.
 */
package app.collection.ui;

import android.view.View;

public final class MainFavoritesTapListener implements View.OnClickListener {

    public final MenuFragment owner;

    public MainFavoritesTapListener(MenuFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.app.logAction("ACTION/MainFavoritesClick");
        owner.activity.loadCategory("Favorites", "Favorites", 0);
        owner.dismissMenu();
    }
}

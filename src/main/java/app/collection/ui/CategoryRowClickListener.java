/*
 * Handles a tap on a topic row. A null or empty key does nothing. A locked topic opens the
 * purchase screen labelled "Topics" when an ad manager exists. Any other topic loads from index 0
 * and closes the picker.
 */
package app.collection.ui;

import android.view.View;

import app.gallery.net.AdManager;

public class CategoryRowClickListener implements View.OnClickListener {

    public final CategoriesAdapter adapter;
    public final String category;
    public final String title;

    public CategoryRowClickListener(CategoriesAdapter adapter, String category, String title) {
        this.adapter = adapter;
        this.category = category;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        if (category != null && !category.equals("")) {
            if (adapter.activity.isTopicLocked(category)) {
                AdManager adManager = adapter.activity.application.adManager;
                if (adManager != null) {
                    adManager.showPurchaseScreen(adapter.activity, "Topics");
                }
                // A locked topic returns here, so the picker stays open behind the purchase screen
                // and no category loads.
                return;
            }
            adapter.activity.loadCategory(category, title, 0);
            adapter.fragment.closeFragment();
        }
    }
}

/*
 * Toggles the shown quote's favorite state: the fragment's argument Bundle is copied into a
 * JSONObject, its base value is looked up among the favorites, and the item is saved with the
 * opposite state before the view is refreshed.
 */
package app.collection.ui;

import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

public final class QuoteFavoriteClickListener implements View.OnClickListener {
    public final QuotesTextFragment fragment;

    public QuoteFavoriteClickListener(QuotesTextFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Bundle quoteArgs = fragment.quoteArgs;
        JSONObject itemObject = new JSONObject();
        // Null arguments leave the object empty, so the base lookup below fails, logs
        // BaseJSONError and ends the click.
        if (quoteArgs != null) {
            for (String key : quoteArgs.keySet()) {
                Object value = quoteArgs.get(key);
                try {
                    // A value JSONObject cannot take is printed and left out; the other keys are
                    // still copied.
                    itemObject.put(key, value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        String rawBase = "";
        try {
            rawBase = itemObject.getString("base");
        } catch (Exception ex) {
            QuotesTextFragment.app.logAction("WARN/QuotesFragment/BaseJSONError");
            return;
        }
        if (!rawBase.equals(rawBase)) {
            QuotesTextFragment.app.logAction("WARN/QuotesFragment/BaseJSONMismatch");
        } else {
            // An existing favorite is saved with false, any other with true, so each tap flips the
            // state.
            if (QuotesTextFragment.activity.isFavorite(rawBase)) {
                QuotesTextFragment.activity.saveFavorite(itemObject, false);
            } else {
                QuotesTextFragment.activity.saveFavorite(itemObject, true);
            }
            fragment.updateFavsView();
        }
    }
}

/*
 * Toggles whether a gallery image is a favorite. Each click asks the gallery activity for the
 * image's stored state and saves the opposite. It then swaps the star icon to match, writes a
 * status line and logs the action. Status text and logging go through activity, while favorite
 * storage goes through galleryActivity.
 */
package app.collection.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.quotes.R;

import org.json.JSONObject;

public class FavoriteToggleClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final CollectionGalleryActivity galleryActivity;
    public final String imageId;
    public final JSONObject imageJson;
    public final ImageView favoriteIcon;

    public FavoriteToggleClickListener(CollectionGalleryActivity activity,
                                       CollectionGalleryActivity galleryActivity,
                                       String imageId,
                                       JSONObject imageJson,
                                       ImageView favoriteIcon) {
        this.activity = activity;
        this.galleryActivity = galleryActivity;
        this.imageId = imageId;
        this.imageJson = imageJson;
        this.favoriteIcon = favoriteIcon;
    }

    @Override
    public void onClick(View v) {
        // The caption is reset first so the status message replaces whatever caption was showing.
        CollectionGalleryActivity.resetCaption(activity,
                activity.popupStatusText);
        // The state comes from isFavorite, not from the icon, so each click flips what is stored
        // even if the icon were out of step.
        if (galleryActivity.isFavorite(imageId)) {
            galleryActivity.saveFavorite(imageJson, false);
            activity.popupStatusText.setText("< Removed Favorite >");

            // change the favorite image
            favoriteIcon.setImageResource(R.drawable.i_rating_important);

            activity.application.logAction("ACTION/ImageFavoriteRemove/" + imageId);
        } else {
            galleryActivity.saveFavorite(imageJson, true);
            activity.popupStatusText.setText("< Added Favorite >");

            // change the favorite image
            favoriteIcon
                    .setImageResource(R.drawable.i_rating_important_marked);

            // track as favorited
            activity.application.logAction("ACTION/ImageFavoriteImage");
            // Together with the line above, adding logs an overall event and a per-image event,
            // while removing logs only the per-image event.
            activity.application.logAction("ACTION/ImageFavoriteImage/" + imageId);
        }
    }
}

/*
 * In full-screen mode, each tap flips the photo's image view between visible and gone. Hiding
 * resets the caption, and showing restores the image's linked caption. Outside full-screen, taps
 * do nothing. The mode is read from galleryActivity, and the status text from activity.
 */
package app.collection.ui;

import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageToggleClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final CollectionGalleryActivity galleryActivity;
    public final ImageView imageView;
    public final JSONObject imageJson;

    public ImageToggleClickListener(CollectionGalleryActivity activity, CollectionGalleryActivity galleryActivity,
                                    ImageView imageView,
                                    JSONObject imageJson) {
        this.activity = activity;
        this.galleryActivity = galleryActivity;
        this.imageView = imageView;
        this.imageJson = imageJson;
    }

    @Override
    public void onClick(View v) {
        // in full screen, touching the photo toggles it
        if (galleryActivity.fullScreen) {
            // The view's own visibility is the toggle state, so an INVISIBLE view counts as hidden
            // and becomes VISIBLE on the next tap.
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setVisibility(View.GONE);
                CollectionGalleryActivity.resetCaption(activity, activity.popupStatusText);
            } else {
                imageView.setVisibility(View.VISIBLE);
                activity.setCaptionWithLink(activity.popupStatusText, imageJson);
            }
        }
    }
}

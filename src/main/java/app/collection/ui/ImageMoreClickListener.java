/*
 * Handles the "more" action on a gallery image. In full-screen mode it hides the given image view
 * and resets the caption. Otherwise, when the GALLERY.ImageClickMore setting is 1 and the status
 * text is clickable, it opens a dialog with choices to view the original image, visit the source
 * page or cancel, and logs each choice. Outside full-screen, the caption is then set with the
 * image's link whether or not the dialog opened.
 */
package app.collection.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageMoreClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final CollectionGalleryActivity galleryActivity;
    public final ImageView imageView;
    public final JSONObject imageJson;

    public ImageMoreClickListener(CollectionGalleryActivity activity, CollectionGalleryActivity galleryActivity,
                                  ImageView imageView,
                                  JSONObject imageJson) {
        this.activity = activity;
        this.galleryActivity = galleryActivity;
        this.imageView = imageView;
        this.imageJson = imageJson;
    }

    @Override
    public void onClick(View v) {
        // fullScreen is read from galleryActivity at click time, so the same listener acts
        // differently as the mode changes.
        if (galleryActivity.fullScreen) {
            imageView.setVisibility(View.GONE);
            CollectionGalleryActivity.resetCaption(activity, activity.popupStatusText);
        } else {
            // Both the setting and the status text's clickable state must allow it, or no dialog
            // is shown and only the caption updates.
            if ((activity.application.getIntSetting("GALLERY.ImageClickMore") == 1) &&
                    activity.popupStatusText.isClickable()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(galleryActivity);
                builder.setCancelable(true);
                builder.setTitle("More...");
                builder.setInverseBackgroundForced(true);

                String imageUrl = imageJson.optString("img");
                if (imageUrl != null && imageUrl.matches("^https?:.*$")) {
                    builder.setPositiveButton("View original image", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.application.logAction("ACTION/MoreOriginal");
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                            activity.startActivity(i);
                        }
                    });
                }
                builder.setNeutralButton("Visit Page", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.application.logAction("ACTION/MorePage");
                        // "src" is read when the button is pressed, not when the dialog is built.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageJson.optString("src")));
                        activity.startActivity(i);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.application.logAction("ACTION/MoreCancel");
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // dialog.show does not block, so the caption is set while the dialog is already on
            // screen.
            activity.setCaptionWithLink(activity.popupStatusText, imageJson);
        }
    }
}

/*
 * Logs ACTION/About through the activity's application, then fills the activity's popupStatusText
 * with a caption built from this listener's image JSON via setCaptionWithLink.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class AboutClickListener implements View.OnClickListener {
    public final CollectionGalleryActivity activity;
    public final JSONObject imageJson;

    public AboutClickListener(CollectionGalleryActivity activity, JSONObject imageJson) {
        this.activity = activity;
        this.imageJson = imageJson;
    }

    @Override
    public void onClick(View view) {
        activity.application.logAction("ACTION/About");
        activity.setCaptionWithLink(activity.popupStatusText, imageJson);
    }
}

package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.main.BaseActivity;

import org.json.JSONObject;

/**
 * Click handler that logs an "About" action, then shows the caption with link for the given image
 * JSON in the gallery's popup status text.
 */
public class AboutClickListener implements View.OnClickListener {
    public final CollectionGalleryActivity activity;
    public final JSONObject imageJson;

    public AboutClickListener(CollectionGalleryActivity activity, JSONObject imageJson) {
        this.activity = activity;
        this.imageJson = imageJson;
    }

    @Override
    public void onClick(View view) {
        BaseActivity baseActivity = this.activity;
        int flag = CollectionGalleryActivity.DEFAULT_FLAG;
        baseActivity.application.logAction("ACTION/About");
        CollectionGalleryActivity gallery = this.activity;
        gallery.setCaptionWithLink(gallery.popupStatusText, imageJson);
    }
}

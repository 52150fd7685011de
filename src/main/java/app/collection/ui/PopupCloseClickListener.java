/*
 * Closes the popup of a gallery activity when the view is tapped, by calling closePopup on the
 * second constructor argument. The first argument is stored but onClick never reads it.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

/**
 * A click only closes the popup on galleryActivity. Nothing is reloaded here.
 */
public class PopupCloseClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final CollectionGalleryActivity galleryActivity;

    public PopupCloseClickListener(CollectionGalleryActivity activity, CollectionGalleryActivity galleryActivity) {
        this.activity = activity;
        this.galleryActivity = galleryActivity;
    }

    @Override
    public void onClick(View v) {
        galleryActivity.closePopup();
    }
}

/*
 * Accepts clicks and does nothing with them; the activity argument is not kept.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

public class GalleryNoopClickListener implements View.OnClickListener {

    public GalleryNoopClickListener(CollectionGalleryActivity activity) { }

    @Override
    public void onClick(View v) {

    }
}

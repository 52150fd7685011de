/*
 * Routes touches to the gallery activity's gestureDetector. A touch the detector recognises is
 * consumed; any other touch returns false so the view still processes it as usual.
 */
package app.collection.ui;

import android.view.MotionEvent;
import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

public class GalleryTouchListener implements View.OnTouchListener {

    public final CollectionGalleryActivity activity;

    public GalleryTouchListener(CollectionGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return false;
        }
    }
}

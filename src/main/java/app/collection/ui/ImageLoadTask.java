/*
 * Loads one image bitmap by key on AsyncTask's thread pool and shows it in an ImageView and, when
 * rootLayout is set, as that layout's background. onPreExecute snapshots the activity's page and
 * image indices and shows a placeholder; doInBackground calls activity.loadBitmap; onPostExecute
 * installs the result. isOutdated compares the snapshot with the activity's current indices, so a
 * result is dropped once the user has moved on. A task instance runs once, through startLoad.
 */
package app.collection.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.zalvonex.collection.CollectionGalleryActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class ImageLoadTask extends AsyncTask {
    //~ Instance fields --------------------------------------------------------
    public Bitmap bitmap;
    public Bitmap placeholder;
    /**
     * Read once at construction: true only when the CACHE.ImageAssets setting equals 1.
     */
    public boolean useCache;
    public boolean showProgress;
    public boolean wallpaperMode;
    public String imageKey;
    public CollectionGalleryActivity activity;
    public MainApplication app;
    public TableLayout rootLayout;
    /**
     * Weak, so a pending task does not keep the view from being garbage collected; get() can
     * return null later.
     */
    public final WeakReference<ImageView> viewRef;
    /**
     * Snapshots taken in onPreExecute; isOutdated compares them with the activity's current
     * indices.
     */
    public int lastPageIndex;
    public int lastImageIndex;

    //~ Constructors ------------------------------------------------------------

    public ImageLoadTask(ImageView imageView, MainApplication appParam, CollectionGalleryActivity activityParam,
                         Bitmap placeholderParam, boolean showProgressBoolean) {
        this.app = appParam;
        this.activity = activityParam;
        this.activity.getAssets();
        this.useCache = (app.getIntSetting("CACHE.ImageAssets") == 1);
        this.showProgress = showProgressBoolean;
        this.wallpaperMode = activityParam.wallpaperMode;
        this.viewRef = new WeakReference<ImageView>(imageView);

        if (imageView == null) {
            throw new RuntimeException("no imageView passed to ImageLoad() constructor");
        }

        if (appParam == null) {
            throw new RuntimeException("no appParam passed to ImageLoad() constructor");
        }

        this.placeholder = placeholderParam;
    }

    @SuppressLint("NewApi")
    public void startLoad(String aKey) {
        try {
            // THREAD_POOL_EXECUTOR lets several loads run in parallel; an exception such as
            // executing an already started task is printed and swallowed, so the load just does
            // not happen.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{aKey});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the popup open the image index decides, otherwise the page index; with no activity a
     * task is never outdated.
     */
    public boolean isOutdated() {
        if (activity != null){
            if (activity.popupWindow != null) {
                if (lastImageIndex != activity.imageIndex) {
                    Objects.requireNonNull(app);
                    return true;
                }
            } else {
                if (lastPageIndex != activity.pageIndex) {
                    Objects.requireNonNull(app);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scales the image to a height of app.screenHeight, keeping its aspect ratio. It then
     * centre-crops to a width of app.screenWidth, and the banner height is taken off the cropped
     * height. Example: a 1000x2000 image with 800 and 300 scales to 400x800, and the crop starts
     * at left 50 with width 300.
     */
    public final void applyBackground(Bitmap image) {
        ImageView imageView = viewRef.get();

        if ((rootLayout != null) && (image != null)) {
            // scale to the target height, then crop centred to the target size
            float targetHeight = app.screenHeight * 1.0F;

            // A zero height skips scaling, which avoids dividing by zero.
            if (image.getHeight() > 0) {
                float ratio = targetHeight
                        / ((float) image.getHeight());

                if (targetHeight != ((float) image.getHeight())) {
                    image = Bitmap.createScaledBitmap(image,
                            (int) (ratio * image.getWidth()),
                            (int) (ratio * image.getHeight()), true);
                }
            }

            imageView.getDrawable();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int cropWidth = app.screenWidth;
            int top = 0;
            int left = 0;

            // An image narrower than the screen keeps its full width, starting at left 0.
            if (imageWidth > cropWidth) {
                left = (imageWidth - cropWidth) / 2;
            } else {
                cropWidth = imageWidth;
            }

            int cropHeight = app.screenHeight;

            if (imageHeight > cropHeight) {
                top = (imageHeight - cropHeight) / 2;
                imageHeight = cropHeight;
            }

            // The banner height is taken off so the background stops above the banner;
            // createBitmap rejects a height that ends up zero or less. Example: a 1080x1920 image
            // on a 1080x1920 screen needs no scaling or crop, and a banner of 150 gives 1080x1770.
            Bitmap croppedImage = Bitmap.createBitmap(image, left, top,
                    cropWidth, imageHeight
                            - activity.getBannerHeight());
            BitmapDrawable background = new BitmapDrawable(activity.getResources(),
                    croppedImage);

            rootLayout.setBackgroundDrawable(background);
        }
    }

    @Override
    public Object doInBackground(Object[] params) {
        imageKey = ((String[]) params)[0];

        // Checked before loading so a stale request skips the work.
        if (isOutdated()) {
            return null;
        }

        // The view passed here may already be null if it was collected.
        return activity.loadBitmap(imageKey, useCache, wallpaperMode, viewRef.get());
    }

    @Override
    public void onPostExecute(Object result) {
        bitmap = (Bitmap) result;

        Objects.requireNonNull(app);

        // Checked again because the user may have moved on while the bitmap loaded.
        if (isOutdated()) {
            return;
        }

        if (bitmap == null){
            return;
        }

        if (viewRef != null) {
            ImageView imageView = viewRef.get();

            if (activity != null){
                ProgressBar bar = activity.progressBar;

                // The shared progress bar is hidden only by tasks created with showProgress true.
                if ((bar != null) && showProgress) {
                    bar.setVisibility(View.INVISIBLE);
                }
            }

            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                applyBackground(bitmap);
            }
        }
    }

    @Override
    public void onPreExecute() {
        if (activity != null){
            // Runs on the UI thread before doInBackground; these snapshots define what later
            // counts as outdated.
            lastPageIndex = activity.pageIndex;
            lastImageIndex = activity.imageIndex;
        }
        if (viewRef != null) {
            ImageView imageView = viewRef.get();

            if (imageView != null) {
                // A placeholder is scaled to the view and also applied as background; without one,
                // R.drawable.trans is shown.
                if (placeholder != null) {
                    imageView.setImageBitmap(activity.scaleToView(
                            placeholder, imageView));

                    applyBackground(placeholder);
                } else {
                    imageView.setImageResource(R.drawable.trans);
                }
            }
        }
    }
}

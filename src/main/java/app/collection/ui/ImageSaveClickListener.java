/*
 * Saves the image held by an ImageLoadTask, using the full bitmap when loaded and the placeholder
 * otherwise. Nothing is saved when neither exists or the activity reports itself locked. When
 * GALLERY.SaveWallpaper is 1 and a WallpaperManager exists, a dialog titled from settings offers
 * the wallpaper or the photo album. Otherwise the image goes straight to the album through
 * saveImageToAlbum. Results are written to the activity's popupStatusText.
 */
package app.collection.ui;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.zalvonex.collection.CollectionGalleryActivity;

import java.io.IOException;

public class ImageSaveClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final ImageLoadTask image;
    public final CollectionGalleryActivity dialogContext;
    public final String imageName;

    public ImageSaveClickListener(CollectionGalleryActivity activity, ImageLoadTask image,
                                  CollectionGalleryActivity dialogContext, String imageName) {
        this.activity = activity;
        this.image = image;
        this.dialogContext = dialogContext;
        this.imageName = imageName;
    }

    @Override
    public void onClick(View v) {
        if (image.bitmap != null || image.placeholder != null) {
            // The status text's click handler is replaced with one that ignores clicks, and this
            // happens before the lock check, so it applies even when the save is then refused.
            activity.popupStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
            if (activity.isLocked()) {
                return;
            }
            // The bitmap is chosen once here. If only the placeholder has loaded, the placeholder
            // is what the dialog buttons save, even if the full image arrives before a button is
            // pressed.
            Bitmap bitmap = image.bitmap != null ? image.bitmap : image.placeholder;
            if ((activity.application.getIntSetting("GALLERY.SaveWallpaper") == 1) &&
                    activity.wallpaperManager != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setCancelable(true);
                builder.setTitle(activity.application.getSetting("GALLERY.SaveWallpaperTitle"));
                builder.setMessage(activity.application.getSetting("GALLERY.SaveWallpaperMessage"));
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton("Wallpaper", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView statusText = activity.popupStatusText;
                        WallpaperManager wallpaperManager = activity.wallpaperManager;
                        // The manager is read again when the button is pressed; if it is null by
                        // then, nothing is saved and no status is shown.
                        if (wallpaperManager != null) {
                            try {
                                wallpaperManager.setBitmap(bitmap);
                                statusText.setText("< Save Wallpaper Success! >");
                                activity.application.logAction("ACTION/Wallpaper");
                            } catch (IOException ex) {
                                statusText.setText("< Save Wallpaper Error >");
                                ex.printStackTrace();
                                activity.application.logAction("ACTION/WallpaperError");
                            }
                        }
                    }
                });
                builder.setNegativeButton("Photo Gallery", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.saveImageToAlbum(bitmap, imageName, activity.popupStatusText);
                    }
                });
                AlertDialog dialog = builder.create();
                // An exception from show is printed and swallowed, and in that case neither save
                // option runs.
                try {
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                activity.saveImageToAlbum(bitmap, imageName, activity.popupStatusText);
            }
        }
    }
}

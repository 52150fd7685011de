package app.collection.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.zalvonex.collection.CollectionGalleryActivity;

import org.json.JSONObject;

public class ImageShareClickListener implements View.OnClickListener {

    public final CollectionGalleryActivity activity;
    public final ImageLoadTask image;
    public final String imageName;
    public final JSONObject imageJson;
    public final CollectionGalleryActivity galleryActivity;

    public ImageShareClickListener(CollectionGalleryActivity activity, ImageLoadTask image,
                                   String imageName,
                                   JSONObject imageJson,
                                   CollectionGalleryActivity galleryActivity) {
        this.activity = activity;
        this.image = image;
        this.imageName = imageName;
        this.imageJson = imageJson;
        this.galleryActivity = galleryActivity;
    }

    @Override
    public void onClick(View view) {
        if (image.bitmap != null) {
            if (activity.isLocked()) {
                return;
            }

            String name = activity.application.getSetting("NAME");
            if (name == null) {
                name = "";
            }

            // A missing SHARE.URL setting becomes empty text too.
            String appUrl = activity.application.getSetting("SHARE.URL");
            if (appUrl == null) {
                appUrl = "";
            }

            // Missing image fields become empty strings, so their tokens are removed from the
            // message.
            String imageImg = imageJson.optString("img", "");
            String imageSrc = imageJson.optString("src", "");
            String imageLic = activity.mapLicense(imageJson.optString("lic", ""));
            String imageArt = imageJson.optString("art", "");
            String shareSubject, shareText;

            activity.application.logAction("ACTION/ImageShareImage");

            shareText = activity.application.getSetting("SHARE.ImageMessageBody");
            if (shareText == null) {
                shareText = "";
            }

            // Each replace swaps every occurrence of its word, in this order. For example, "Get
            // NAME at APPURL" with NAME "Quotes" and SHARE.URL "u" becomes "Get Quotes at u". A
            // value that itself contains a later word such as "LICENSE" is changed again by the
            // later step.
            shareText = shareText.replace("NAME", name)
                    .replace("APPURL", appUrl)
                    .replace("FULLURL", imageImg)
                    .replace("SOURCEURL", imageSrc)
                    .replace("LICENSE", imageLic)
                    .replace("ARTIST", imageArt);
            // The subject may be null, and it is passed on unchanged in both branches.
            shareSubject = activity.application.getSetting("SHARE.ImageMessageSubject");

            if (activity.application.getIntSetting("SHARE.ImageIntent") == 1) {
                // IMAGEURL is blanked here because the image itself travels as the stream
                // attachment.
                String shareBody = shareText.replace("IMAGEURL", "");
                Bitmap bitmap = image.bitmap;
                Uri uri = null;
                if (bitmap != null) {
                    String appName = galleryActivity.application.getSetting("NAME");
                    // Without a NAME setting the media store title is "App Saves Share"; with NAME
                    // "Quotes" it is "Quotes Share".
                    String title = (appName == null ? "App Saves" : appName) + " Share";
                    // store the bitmap in the media store so it can be shared by uri
                    try {
                        // Any exception while inserting or parsing leaves uri null, and then no
                        // share is started.
                        uri = Uri.parse(MediaStore.Images.Media.insertImage(galleryActivity.getContentResolver(),
                                bitmap, title, null));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (uri != null) {
                    // The uri is stored on galleryActivity as tempShareUri before the chooser
                    // opens.
                    galleryActivity.tempShareUri = uri;
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        galleryActivity.startActivity(Intent.createChooser(intent, "Share Image Via"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // The text-only path keeps a link instead, e.g. "See IMAGEURL" with imageName
                // "a.jpg" becomes "See a.jpg".
                galleryActivity.shareText(shareText.replace("IMAGEURL", imageName), shareSubject, "Share!");
            }
        }
    }
}

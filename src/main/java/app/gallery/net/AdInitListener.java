package app.gallery.net;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zalvonex.main.BaseActivity;

/**
 * Completion listener for ad SDK initialization; it does nothing with the result, success or
 * failure alike.
 */
public class AdInitListener implements OnInitializationCompleteListener {

    public final BaseActivity activity;

    public AdInitListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // This callback is executed once the initialization of the
        // SDK completes successfully or unsuccessfully.
    }
}

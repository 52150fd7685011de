package standin;

import android.app.Activity;

import com.zalvonex.collection.CollectionActivity;
import com.zalvonex.collection.CollectionConfigActivity;
import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.collection.QuotesConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Quotes app (or, with -Dapp=gallery, the Gallery app) from its launcher activity against
 * the stand-in server, lets it load, and prints what the screen shows. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        boolean gallery = "gallery".equals(System.getProperty("app"));
        Class<? extends Activity> start = gallery ? CollectionConfigActivity.class : QuotesConfigActivity.class;
        Activity activity = Robolectric.buildActivity(start).setup().get();
        AppRun.waitFor(() -> gallery ? ((CollectionActivity) activity).categoryListView.getCount() > 0
                : AppRun.firstPageShown((QuotesActivity) activity), 20000);
        System.out.println(AppRun.screen(activity));
        run.server.stop();
    }
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvonex.collection.QuotesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for a run of the app under Robolectric: the stand-in server, the config-host
 * setting pointed at it, waiting for the app's background work, and reading what the screen shows.
 */
public class AppRun {
    public final StandInServer server;

    public AppRun() throws Exception {
        server = StandInServer.start(new File("stubs/content"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CONFIG.URL", server.url()).putString("CONFIG.URL2", server.url()).commit();
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** Whether the Quotes pager has its pages and the first one's view, with the loading screen gone. */
    public static boolean firstPageShown(QuotesActivity main) {
        Fragment first = main.getSupportFragmentManager().findFragmentByTag("f0");
        return main.pagerAdapter.getItemCount() > 0 && first != null && first.getView() != null && !main.loadingScreen.isShowing();
    }

    /** The texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** What the screen shows: the activity's texts, then those of each open dialog. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) out.append("\nDialog " + dialog.getClass().getSimpleName() + ": ").append(texts(dialog.getWindow().getDecorView()));
        return out.toString();
    }
}

/* Stand-in for the Play Billing library: reads a service Bundle's response and logs. */
package g3;

import android.os.Bundle;
import android.util.Log;

public final class u_2 {

    private u_2() {
    }

    /** The bundle's RESPONSE_CODE; 0 (OK) when absent, 6 (error) for no bundle. */
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            e(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    /** The bundle's DEBUG_MESSAGE, or "". */
    public static String c(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }

    public static void e(String tag, String message) {
        Log.w(tag, message);
    }

    public static void f(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}

// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
package androidx.core.view;

import android.os.Build;
import android.view.Window;

public class WindowCompat {

    /** Before API 30 the decor fits the system windows unless layout flags say otherwise, and the app sets none. */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        // Below API 30 nothing happens, unlike androidx, which sets decor flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}

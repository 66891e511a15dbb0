// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
package androidx.core.view;

import android.os.Build;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            android.graphics.Insets platform = insets.getInsets(typeMask);
            return new Insets(platform.left, platform.top, platform.right, platform.bottom);
        }
        return new Insets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }

    public static class Type {

        /** Before API 30 getInsets reads the system window insets whatever the mask. */
        public static int systemBars() {
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.systemBars() : 0;
        }
    }
}

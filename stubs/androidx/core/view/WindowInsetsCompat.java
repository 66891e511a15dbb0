// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
// The app reads insets only from API 30, where the platform has getInsets and its types.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        // Calls the API 30 method directly, unlike androidx, which supports older versions.
        return new Insets(insets.getInsets(typeMask));
    }

    public static class Type {

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}

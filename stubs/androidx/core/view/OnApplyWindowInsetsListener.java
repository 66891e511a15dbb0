// Stand-in for androidx.core (not served by a reachable registry).
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}

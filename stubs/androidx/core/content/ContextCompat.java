// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null check, unlike androidx, which throws on null.
        return context.checkSelfPermission(permission);
    }
}

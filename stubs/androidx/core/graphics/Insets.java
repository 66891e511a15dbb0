// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
package androidx.core.graphics;

public class Insets {
    /**
     * Unlike androidx, no left, top, right or bottom fields.
     */
    private final android.graphics.Insets platform;

    public Insets(android.graphics.Insets platform) {
        this.platform = platform;
    }

    public android.graphics.Insets toPlatformInsets() {
        return platform;
    }
}

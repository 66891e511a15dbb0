// Stand-in for androidx.core (not served by a reachable registry): hands on to the platform.
package androidx.core.graphics;

public class Insets {
    public final int left, top, right, bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** android.graphics.Insets exists from API 29. */
    public android.graphics.Insets toPlatformInsets() {
        return android.graphics.Insets.of(left, top, right, bottom);
    }
}

/*
 * Toggles a screen's loading overlay view; both calls do nothing for a null view.
 */
package app.util;

import android.view.View;

/** Shows and hides a screen's loading overlay. */
public final class LoadingOverlay {

    private LoadingOverlay() {
    }

    public static void show(View overlay) {
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            // Raises the overlay above its siblings so it covers views added after it.
            overlay.bringToFront();
        }
    }

    public static void hide(View overlay) {
        if (overlay != null) {
            // GONE, rather than INVISIBLE, frees the overlay's layout space.
            overlay.setVisibility(View.GONE);
        }
    }
}

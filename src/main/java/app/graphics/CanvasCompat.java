package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

/**
 * Helper for accessing features in {@link Canvas}.
 */
public class CanvasCompat {

    public interface CanvasDrawer {

        void draw(Canvas canvas);

    }

    /**
     * Saves a layer with the given alpha; on Lollipop and older all save flags are passed
     * explicitly.
     */
    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top,
                                                  float right, float bottom, int alpha) {

        int sdkInt = Build.VERSION.SDK_INT;
        // Lollipop itself takes the explicit-flags branch because the test is strictly greater.
        // Both branches return the save count for restoreToCount.
        if (sdkInt > Build.VERSION_CODES.LOLLIPOP) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }

}

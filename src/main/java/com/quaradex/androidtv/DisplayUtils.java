package com.quaradex.androidtv;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

/**
 * The display's size, the user's caption settings, and the mapping of page coordinates to pixels.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The physical size of the display's mode, which on a TV may be larger than the size the UI is
     * drawn at.
     */
    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Display.Mode mode = display.getMode();
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    public static CaptionStyleCompat getCaptionStyle(Context context) {
        CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    public static float getFontScale(Context context) {
        CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    public static final class CoordinateMapper {

        private CoordinateMapper() {
        }

        /**
         * Maps value from the range fromStart..fromEnd linearly onto toStart..toEnd.
         */
        public static double map(double fromStart, double fromEnd, double toStart, double toEnd, double value) {
            return toStart + (value - fromStart) * (toEnd - toStart) / (fromEnd - fromStart);
        }
    }
}

package com.google.android.exoplayer2.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

/**
 * Stand-in for ExoPlayer 2.x's CaptionStyleCompat: the colours, edge and typeface of subtitles.
 */
public final class CaptionStyleCompat {

    public static final int EDGE_TYPE_NONE = 0;
    public static final int EDGE_TYPE_DROP_SHADOW = 2;

    public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(Color.WHITE, Color.BLACK,
            Color.TRANSPARENT, EDGE_TYPE_NONE, Color.WHITE, null);

    public final int foregroundColor;
    public final int backgroundColor;
    public final int windowColor;
    public final int edgeType;
    public final int edgeColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType,
            int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeType = edgeType;
        this.edgeColor = edgeColor;
        this.typeface = typeface;
    }

    public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
        // Copies the style's colours and edge as they are; ExoPlayer, from API 21, takes its
        // defaults for any the user left unset.
        return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor, style.windowColor,
                style.edgeType, style.edgeColor, style.getTypeface());
    }
}

package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2.x's SubtitleView: it keeps its cues, style, text size and embedded-styles
 * flag, and draws the cues' text in the style's colour at the bottom of the view.
 */
public final class SubtitleView extends View {

    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Cue> cues;
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;
    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;
    private boolean applyEmbeddedStyles = true;

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCues(List<Cue> cues) {
        this.cues = cues;
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        this.textSizeFraction = fractionOfHeight;
        invalidate();
    }

    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
        // Kept but never used when drawing, unlike ExoPlayer, which strips cue styling when it is
        // false.
        this.applyEmbeddedStyles = applyEmbeddedStyles;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cues == null) {
            return;
        }
        // Only foreground colour and typeface are drawn, each cue on one unwrapped line; ExoPlayer
        // also draws background, window and edge.
        paint.setColor(style.foregroundColor);
        paint.setTypeface(style.typeface);
        paint.setTextSize(textSizeFraction * getHeight());
        paint.setTextAlign(Paint.Align.CENTER);
        float y = getHeight() - paint.getTextSize() * cues.size();
        for (Cue cue : cues) {
            canvas.drawText(cue.text.toString(), getWidth() / 2f, y, paint);
            y += paint.getTextSize();
        }
    }
}

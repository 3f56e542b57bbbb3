/*
 * Draws a control's action as a bold word instead of a picture. The constructor maps the action
 * name to its word and fixes the colour. onBoundsChange then sizes and places the word for the
 * current bounds, and draw only paints it at that cached spot, so nothing useful is drawn until
 * bounds have been set. setAlpha and setColorFilter change the one shared Paint and ask for a
 * redraw.
 */
package com.zenretec.amazingplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Placeholder control icon: the action's word, centred and sized to fit the bounds. It has no
 * intrinsic size, so a FIT_CENTER ImageButton gives it the whole padded content area.
 */
final class PlayerIcon extends Drawable {
    /** Text size used to measure the word before it is scaled to the bounds. */
    private static final float REFERENCE_SIZE = 100f;
    /** Fraction of the bounds the word may fill, leaving a small margin on each side. */
    private static final float FILL = 0.86f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect measured = new Rect();
    private final String word;
    /**
     * Alpha of the constructor's colour, kept so every setAlpha call scales from it and never from
     * a value an earlier call already reduced.
     */
    private final int baseAlpha;
    /**
     * Baseline origin computed in onBoundsChange and read by draw; both stay 0 until bounds are
     * first set.
     */
    private float x;
    private float y;

    PlayerIcon(String action, int color) {
        word = word(action);
        baseAlpha = Color.alpha(color);
        paint.setColor(color);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    private static String word(String action) {
        if (action == null) return "";
        switch (action) {
            case "back": return "Back";
            case "lock": return "Lock";
            case "more": return "More";
            case "previous": return "Prev";
            case "rewind": return "\u221210";
            case "play": return "Play";
            case "pause": return "Pause";
            case "forward": return "+10";
            case "next": return "Next";
            case "rotate": return "Rotate";
            // An unknown action name is shown as given, and a null name yields an empty word,
            // which makes draw paint nothing.
            default: return action;
        }
    }

    @Override protected void onBoundsChange(Rect bounds) {
        if (bounds.isEmpty() || word.isEmpty()) return;
        // The word is measured at a reference size, then scaled so its ink box fits both the
        // width and the height. Measuring here keeps draw free of allocation and layout work.
        paint.setTextSize(REFERENCE_SIZE);
        paint.getTextBounds(word, 0, word.length(), measured);
        if (measured.isEmpty()) return;
        // Example: bounds of 100 × 50 and a word measuring 200 × 70 at size 100 give min(86/200,
        // 43/70) = min(0.43, 0.614) = 0.43, so the text size becomes 43.
        float scale = Math.min(bounds.width() * FILL / measured.width(),
                bounds.height() * FILL / measured.height());
        paint.setTextSize(REFERENCE_SIZE * scale);
        // Measured again so the centring below uses the ink box at the size that is actually
        // drawn.
        paint.getTextBounds(word, 0, word.length(), measured);
        // Centre the ink box, not the advance, so descenders and side bearings stay balanced.
        x = bounds.exactCenterX() - measured.exactCenterX();
        y = bounds.exactCenterY() - measured.exactCenterY();
    }

    @Override public void draw(Canvas canvas) {
        if (getBounds().isEmpty() || word.isEmpty()) return;
        canvas.drawText(word, x, y, paint);
    }

    @Override public void setAlpha(int alpha) {
        // The drawable's alpha scales the colour's own alpha rather than replacing it.
        paint.setAlpha(baseAlpha * alpha / 255);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @SuppressWarnings("deprecation")
    @Override public int getOpacity() {
        // Always translucent, because anti-aliased text leaves partly covered pixels around the
        // word.
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Draws the text twice when a stroke width above zero is set, so the fill sits over the outline.
 * The drawing flag links onDraw and invalidate, muting invalidation while the colours are swapped.
 */
package com.calnedex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its text outlined: a stroke pass in the stroke colour, then the fill.
 */
public class MagicTextView extends TextView {
    /**
     * Zero or less means plain drawing. Only setStroke changes the width, so outlining is off
     * until it is called.
     */
    private float strokeWidth = 0;
    private int strokeColor;
    private boolean drawing = false;

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls the overridden invalidate outside a draw, where it is not muted, so the new stroke
     * shows on the next frame.
     */
    public void setStroke(float width, int color) {
        strokeWidth = width;
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        // setTextColor would invalidate; the colour swaps below must not schedule another draw.
        drawing = true;
        // The fill colour is read before the swap, so it can be restored for the second pass.
        int fillColor = getCurrentTextColor();
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setTextColor(strokeColor);
        super.onDraw(canvas);
        // The style goes back to FILL, so a later plain draw after the width is reset to zero is
        // not outlined.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(fillColor);
        super.onDraw(canvas);
        // Cleared only after both passes, so both setTextColor calls stay silent.
        drawing = false;
    }

    @Override
    public void invalidate() {
        if (!drawing) {
            super.invalidate();
        }
    }
}

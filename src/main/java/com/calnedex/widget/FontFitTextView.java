/*
 * A TextView that shrinks its text to the largest pixel size, up to the size set at construction,
 * whose bounds fit inside the padded width and height. Measuring, text changes and width changes
 * all call fitTextToBounds. It searches for the size on a private Paint copied from the view's
 * own.
 */
package com.calnedex.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {
    private Paint paint;
    private float maxTextSize;
    
    /**
     * Resize the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void fitTextToBounds(String text, int width, int height) {
        if (width <= 0) 
            return;
        float trySize = 0;

        int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        int availableHeight = height - this.getPaddingTop() - this.getPaddingBottom();

        // A binary search between 2 and maxTextSize. lo only moves to sizes that fit, so 2 is the
        // floor even when nothing fits. From 2 to 40 the first try is 21, and the loop stops once
        // hi and lo are within one pixel.
        float hi = maxTextSize;
        float lo = 2;

        paint.set(this.getPaint());
        Rect scratchRect = new Rect();
                   
        while((hi - lo) > 1) {
            trySize = (hi+lo)/2;
            paint.setTextSize(trySize);
            paint.getTextBounds(text, 0, text.length(), scratchRect);
            if(scratchRect.width() >= availableWidth || scratchRect.height() >= availableHeight) {
                hi = trySize;
            } else {
                lo = trySize;
            }    
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = getMeasuredHeight();
        // The width comes from the spec's size rather than the measured width, while the height
        // comes from the measured result.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        fitTextToBounds(getText().toString(), width, height);
        setMeasuredDimension(width, height);
    }
        
    
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        fitTextToBounds(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // A change in height alone does not refit the text.
        if(width != oldwidth) {
            fitTextToBounds(getText().toString(), width, height);
        }
    }
                    
 
    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        // The text size given in XML is the largest size the fit may choose.
        maxTextSize = getTextSize();
    }


}

/*
 * A TextView that applies a font loaded from the assets, named by the CustomControl styleable
 * attribute, with optional bold and italic styling. Every constructor passes to applyAttributes,
 * which loads a font only when one is named and the view is not in the layout editor.
 */
package com.calnedex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnedex.R;

public class CustomTextView extends TextView {
    private Typeface typeface;

    public CustomTextView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomControl);
        // attribute indexes: 0 = font asset, 1 = bold, 2 = italic
        String customFont = a.getString(0);

        if (customFont != null && !isInEditMode()) {
            typeface = loadTypeface(customFont);

            final boolean bold = a.getBoolean(1, false);
            final boolean italic = a.getBoolean(2, false);

            // Both flags together give BOLD_ITALIC. With neither flag set, the font is applied
            // with its own style.
            if (bold && italic) {
                setTypeface(typeface, Typeface.BOLD_ITALIC);
            } else if (bold) {
                setTypeface(typeface, Typeface.BOLD);
            } else if (italic) {
                setTypeface(typeface, Typeface.ITALIC);
            } else {
                setTypeface(typeface);
            }
        }

        // The TypedArray is recycled on every path, including when no font is named.
        a.recycle();
    }

    private Typeface loadTypeface(String assetName) {
        return Typeface.createFromAsset(getContext().getAssets(), assetName);
    }
}

/*
 * Gives the image loader a plain View as its target. ViewAware calls one of the two overridden
 * hooks with the loaded result, depending on whether it holds a Drawable or a Bitmap.
 */
package com.calnedex.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Lets the image loader load into a layout: the loaded image becomes the view's background.
 */
public class LayoutImageAware extends ViewAware {

    public LayoutImageAware(View view) {
        super(view);
    }

    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        // setBackground replaces any background the layout had and needs API 16.
        view.setBackground(drawable);
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        // The bitmap is wrapped with the view's resources, so the drawable's density matches the
        // display.
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}

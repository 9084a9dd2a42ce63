/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView), which is not served as a package:
 * the outline drawn around a showcased view.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface Shape {
    void draw(Canvas canvas, Paint paint, Rect target);
}

/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView): a circle around the target.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleShape implements Shape {

    @Override
    public void draw(Canvas canvas, Paint paint, Rect target) {
        canvas.drawCircle(target.centerX(), target.centerY(),
                Math.max(target.width(), target.height()) / 2f, paint);
    }
}

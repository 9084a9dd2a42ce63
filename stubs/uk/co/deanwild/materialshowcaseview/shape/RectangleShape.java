/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView): a rectangle of a given size
 * around the target's centre, or the target's own bounds when adjusted to it.
 */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RectangleShape implements Shape {
    private final int width;
    private final int height;
    private boolean adjustToTarget = false;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAdjustToTarget(boolean adjustToTarget) {
        this.adjustToTarget = adjustToTarget;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect target) {
        if (adjustToTarget) {
            canvas.drawRect(target, paint);
        } else {
            canvas.drawRect(target.centerX() - width / 2f, target.centerY() - height / 2f,
                    target.centerX() + width / 2f, target.centerY() + height / 2f, paint);
        }
    }
}

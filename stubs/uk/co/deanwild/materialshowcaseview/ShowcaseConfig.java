/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView): the shape and delay that a
 * sequence gives the items added to it.
 */
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class ShowcaseConfig {
    Shape shape = new RectangleShape(0, 0);
    long delay = 0;

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}

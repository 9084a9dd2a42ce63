/*
 * Stand-in for the showcase-tour library (MaterialShowcaseView): an overlay on the activity's
 * window that dims the screen, outlines the target with its shape, and shows the content text and
 * a dismiss button.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private Shape shape = new RectangleShape(0, 0);
    private final TextView contentText;
    private final TextView dismissButton;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(6);
        outline.setColor(Color.YELLOW);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(20);
        dismissButton = new TextView(context);
        dismissButton.setTextColor(Color.YELLOW);
        dismissButton.setTextSize(22);
        dismissButton.setPadding(24, 24, 24, 24);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        box.addView(contentText);
        box.addView(dismissButton);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    /** Lets the sequence with this id run again. */
    public static void resetSingleUse(Context context, String showcaseId) {
        context.getSharedPreferences(MaterialShowcaseSequence.PREFS, Context.MODE_PRIVATE).edit()
                .remove(showcaseId).apply();
    }

    /**
     * The library fades the overlay in, while this stub adds it to the decor view at once with no
     * animation.
     */
    void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The library cuts the target's shape out of the dimmed overlay so the target shows
        // through; this stub dims the whole view, target included, and only strokes a yellow
        // outline of the shape over it.
        canvas.drawColor(Color.argb(180, 0, 0, 0));
        if (target != null) {
            int[] at = new int[2];
            int[] own = new int[2];
            target.getLocationInWindow(at);
            getLocationInWindow(own);
            int left = at[0] - own[0];
            int top = at[1] - own[1];
            shape.draw(canvas, outline, new Rect(left, top, left + target.getWidth(), top + target.getHeight()));
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}

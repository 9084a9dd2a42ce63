/*
 * Renders the app's text widgets with Robolectric's native graphics, then either counts the pixels
 * of one exact colour in the drawn bitmap or reads typeface and text size after a layout pass.
 * Each test builds its views on a bare Activity made fresh before it runs.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.calnedex.widget.CurvedTextView;
import com.calnedex.widget.FontFitTextView;
import com.calnedex.widget.MagicTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The text widgets as the layouts use them, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends AppTestBase {
    Activity activity;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Forces the size with EXACTLY measure specs, lays the view out at the origin and draws it
     * into an ARGB_8888 bitmap, so fitting and drawing both run as they would on screen.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Only pixels that match the colour in every ARGB bit count; anti-aliased edges do not match,
     * which is why the tests ask only for loose minimums such as more than 50.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void curvedTitleDrawsOnlyWithText() {
        CurvedTextView title = new CurvedTextView(activity, null);
        // With no curved text nothing white is drawn; after setCurvedText more than 100 pixels are
        // pure white.
        assertEquals(0, count(draw(title, 400, 260), Color.WHITE));
        title.setCurvedText("Dalet");
        assertTrue(count(draw(title, 400, 260), Color.WHITE) > 100);
    }

    @Test
    public void customTextViewTakesTheFontNamedInXml() {
        // The font comes from the game layout: neither text view keeps the default typeface, and
        // the message is drawn at weight 700.
        View game = LayoutInflater.from(activity).inflate(R.layout.activity_game, null);
        android.widget.TextView bubble = (android.widget.TextView) game.findViewById(R.id.tvInstructionBubble);
        android.widget.TextView message = (android.widget.TextView) game.findViewById(R.id.tvInstructionMessage);
        assertNotEquals(Typeface.DEFAULT, message.getTypeface());
        assertNotEquals(Typeface.DEFAULT_BOLD, bubble.getTypeface());
        assertEquals(700, message.getTypeface().getWeight());
    }

    @Test
    public void magicTextViewOutlinesItsText() {
        MagicTextView letter = new MagicTextView(activity);
        letter.setText("\u05D3");
        letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 120);
        letter.setTextColor(Color.BLUE);
        // Before setStroke no red appears; after it the outline gives red pixels while the fill
        // stays blue, and the reported text colour is still blue after drawing.
        assertEquals(0, count(draw(letter, 200, 200), Color.RED));
        letter.setStroke(8, Color.RED);
        Bitmap outlined = draw(letter, 200, 200);
        assertTrue(count(outlined, Color.RED) > 50);
        assertTrue(count(outlined, Color.BLUE) > 50);
        assertEquals(Color.BLUE, letter.getCurrentTextColor());
    }

    @Test
    public void fontFitTextViewShrinksLongNamesToItsBox() {
        View item = LayoutInflater.from(activity).inflate(R.layout.layout_letter_item, null);
        FontFitTextView title = (FontFitTextView) item.findViewById(R.id.tvTitle);
        assertNotNull(title);
        float xmlSize = title.getTextSize();
        title.setText("Sh");
        draw(title, 300, 80);
        // The size set in the layout is the ceiling: even a short name never grows past it.
        assertTrue(title.getTextSize() <= xmlSize);
        float shortSize = title.getTextSize();
        title.setText("Final Tzadik Final Tzadik");
        // The long name in a 120 px box must end smaller than the short one, and its measured
        // width at the final size must be under 120; 25 is the string's length.
        draw(title, 120, 80);
        assertTrue(title.getTextSize() < shortSize);
        android.graphics.Rect bounds = new android.graphics.Rect();
        title.getPaint().getTextBounds("Final Tzadik Final Tzadik", 0, 25, bounds);
        assertTrue(bounds.width() < 120);
    }
}

/*
 * Drives LearnActivity under Robolectric. It covers the pager of letter cards and its tab strip,
 * the card flip and its stored sign mode, the sound and hint buttons, the four-step guided tour,
 * and the settings, home and back navigation. The letters active in the db from AppTestBase decide
 * which cards exist, so tests change the db before building the screen. The helpers read the
 * screen's state through its internals: the pager adapter, the decor view's children, and a
 * private CurvedTextView field.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.widget.CurvedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** Learn cards, flip, sound and hint, guided tour, settings and home. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest extends AppTestBase {

    private LearnActivity learn() {
        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class).setup().get();
        // 600 ms lets the work the screen posts at startup run before the test looks at it.
        Host.settle(600);
        return learn;
    }

    /** The tour's overlays now on the screen. */
    static List<MaterialShowcaseView> showcases(LearnActivity learn) {
        List<MaterialShowcaseView> found = new ArrayList<>();
        ViewGroup decor = (ViewGroup) learn.getWindow().getDecorView();
        // The tour adds each MaterialShowcaseView overlay as a direct child of the window's decor
        // view, so counting those children counts the overlays on show.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                found.add((MaterialShowcaseView) decor.getChildAt(i));
            }
        }
        return found;
    }

    static void dismiss(MaterialShowcaseView showcase) {
        ViewGroup box = (ViewGroup) showcase.getChildAt(0);
        // Clicks the second child of the overlay's first child as its dismiss control. This
        // depends on how the library lays out the overlay.
        Host.click(box.getChildAt(1));
    }

    static void finishTour(LearnActivity learn) {
        // The tour has four items shown one at a time, and each dismissal must bring up exactly
        // the next one. None remain at the end.
        for (int i = 0; i < 4; i++) {
            List<MaterialShowcaseView> shown = showcases(learn);
            assertEquals("tour item " + (i + 1), 1, shown.size());
            dismiss(shown.get(0));
        }
        assertEquals(0, showcases(learn).size());
    }

    static LetterFragment current(LearnActivity learn) {
        // Relies on the adapter handing back the fragment it already holds for the page, without
        // using the null container.
        return (LetterFragment) learn.pagerAdapter.instantiateItem(null, learn.viewPager.getCurrentItem());
    }

    static String curvedText(CurvedTextView view) throws Exception {
        Field text = CurvedTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        // CurvedTextView keeps its text in a private field, so the test reads it by reflection.
        return (String) text.get(view);
    }

    @Test
    public void cardsShowOnePagePerActiveLetterLastFirst() throws Exception {
        LearnActivity learn = learn();
        // Five active letters give five pages and five tabs. The screen opens on the last page,
        // index 4, and the selected tab follows it.
        assertEquals(5, learn.pagerAdapter.getCount());
        assertEquals(5, learn.tabLayout.getTabCount());
        assertEquals(4, learn.viewPager.getCurrentItem());
        assertEquals(4, learn.tabLayout.getSelectedTabPosition());
        TextView tabLetter = (TextView) learn.tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tvLetter);
        assertEquals("\u05E9\uFB2A".substring(1), tabLetter.getText().toString());

        LetterFragment card = current(learn);
        // The card on that page is letter id 5, shown on its front face: the detail layout is
        // visible, the sign layout is hidden, and there is no vowel title.
        assertEquals(5, card.letter.getId());
        assertEquals("\u05D3", card.letterText.getText().toString());
        assertEquals("\u05D3", card.bigLetterText.getText().toString());
        assertEquals("Dalet", curvedText(card.title));
        assertTrue(card.descriptionText.getText().toString().startsWith("Dalet makes a"));
        assertNotNull(card.cartoonImage.getDrawable());
        assertEquals(View.GONE, card.vowelTitle.getVisibility());
        assertEquals(View.VISIBLE, card.detailLayout.getVisibility());
        assertEquals(View.GONE, card.signLayout.getVisibility());
    }

    @Test
    public void vowelCardsShowTheVowelTitle() throws Exception {
        // Letter 33 is activated before the screen is built, so its card exists and sits on page
        // 0.
        db.setLetterActive(true, 33);
        LearnActivity learn = learn();
        learn.viewPager.setCurrentItem(0);
        Host.settle(100);
        LetterFragment card = current(learn);
        assertEquals(33, card.letter.getId());
        assertEquals(View.VISIBLE, card.vowelTitle.getVisibility());
        assertEquals(app.getString(R.string.vowels_nekudot), curvedText(card.vowelTitle));
        // When the vowel title shows, the name is laid out below it.
        assertTrue("the name sits below the vowel title", card.title.getTop() > card.vowelTitle.getTop());
    }

    @Test
    public void tabIndicatorFollowsThePage() {
        LearnActivity learn = learn();
        View last = learn.tabLayout.getTabAt(4).getCustomView().findViewById(R.id.ivIndicator);
        assertEquals(View.VISIBLE, last.getVisibility());
        learn.viewPager.setCurrentItem(2);
        Host.settle(100);
        // Moving to page 2 hides the last tab's indicator and shows tab 2's.
        assertEquals(View.INVISIBLE, last.getVisibility());
        assertEquals(View.VISIBLE, learn.tabLayout.getTabAt(2).getCustomView().findViewById(R.id.ivIndicator).getVisibility());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) learn.tabLayout.getTabAt(2).getCustomView().getLayoutParams();
        // In this five-tab strip, each tab's custom view gets one fifth of the display width in
        // pixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / 5, params.width);
    }

    @Test
    @Config(qualifiers = "w320dp-h533dp-hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flipSwapsFacesAndSavesSignModeForAllLetters() {
        LearnActivity learn = learn();
        LetterFragment card = current(learn);
        Host.click(learn.flipButton);
        // 700 ms lets the flip animation finish before the faces are checked.
        Host.settle(700);
        assertEquals(View.VISIBLE, card.signLayout.getVisibility());
        assertEquals(View.GONE, card.detailLayout.getVisibility());
        TextView big = current(learn).bigLetterText;
        // The laid-out text height plus its padding must fit within the view's height.
        assertTrue("the big letter fits its box", big.getLayout().getHeight() + big.getTotalPaddingTop()
                + big.getTotalPaddingBottom() <= big.getHeight());
        for (int i = 0; i < learn.tabLayout.getTabCount(); i++) {
            // Every tab still has its custom view after the flip.
            assertNotNull("tab " + i, learn.tabLayout.getTabAt(i).getCustomView());
        }
        learn.viewPager.setCurrentItem(2);
        Host.settle(100);
        assertEquals(2, learn.tabLayout.getSelectedTabPosition());
        assertEquals(View.VISIBLE, learn.tabLayout.getTabAt(2).getCustomView().findViewById(R.id.ivIndicator).getVisibility());
        learn.tabLayout.getTabAt(1).select();
        // Selecting a tab must move the pager, the other direction from the page-to-tab sync
        // checked above.
        assertEquals("a tab's tap selects its page", 1, learn.viewPager.getCurrentItem());
        assertTrue(db.isSignMode());
        for (com.calnedex.model.LetterItem letter : db.getActiveLetters()) {
            // The flip is stored as sign mode and marks every active letter as revealed, so a new
            // screen opens with the sign face.
            assertTrue(letter.isRevealed());
        }
        LetterFragment next = current(learn());
        assertEquals(View.VISIBLE, next.signLayout.getVisibility());
        assertEquals(View.GONE, next.detailLayout.getVisibility());

        billing.markOwned("com.calnedex.inapp");
        // Owning the item and tapping the home screen's full-app button restores the purchase and
        // activates every letter, so the next learn screen has a vowel card on page 0.
        Host.click(Robolectric.buildActivity(HomeActivity.class).setup().get().fullAppView);
        LearnActivity full = learn();
        full.viewPager.setCurrentItem(0);
        Host.settle(100);
        LetterFragment vowel = current(full);
        assertTrue(vowel.letter.isVowel());
        TextView mark = vowel.bigLetterText;
        Rect ink = new Rect();
        mark.getPaint().getTextBounds(mark.getText().toString(), 0, mark.length(), ink);
        int[] at = new int[2], cardAt = new int[2];
        mark.getLocationInWindow(at);
        vowel.rootLayout.getLocationInWindow(cardAt);
        // getTextBounds measures from the baseline origin. Offsetting by the view's y within the
        // card, its top padding and the first line's baseline moves the ink rectangle into card
        // coordinates. The rectangle must then lie between 0 and the card's height.
        ink.offset(0, at[1] - cardAt[1] + mark.getTotalPaddingTop() + mark.getLayout().getLineBaseline(0));
        assertTrue("the vowel's mark is drawn inside the card: " + ink, ink.top >= 0 && ink.bottom <= vowel.rootLayout.getHeight());
    }

    @Test
    public void soundPlaysTheLetterAndHintSlidesInAndOut() throws Exception {
        // The controller is kept so the screen can be destroyed at the end.
        ActivityController<LearnActivity> screen = Robolectric.buildActivity(LearnActivity.class).setup();
        Host.settle(600);
        LearnActivity learn = screen.get();
        // The hint starts hidden to the left: its x plus its width is at most 0.
        assertTrue("the hint starts off the left edge", learn.hintText.getX() + learn.hintText.getWidth() <= 0);
        Host.click(learn.soundButton);
        Field player = LearnActivity.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        // The sound player is private, so the test reads it by reflection.
        android.media.MediaPlayer sound = (android.media.MediaPlayer) player.get(learn);
        assertTrue(sound.isPlaying());

        Host.click(learn.hintButton);
        // Each press toggles hintShown, and 600 ms covers the slide. For letter 5 the hint reads
        // "Drill & Dent".
        Host.settle(600);
        assertTrue(learn.hintShown);
        assertEquals(View.VISIBLE, learn.hintText.getVisibility());
        assertEquals("Drill & Dent", learn.hintText.getText().toString());
        Host.click(learn.hintButton);
        Host.settle(600);
        assertFalse(learn.hintShown);
        assertEquals(View.INVISIBLE, learn.hintText.getVisibility());

        screen.pause().stop().destroy();
        // Destroying the screen releases its player, which leaves the shadow in the END state.
        assertEquals("leaving the screen releases its player", ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void tourRunsOnceAndReplaysFromInstructions() {
        LearnActivity learn = learn();
        finishTour(learn);
        // Once finished, the tour does not show again on a new screen.
        assertEquals(0, showcases(learn()).size());

        Host.click(learn.instructionsButton);
        Host.settle(300);
        // The instructions button replays the tour and, while it runs, keeps the current letter's
        // id, 5, in savedLetterId. Finishing the tour resets the id to -1.
        assertTrue(learn.showcaseShown);
        assertEquals(5, learn.savedLetterId);
        finishTour(learn);
        assertFalse(learn.showcaseShown);
        assertEquals(-1, learn.savedLetterId);
    }

    @Test
    public void settingsResultRebuildsThePagerAndHomeRestarts() {
        LearnActivity learn = learn();
        Host.click(learn.settingButton);
        ShadowActivity.IntentForResult settings = shadowOf(learn).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings opens for a result with request code 101.
        assertEquals(101, settings.requestCode);
        db.setLetterActive(true, 1);
        // Letter 1 is activated before the result arrives. RESULT_OK then rebuilds the pager from
        // the db, giving 6 pages and 6 tabs.
        shadowOf(learn).receiveResult(settings.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(6, learn.pagerAdapter.getCount());
        assertEquals(6, learn.tabLayout.getTabCount());

        Host.click(learn.homeButton);
        Intent home = shadowOf(learn).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home button opens HomeActivity with NEW_TASK and CLEAR_TASK set. The mask ignores
        // any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // The back key also leads to HomeActivity instead of just closing the screen.
        learn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
    }
}

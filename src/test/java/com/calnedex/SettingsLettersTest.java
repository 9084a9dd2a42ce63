/*
 * Drives the settings screen and the letters grid through Robolectric, clicking their views and
 * then reading both the widgets and the database helper db to check that each choice is stored.
 * Settings starts the letters grid for a result without extras, and the grid then lists all 41
 * letters. When the game starts it, or when a test sets is_select_letter_game, only the 32
 * consonants count. In every path at least five letters stay active, and a tap that would break
 * this is refused with the min_letters snackbar. Most assertions rest on the fresh-install state:
 * five active letters and nothing purchased.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.LetterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.calnedex.GameTest.icon;

/** The settings toggles and the letters list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLettersTest extends AppTestBase {

    /**
     * On a fresh install music is on, the timer off, letter mode chosen (the images icon at half
     * alpha) and shuffle off; one click on each row flips its flag in the database and its icon,
     * text or alpha at once.
     */
    @Test
    public void togglesPersistShowTheirStateAndBackReturnsOk() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.drawable.ic_music_on, icon(settings.musicIcon));
        assertEquals(R.drawable.ic_time_off, icon(settings.timeIcon));
        assertEquals(0.5f, settings.imagesIcon.getAlpha(), 0f);
        assertEquals(app.getString(R.string.settings_card_shuffle_off), settings.shuffleText.getText().toString());

        Host.click(settings.musicLayout);
        Host.click(settings.optionsLayout);
        Host.click(settings.timeLayout);
        Host.click(settings.shuffleLayout);
        assertFalse(db.isMusicOn());
        assertTrue(db.isGameModeImages());
        assertTrue(db.isGameTimeEnabled());
        assertTrue(db.isShuffle());
        assertEquals(R.drawable.ic_music_off, icon(settings.musicIcon));
        assertEquals(app.getString(R.string.music_off), settings.musicText.getText().toString());
        assertEquals(1f, settings.imagesIcon.getAlpha(), 0f);
        assertEquals(0.5f, settings.lettersIcon.getAlpha(), 0f);
        assertEquals(R.drawable.ic_time_90, icon(settings.timeIcon));
        assertEquals(1f, settings.shuffleIcon.getAlpha(), 0f);
        assertEquals(app.getString(R.string.settings_card_shuffle_on), settings.shuffleText.getText().toString());

        // A second, freshly built activity shows the same icons, so the state is read back from
        // the database and not only held by the first instance.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.drawable.ic_music_off, icon(reopened.musicIcon));
        assertEquals(R.drawable.ic_time_90, icon(reopened.timeIcon));

        // After the earlier changes back ends with RESULT_OK, even though this last click returned
        // the timer to its starting state.
        Host.click(settings.timeLayout);
        assertFalse(db.isGameTimeEnabled());
        Host.click(settings.backButton);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /**
     * With nothing toggled, back finishes with RESULT_CANCELED rather than RESULT_OK.
     */
    @Test
    public void backWithoutChangeIsPlainBack() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.click(settings.backButton);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void settingsOpensTheFullLettersList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.click(settings.lettersLayout);
        // Settings starts the list for a result without a game-mode extra, so the grid holds all
        // 41 letters, vowels included, and the general instruction text.
        ShadowActivity.IntentForResult letters = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(LettersActivity.class.getName(), letters.intent.getComponent().getClassName());
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class, letters.intent).setup().get();
        assertEquals(41, list.adapter.getCount());
        assertEquals(app.getString(R.string.select_letters), list.instructionBubble.getText().toString());
    }

    @Test
    public void lettersGridShowsLocksAndTogglesActiveLetters() {
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class).setup().get();
        Host.settle(2000);
        assertEquals(View.VISIBLE, list.characterImage.getVisibility());
        assertEquals(View.VISIBLE, list.bubbleLayout.getVisibility());
        assertEquals(View.VISIBLE, list.instructionBubble.getVisibility());

        // Position 0 is Alef; without a purchase it shows a lock and the adapter reports it
        // disabled, so the grid ignores taps on it.
        View alef = list.adapter.getView(0, null, list.lettersGrid);
        assertEquals(View.VISIBLE, alef.findViewById(R.id.ivLock).getVisibility());
        assertFalse(list.adapter.isEnabled(0));
        assertEquals("Alef", ((TextView) alef.findViewById(R.id.tvTitle)).getText().toString());

        // Letter 5 is one of the five seeded active letters and is unlocked; deactivating it would
        // leave four, so the tap is refused with the min_letters snackbar and the letter stays
        // active.
        int dalet = indexOf(list, 5);
        View daletView = list.adapter.getView(dalet, null, list.lettersGrid);
        assertEquals(View.GONE, daletView.findViewById(R.id.ivLock).getVisibility());
        daletView.performClick();
        Host.settle(200);
        assertEquals(app.getString(R.string.min_letters, 5), Host.snackbar(list));
        assertTrue(db.getLetter(5).isActive());
    }

    @Test
    public void aReusedCellKeepsNeitherAnotherLettersTapNorAVowelsPadding() {
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class).setup().get();
        // getView hands back the convertView it is given, so one cell is rebound from letter 5
        // (unlocked, clickable) to the locked letter 1; the rebinding has to drop the old click
        // listener, or the tap meant for letter 5 would survive in the cell.
        View cell = list.adapter.getView(indexOf(list, 5), null, list.lettersGrid);
        assertSame(cell, list.adapter.getView(indexOf(list, 1), cell, list.lettersGrid));
        assertFalse("a locked letter takes no tap", cell.performClick());

        // Binding vowel 33 and then a consonant into the same cell must reset the top padding of
        // tvLetter to 0, so a vowel's padding does not stay behind.
        list.adapter.getView(indexOf(list, 33), cell, list.lettersGrid);
        list.adapter.getView(indexOf(list, 1), cell, list.lettersGrid);
        assertEquals(0, cell.findViewById(R.id.tvLetter).getPaddingTop());
    }

    @Test
    public void tappingAnUnlockedLetterTogglesAndPersistsIt() {
        // The final count of 40 shows that after the purchase every letter but Alef is active: the
        // first tap brings Alef back to make 41, the second removes it again, and the adapter's
        // own LetterItem changes along with the database row.
        db.setInAppPurchased();
        db.setLetterActive(false, 1);
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class).setup().get();
        int alef = indexOf(list, 1);
        list.adapter.getView(alef, null, list.lettersGrid).performClick();
        assertTrue(db.getLetter(1).isActive());
        assertTrue(list.letters.get(alef).isActive());
        list.adapter.getView(alef, null, list.lettersGrid).performClick();
        assertFalse(db.getLetter(1).isActive());
        assertEquals(40, db.getActiveLetterCount());
    }

    @Test
    public void gameOpensTheConsonantListInItsOwnMode() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.click(game.ivLetters);
        ShadowActivity.IntentForResult letters = shadowOf(game).getNextStartedActivityForResult();
        // Request code 102 marks the game's request; in this mode the list holds only the 32
        // consonants and shows the game's own instruction.
        assertEquals(102, letters.requestCode);
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class, letters.intent).setup().get();
        assertEquals(32, list.adapter.getCount());
        for (LetterItem letter : list.letters) {
            assertFalse(letter.isVowel());
        }
        assertEquals(app.getString(R.string.select_letter_game), list.instructionBubble.getText().toString());
    }

    @Test
    public void buyFromTheListUnlocksEveryLetter() {
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class).setup().get();
        HomeTest.buy(list, list.buyLayout);
        HomeTest.assertUnlocked(app);
        // The buy row is hidden with INVISIBLE, not GONE, so it still keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, list.buyLayout.getVisibility());
        assertEquals(View.GONE, list.adapter.getView(0, null, list.lettersGrid).findViewById(R.id.ivLock).getVisibility());
    }

    @Test
    public void gameSelectionBelowFiveConsonantsIsRefused() {
        // Activating vowel 33 makes six letters active but leaves five consonants, the count that
        // matters in game mode; tapping consonant 8 would leave four, so it is refused and no
        // activity is started.
        db.setLetterActive(true, 33);
        Intent intent = new Intent(app, LettersActivity.class).putExtra("is_select_letter_game", true);
        LettersActivity list = Robolectric.buildActivity(LettersActivity.class, intent).setup().get();
        list.adapter.getView(indexOf(list, 8), null, list.lettersGrid).performClick();
        Host.settle(200);
        assertTrue("vowels do not count in the game's mode", db.getLetter(8).isActive());
        assertEquals(app.getString(R.string.min_letters, 5), Host.snackbar(list));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Maps a letter id to its adapter position by scanning the list; an id that is not listed
     * fails the test with an AssertionError instead of yielding -1 as an index.
     */
    private static int indexOf(LettersActivity list, int letterId) {
        for (int i = 0; i < list.letters.size(); i++) {
            if (list.letters.get(i).getId() == letterId) {
                return i;
            }
        }
        throw new AssertionError("letter " + letterId + " not listed");
    }
}

/*
 * Checks the database helper on a fresh install and after an upgrade from a version 1 file. It
 * then covers settings flags, letter activation, random question and option picking, awards and
 * per-game logs. A crash test fires the default uncaught-exception handler and checks the restart
 * intent, the killed process and the log entry. The last tests call NotificationCompatImplBase
 * directly: the Accessor wraps a platform Notification.Builder so compact views land in the built
 * notification, and big views are written straight into a Notification. apply() inflates the
 * RemoteViews so their child views can be counted.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.NotificationBuilderWithBuilderAccessor;
import android.support.v4.app.NotificationCompat;
import android.support.v7.appcompat.R;
import android.support.v7.internal.app.NotificationCompatImplBase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.AnswerRecord;
import com.calnedex.model.AwardItem;
import com.calnedex.model.LetterItem;
import com.calnedex.model.LetterOption;
import com.calnedex.util.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The database, crash handling and the media notification views. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends AppTestBase {

    @Test
    public void freshInstallSeedsSettingsLettersOptionsAndAwards() {
        assertFalse(db.isInAppPurchased());
        assertTrue(db.isMusicOn());
        assertFalse(db.isShuffle());
        assertFalse(db.isGameTimeEnabled());
        assertFalse(db.isGameModeImages());
        // getLetters(true) gives the consonants only: 32 of the 41 letters.
        assertEquals(41, db.getLetters(false).size());
        assertEquals(32, db.getLetters(true).size());
        assertEquals(5, db.getActiveLetterCount());
        assertEquals(5, db.getActiveConsonantCount());
        List<Integer> active = new ArrayList<>();
        for (LetterItem letter : db.getActiveLetters()) {
            assertTrue(letter.isEnabled());
            active.add(letter.getId());
        }
        // The list is compared exactly, so getActiveLetters must return the seeded letters in this
        // order, not sorted by id.
        assertEquals(Arrays.asList(29, 18, 15, 8, 5), active);
        // Index 36 of the full list carries the shiva name string; the app's R is written out in
        // full because R in this file is imported from appcompat.
        assertEquals(app.getString(com.calnedex.R.string.shiva), db.getLetters(false).get(36).getName());
        List<AwardItem> awards = db.getAwards();
        assertEquals(9, awards.size());
        assertEquals("ic_award_9", awards.get(8).getImageName());
        assertEquals(0, db.getAchievedAwardCount());
        // The option rows are counted with raw SQL against al_options; the cursor has to be moved
        // to its first row before getInt, and it is closed afterwards.
        SQLiteDatabase raw = db.getReadableDatabase();
        android.database.Cursor options = raw.rawQuery("SELECT COUNT(*) FROM al_options", null);
        options.moveToFirst();
        assertEquals(88, options.getInt(0));
        options.close();
    }

    @Test
    public void versionOneDatabaseUpgradesHintsAndSignMode() {
        // Builds a version 1 file at alef.db with the old letters table, which has no hint column,
        // and with sign mode stored as true on letters 1 and 42.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("alef.db"), null);
        old.execSQL("CREATE TABLE al_settings(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT, createdDate TEXT, modifiedDate TEXT)");
        old.execSQL("CREATE TABLE al_letters(letterId INTEGER PRIMARY KEY, letterUnicode TEXT, title TEXT, description TEXT, isVowel TEXT DEFAULT false, isSignMode TEXT DEFAULT false, isActive TEXT DEFAULT false, isUnLocked TEXT DEFAULT false, createdDate TEXT, modifiedDate TEXT)");
        old.execSQL("INSERT INTO al_letters (letterId, letterUnicode, title, isSignMode, isActive, isUnLocked) VALUES (1, '&#1488;', 'Alef', 'true', 'true', 'true'), (42, '&#1467;', 'Koobootz', 'true', 'true', 'true')");
        old.setVersion(1);
        old.close();

        // The new helper finds version 1 on disk; its upgrade has to fill in the hints, turn sign
        // mode off and leave letter 42 unrevealed.
        AlefDatabaseHelper upgraded = new AlefDatabaseHelper(app);
        assertEquals("<u>A</u>irplane", upgraded.getLetter(1).getHint());
        assertEquals("Ball<u>oo</u>n", upgraded.getLetter(42).getHint());
        assertFalse(upgraded.isSignMode());
        assertFalse(upgraded.getLetter(42).isRevealed());
    }

    @Test
    public void flagsAndLettersPersist() {
        db.setSignMode(true);
        assertTrue(db.isSignMode());
        // Activating vowel 33 raises the total to 6 but leaves the consonant count at 5.
        db.setLetterActive(true, 33);
        assertEquals(6, db.getActiveLetterCount());
        assertEquals("vowels are not game letters", 5, db.getActiveConsonantCount());
        // setLetterActive returns the number of rows changed: 1 for letter 37, and 0 for the
        // unknown id 99, which neither throws nor adds a row, as the total of 7 shows.
        assertEquals(1, db.setLetterActive(true, 37));
        assertEquals(0, db.setLetterActive(true, 99));
        assertEquals(7, db.getActiveLetterCount());
        db.setShuffle(true);
        assertTrue(db.isShuffle());
        // With shuffle on, all seven active letters are still returned.
        assertEquals(7, db.getActiveLetters().size());
    }

    @Test
    public void questionsComeFromActiveConsonantsNotYetAsked() {
        List<Integer> asked = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each pick skips the ids already in asked and comes from the five seeded active
            // consonants; once all five are asked nothing is left and null comes back.
            LetterOption question = db.getRandomOption(asked);
            assertFalse(asked.contains(question.getId()));
            assertTrue(Arrays.asList(5, 8, 15, 18, 29).contains(question.getId()));
            asked.add(question.getId());
        }
        assertNull(db.getRandomOption(asked));
    }

    @Test
    public void unpurchasedOptionsAreThreeOtherUnlockedLetters() {
        for (boolean imageMode : new boolean[] {false, true}) {
            // Without a purchase the three wrong options for answer 5 come from the other four
            // active letters; in image mode they must also be three different letters, which text
            // mode is not held to.
            List<LetterOption> options = db.getOptions(5, "ic_option_11", imageMode);
            assertEquals(3, options.size());
            List<Integer> letters = new ArrayList<>();
            for (LetterOption option : options) {
                assertTrue(Arrays.asList(8, 15, 18, 29).contains(option.getId()));
                letters.add(option.getId());
            }
            if (imageMode) {
                assertEquals("one option a letter", 3, new java.util.HashSet<>(letters).size());
            }
        }
    }

    @Test
    public void purchasedOptionsLeaveOutTheAnswerAndLettersSharingItsImage() {
        db.setInAppPurchased();
        // The options are drawn at random, so ten rounds are run to make a wrong pick likely to
        // show.
        for (int i = 0; i < 10; i++) {
            // In image mode neither the answer 3 nor letter 7, which shares its picture, may
            // appear; in text mode no option may carry that picture.
            for (LetterOption option : db.getOptions(3, "ic_option_5", true)) {
                assertNotEquals(3, option.getId());
                assertNotEquals("letter 7 shares ic_option_5", 7, option.getId());
            }
            for (LetterOption option : db.getOptions(3, "ic_option_5", false)) {
                assertNotEquals("ic_option_5", option.getImageName());
            }
        }
    }

    @Test
    public void awardsAndGameLogsPersist() {
        // Achieved and seen are separate flags: award 2 is both, award 1 only achieved, so not
        // every award is seen; resetAwards brings the achieved count back to 0.
        db.setAwardAchieved(1);
        db.setAwardAchieved(2);
        db.setAwardSeen(2);
        assertEquals(2, db.getAchievedAwardCount());
        assertTrue(db.isAwardSeen(2));
        assertFalse(db.isAwardSeen(1));
        assertFalse(db.areAllAwardsSeen());
        db.resetAwards();
        assertEquals(0, db.getAchievedAwardCount());

        db.logGameStart(7);
        // Questions are logged out of order, question 2 before question 1, yet question 1 comes
        // back first; the first two constructor arguments are the game and the question number.
        db.logQuestion(new AnswerRecord(7, 2, 8, "&#1494;", false));
        db.logQuestion(new AnswerRecord(7, 1, 5, "&#1491;", true));
        db.logGameEnd(7);
        List<AnswerRecord> logs = db.getQuestionLogs(7);
        assertEquals(2, logs.size());
        assertEquals(1, logs.get(0).getQuestionNum());
        assertEquals("&#1491;", logs.get(0).getLetterUnicode());
        assertTrue(logs.get(0).isRight());
        assertFalse(logs.get(1).isRight());
        assertEquals(0, db.getQuestionLogs(8).size());
        // A game that logGameStart never saw has no logs, and logging a question for it makes the
        // database throw SQLException.
        try {
            db.logQuestion(new AnswerRecord(8, 1, 5, "&#1491;", true));
            fail("a question of an unstarted game is refused");
        } catch (android.database.SQLException expected) {
        }
    }

    @Test
    public void crashIsLoggedAndRestartsHomeInANewTask() {
        LearnActivity learn = Robolectric.buildActivity(LearnActivity.class).setup().get();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Once LearnActivity is built, the default uncaught-exception handler is a CrashHandler.
        assertTrue(handler instanceof CrashHandler);
        RuntimeException crash = new RuntimeException("boom");
        // The handler is called directly with a made-up thread. It has to start HomeActivity from
        // that activity in a new task and kill its own process, which ShadowProcess records. It
        // must also log the very same throwable under the tag CrashHandler.
        handler.uncaughtException(new Thread("worker"), crash);
        Intent home = shadowOf(learn).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashHandler")) {
            logged |= item.throwable == crash;
        }
        assertTrue(logged);
        // The recorded kill is cleared so it does not carry over into later tests.
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Minimal accessor around a platform Notification.Builder; the compact view written by
     * overrideContentView shows up on the notification that build() returns.
     */
    static class Accessor implements NotificationBuilderWithBuilderAccessor {
        final Notification.Builder builder;

        Accessor(Application app) {
            builder = new Notification.Builder(app);
        }

        @Override
        public Notification.Builder getBuilder() {
            return builder;
        }

        @Override
        public Notification build() {
            return builder.build();
        }
    }

    /**
     * Makes n play actions labelled action 0, action 1 and so on; each PendingIntent gets its own
     * request code i so they stay distinct, and FLAG_IMMUTABLE is given because recent Android
     * versions demand a mutability flag.
     */
    private List<NotificationCompat.Action> actions(int n) {
        List<NotificationCompat.Action> actions = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            actions.add(new NotificationCompat.Action(android.R.drawable.ic_media_play, "action " + i,
                    PendingIntent.getActivity(app, i, new Intent(), PendingIntent.FLAG_IMMUTABLE)));
        }
        return actions;
    }

    /**
     * Inflates the RemoteViews into real views, with a FrameLayout as parent, so the test can find
     * and count their children.
     */
    private View apply(RemoteViews views) {
        return views.apply(app, new FrameLayout(app));
    }

    @Test
    public void compactMediaViewShowsUpToThreeChosenActions() {
        Accessor accessor = new Accessor(app);
        PendingIntent cancel = PendingIntent.getActivity(app, 9, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Five actions are passed and the index array picks four of them, but the compact view
        // shows at most three, in array order, so action 4 comes first. The cancel button is asked
        // for with its intent, so cancel_action shows and end_padder is gone. The notification is
        // also marked ongoing.
        NotificationCompatImplBase.overrideContentView(accessor, app, "Title", "Text", null, 0, null, null, false, 0, actions(5), new int[] {4, 0, 2, 1}, true, cancel);
        Notification notification = accessor.build();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View compact = apply(notification.contentView);
        ViewGroup buttons = (ViewGroup) compact.findViewById(R.id.media_actions);
        assertEquals(3, buttons.getChildCount());
        assertEquals("action 4", buttons.getChildAt(0).findViewById(R.id.action0).getContentDescription());
        assertEquals(View.VISIBLE, compact.findViewById(R.id.cancel_action).getVisibility());
        assertEquals(View.GONE, compact.findViewById(R.id.end_padder).getVisibility());

        try {
            // An index array of three entries for only two actions is refused with
            // IllegalArgumentException.
            NotificationCompatImplBase.overrideContentView(new Accessor(app), app, "Title", null, null, 0, null, null, false, 0, actions(2), new int[] {0, 1, 1}, false, null);
            fail("three compact slots for two actions");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void bigMediaViewShowsUpToFiveActionsAndNarrowForThree() {
        Notification big = new Notification();
        // Seven actions are cut to five in the standard big layout; without the cancel button the
        // notification is not ongoing.
        NotificationCompatImplBase.overrideBigContentView(big, app, "Title", "Text", "Info", 0, null, null, false, 0, actions(7), false, null);
        assertEquals(R.layout.notification_template_big_media, big.bigContentView.getLayoutId());
        assertEquals(5, ((ViewGroup) apply(big.bigContentView).findViewById(R.id.media_actions)).getChildCount());
        assertEquals(0, big.flags & Notification.FLAG_ONGOING_EVENT);

        Notification narrow = new Notification();
        // With three actions the narrow big layout is chosen; asking for the cancel button shows
        // it and makes the notification ongoing.
        NotificationCompatImplBase.overrideBigContentView(narrow, app, "Title", "Text", null, 0, null, null, false, 0, actions(3), true, null);
        assertEquals(R.layout.notification_template_big_media_narrow, narrow.bigContentView.getLayoutId());
        View view = apply(narrow.bigContentView);
        assertEquals(3, ((ViewGroup) view.findViewById(R.id.media_actions)).getChildCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.cancel_action).getVisibility());
        assertTrue((narrow.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}

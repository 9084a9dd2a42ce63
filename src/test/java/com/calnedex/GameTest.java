/*
 * Drives GameActivity and the screens it opens through clicks, checking its fields, icons and the
 * database. Results are fed back by hand: a test takes the next started intent from the shadow and
 * builds the target activity from it. It then clicks in that activity and passes its result code
 * and intent to receiveResult. Payment goes through marking the in-app item as owned. The
 * countdown, reset and one-minute checks expect Host.settle to let the given milliseconds pass.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.AnswerRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Game setup, practice, test, timed game, mode and settings. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends AppTestBase {

    /**
     * Every test starts from a freshly set up activity, settled for 100 before use.
     */
    static GameActivity game() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Host.settle(100);
        return game;
    }

    /**
     * Returns the resource id the drawable was created from, so icons are compared by id rather
     * than by pixels.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * A wrong answer clicks the choice one slot after the right one, wrapping at four, so a
     * correctIndex of 3 clicks slot 0. In image mode the choices are letters, otherwise pictures.
     */
    static void answer(GameActivity game, boolean right) {
        View choice = game.findViewById(game.correctViewId);
        if (!right) {
            choice = game.findViewById(game.imageMode ? game.choiceLetters[(game.correctIndex + 1) % 4].getId()
                    : game.choiceImages[(game.correctIndex + 1) % 4].getId());
        }
        choice.performClick();
        Host.settle(50);
    }

    /** Pays through the game's own flow: the store knows the item as owned, and the app restores it. */
    void pay(GameActivity game) {
        // Marking the item owned before the click makes the timed game button restore the
        // purchase. Without it, the same click starts request 121, as
        // timedGameUnpaidOffersThePurchase shows.
        billing.markOwned("com.calnedex.inapp");
        Host.click(game.ivTimedGame);
        assertTrue(db.isInAppPurchased());
        assertEquals(app.getString(R.string.restore_success_purchase), Host.snackbar(game));
    }

    @Test
    public void setupShowsGameTypesWithTimedLockedUntilPaid() {
        GameActivity game = game();
        assertEquals(View.VISIBLE, game.layoutNoTimeGame.getVisibility());
        assertEquals(View.VISIBLE, game.layoutTest.getVisibility());
        assertEquals(View.VISIBLE, game.layoutTimedGame.getVisibility());
        assertEquals(View.GONE, game.layoutLetters.getVisibility());
        assertEquals(R.drawable.ic_timed_game_locked, icon(game.ivTimedGame));
        assertEquals(app.getString(R.string.game_type_title), game.tvInstructionBubble.getText().toString());
        pay(game);
        assertEquals(R.drawable.ic_timed_game, icon(game.ivTimedGame));
    }

    @Test
    public void fewerThanFiveConsonantsShowsLetterSelection() {
        // This change is expected to leave fewer than five active consonants, so the game asks for
        // a letter selection first.
        db.setLetterActive(false, 5);
        db.setLetterActive(true, 33);
        GameActivity game = game();
        assertEquals(View.VISIBLE, game.layoutLetters.getVisibility());
        assertEquals(View.GONE, game.layoutNoTimeGame.getVisibility());
        assertEquals(app.getString(R.string.letter_selection_message, 5), game.tvInstructionMessage.getText().toString());
    }

    @Test
    public void practiceAsksLettersWithFourPicturesUntilThePurchasePrompt() {
        GameActivity game = game();
        Host.click(game.ivNoTimeGame);
        assertEquals(View.VISIBLE, game.questionLetterView.getVisibility());
        assertEquals(app.getString(R.string.time_off), game.tvTime.getText().toString());
        for (ImageView choice : game.choiceImages) {
            assertEquals(View.VISIBLE, choice.getVisibility());
            assertNotNull(choice.getDrawable());
        }
        assertEquals(View.GONE, game.choiceLetters[0].getVisibility());
        // Each right answer moves to a new question. askedQuestionIds gains one id per question,
        // and its newest entry is the current question.
        for (int asked = 1; asked <= 5; asked++) {
            assertEquals(asked, game.askedQuestionIds.size());
            assertEquals(game.currentQuestion.getId(), (int) game.askedQuestionIds.get(asked - 1));
            answer(game, true);
        }
        // After the fifth right answer no question is left, and the purchase offer appears.
        assertNull(game.currentQuestion);
        assertEquals(app.getString(R.string.well_done), game.tvInstructionBubble.getText().toString());
        assertEquals(View.VISIBLE, game.layoutPurchase.getVisibility());
        HomeTest.buy(game, game.ivPurchase);
        HomeTest.assertUnlocked(app);
    }

    @Test
    public void wrongAnswerShowsTheWrongCharacterAndVibrates() {
        GameActivity game = game();
        Host.click(game.ivNoTimeGame);
        int question = game.currentQuestion.getId();
        answer(game, false);
        // A wrong answer keeps the same question.
        assertEquals(question, game.currentQuestion.getId());
        int character = icon(game.ivCharacter);
        assertTrue(character == R.drawable.ic_character_wrong_1 || character == R.drawable.ic_character_wrong_2);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // After 1300 ms the character is expected back on its normal image.
        Host.settle(1300);
        assertEquals(R.drawable.ic_game_character, icon(game.ivCharacter));
    }

    @Test
    public void imageModeShowsAPictureAndFourLetters() {
        GameActivity game = game();
        Host.click(game.ivGameMode);
        assertTrue(db.isGameModeImages());
        assertEquals(R.drawable.ic_game_mode_images, icon(game.ivGameMode));
        Host.click(game.ivNoTimeGame);
        assertEquals(View.VISIBLE, game.questionImageView.getVisibility());
        assertEquals(View.GONE, game.questionLetterView.getVisibility());
        java.util.Set<String> letters = new java.util.HashSet<>();
        for (TextView choice : game.choiceLetters) {
            assertEquals(View.VISIBLE, choice.getVisibility());
            letters.add(choice.getText().toString());
        }
        // The letters go into a set, so a repeated letter among the choices would give fewer than
        // four.
        assertEquals("four different letters", 4, letters.size());
        // The stored letter is passed through Html.fromHtml before the comparison, since the slot
        // shows its rendered form.
        assertEquals(android.text.Html.fromHtml(game.currentQuestion.getLetter()).toString(),
                game.choiceLetters[game.correctIndex].getText().toString());

        Host.click(game.ivGameMode);
        assertFalse(db.isGameModeImages());
        assertEquals(R.drawable.ic_game_mode_letters, icon(game.ivGameMode));
        // Switching back also returns to the game type choice.
        assertEquals(View.VISIBLE, game.layoutTest.getVisibility());
    }

    @Test
    public void testRunLogsAnswersAndResultsColourThem() {
        GameActivity game = game();
        Host.click(game.ivTest);
        int gameId = game.gameCounter.getGameId();
        for (int i = 0; i < 5; i++) {
            // Answers alternate right and wrong: indices 0, 2 and 4 are right, and 1 and 3 are
            // wrong.
            answer(game, i % 2 == 0);
        }
        List<AnswerRecord> logs = db.getQuestionLogs(gameId);
        assertEquals(5, logs.size());
        assertTrue(logs.get(0).isRight());
        assertFalse(logs.get(1).isRight());
        ShadowActivity.IntentForResult results = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ResultActivity.class.getName(), results.intent.getComponent().getClassName());
        // Request code 104 and the game_id extra tie the result screen to this run's logs.
        assertEquals(104, results.requestCode);
        assertEquals(gameId, results.intent.getIntExtra("game_id", 0));

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, results.intent).setup().get();
        Host.settle(100);
        // Even rows are expected in the right colour and odd rows in the wrong colour, matching
        // the answers given.
        assertEquals(5, result.adapter.getItemCount());
        for (int i = 0; i < 5; i++) {
            TextView letter = (TextView) result.recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvLetter);
            assertEquals(app.getResources().getColor(i % 2 == 0 ? R.color.right_letter_color : R.color.wrong_letter_color),
                    letter.getCurrentTextColor());
        }

        Host.click(result.tryAgainButton);
        // Try again, handed back as the result, starts a new run with the next game id.
        shadowOf(game).receiveResult(results.intent, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertEquals(gameId + 1, game.gameCounter.getGameId());
        assertNotNull(game.currentQuestion);

        // A second result screen built from the same intent checks the home path.
        ResultActivity again = Robolectric.buildActivity(ResultActivity.class, results.intent).setup().get();
        Host.click(again.homeButton);
        shadowOf(game).receiveResult(results.intent, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        assertEquals(HomeActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timedGameUnpaidOffersThePurchase() {
        GameActivity game = game();
        Host.click(game.ivNoTimeGame);
        // The timer toggle in practice is paid-only, so an unpaid tap only shows a message.
        Host.click(game.ivTime);
        assertEquals(app.getString(R.string.only_available_in_paid_version), game.tvInstructionBubble.getText().toString());
        Host.click(game.ivNoTimeGame);
        Host.click(game.ivTimedGame);
        // Request code 121 is the purchase request; shareResultUnpaidStartsThePurchase expects the
        // same code.
        assertEquals(121, shadowOf(game).getNextStartedActivityForResult().requestCode);
        assertFalse(game.countingDown);
    }

    @Test
    public void timedGameCountsDownRunsAMinuteAndRaisesTheAward() {
        GameActivity game = game();
        pay(game);
        Host.click(game.ivTimedGame);
        assertEquals(View.VISIBLE, game.layoutCountDown.getVisibility());
        assertEquals(R.drawable.ic_count_down_4, icon(game.ivCountDown));
        // The countdown starts at 4 and changes image each second: 3, 2, 1, then go. Play begins
        // 700 ms after go, at 4.7 s in all.
        for (int tick = 3; tick >= 1; tick--) {
            Host.settle(1000);
            // getIdentifier builds the drawable id from its name, such as ic_count_down_2 for tick
            // 2.
            assertEquals(app.getResources().getIdentifier("ic_count_down_" + tick, "drawable", app.getPackageName()), icon(game.ivCountDown));
        }
        Host.settle(1000);
        assertEquals(R.drawable.ic_count_down_go, icon(game.ivCountDown));
        Host.settle(700);
        assertTrue(game.running);
        assertEquals(R.drawable.btn_pause, icon(game.ivPlayPause));
        answer(game, true);
        answer(game, false);
        // One right answer and one wrong answer leave a count of one.
        assertEquals(1, game.correctCount);

        Host.click(game.ivPlayPause);
        assertFalse(game.running);
        assertEquals(R.drawable.btn_play, icon(game.ivPlayPause));
        // While paused, the choices take no clicks.
        assertFalse(game.choiceImages[0].isClickable());
        Host.click(game.ivPlayPause);
        assertTrue(game.running);

        // 61 seconds covers the one-minute run. The timer then reads 0, and the one right answer
        // earns one award.
        Host.settle(61000);
        assertEquals("0", game.tvTime.getText().toString());
        assertEquals(1, db.getAchievedAwardCount());
        ShadowActivity.IntentForResult award = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(AwardActivity.class.getName(), award.intent.getComponent().getClassName());
        assertEquals(1, award.intent.getIntExtra("right_questions", 0));

        AwardActivity awards = Robolectric.buildActivity(AwardActivity.class, award.intent).setup().get();
        assertEquals(app.getString(R.string.award_message, 1), awards.messageText.getText().toString());
        Host.click(awards.playAgainLayout);
        // Play again, fed back as the award screen's result, starts a new countdown.
        shadowOf(game).receiveResult(award.intent, shadowOf(awards).getResultCode(), shadowOf(awards).getResultIntent());
        assertTrue("play again counts down anew", game.countingDown);
    }

    @Test
    public void timedGameWithoutRightAnswersRaisesNoAward() {
        GameActivity game = game();
        pay(game);
        Host.click(game.ivTimedGame);
        // Five seconds covers the 4.7 s countdown and 61 more covers the run, with no answer
        // given.
        Host.settle(5000);
        Host.settle(61000);
        assertEquals(0, db.getAchievedAwardCount());
        AwardActivity awards = Robolectric.buildActivity(AwardActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(app.getString(R.string.award_negative_message), awards.messageText.getText().toString());
    }

    @Test
    public void settingsRoundTripAndHome() {
        GameActivity game = game();
        Host.click(game.ivSetting);
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(101, settings.requestCode);
        // The database is changed while settings is open. RESULT_OK makes the game reread the mode
        // and the active letters.
        db.setGameModeImages(true);
        db.setLetterActive(false, 5);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        assertEquals(R.drawable.ic_game_mode_images, icon(game.ivGameMode));
        assertEquals(View.VISIBLE, game.layoutLetters.getVisibility());

        // Reactivating letter 5 and returning from the letter screen brings back the game types.
        db.setLetterActive(true, 5);
        Host.click(game.ivLetters);
        ShadowActivity.IntentForResult letters = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(letters.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, game.layoutTimedGame.getVisibility());

        Host.click(game.ivHome);
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertNotEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void shareResultUnpaidStartsThePurchase() {
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        // Unpaid, the email icon is locked, and a tap starts the purchase without asking for
        // storage.
        assertEquals(R.drawable.ic_result_email_locked, icon(result.emailIcon));
        Host.click(result.emailButton);
        assertEquals(121, shadowOf(result).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(result).getLastRequestedPermission());
    }

    @Test
    public void shareResultPaidAsksStorageThenShares() throws Exception {
        billing.markOwned("com.calnedex.inapp");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
        // With the item owned, the first tap restores it and unlocks the icon. Only the second tap
        // asks for storage, with request code 21.
        Host.click(result.emailButton);
        assertTrue(db.isInAppPurchased());
        assertEquals(R.drawable.ic_result_email, icon(result.emailIcon));

        Host.click(result.emailButton);
        assertEquals(21, shadowOf(result).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result 0 is PERMISSION_GRANTED. The callback is invoked by hand after the
        // grant is recorded.
        result.onRequestPermissionsResult(21, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent: a JPEG whose text includes the app's id, and a
        // non-empty image file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.calnedex"));
        android.net.Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertTrue(new java.io.File(image.getPath()).length() > 0);
    }
}

/*
 * Sets up a database where award 1 is achieved and seen, and award 2 is achieved but not yet seen.
 * It then checks each grid cell's icon and alpha, the one-time reveal with its sound, and the home
 * result. A second test checks that a cell bound to several positions in turn carries over nothing
 * from earlier bindings.
 */
package com.calnedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.calnedex.adapter.AwardAdapter;
import com.calnedex.db.AlefDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The award grid and its reveal. */
@RunWith(RobolectricTestRunner.class)
public class AwardTest extends AppTestBase {

    /**
     * Works only for cells already laid out, since findViewHolderForAdapterPosition returns null
     * for the rest.
     */
    private static ImageView award(AwardActivity awards, int position) {
        return (ImageView) awards.awardList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivAward);
    }

    @Test
    public void achievedAwardsAreOpaqueAndRevealOnce() throws Exception {
        db.setAwardAchieved(1);
        db.setAwardAchieved(2);
        db.setAwardSeen(1);
        AwardActivity awards = Robolectric.buildActivity(AwardActivity.class,
                new Intent(app, AwardActivity.class).putExtra("right_questions", 3)).setup().get();
        Host.settle(100);
        // The right_questions extra, 3, is formatted into the message.
        assertEquals(app.getString(R.string.award_message, 3), awards.messageText.getText().toString());
        // Nine cells, with positions mapping to awards one-based, so position 0 is award 1.
        assertEquals(9, awards.awardAdapter.getItemCount());
        assertEquals(1f, award(awards, 0).getAlpha(), 0f);
        assertEquals(R.drawable.ic_award_1, shadowOf(award(awards, 0).getDrawable()).getCreatedFromResId());
        // Award 2 is achieved but unseen, so its cell is opaque but still shows the hidden icon
        // until tapped.
        assertEquals(1f, award(awards, 1).getAlpha(), 0f);
        assertEquals(R.drawable.ic_award_hidden, shadowOf(award(awards, 1).getDrawable()).getCreatedFromResId());
        // Positions 2 to 8, awards 3 to 9, are not achieved and are drawn at half alpha.
        for (int i = 2; i < 9; i++) {
            assertEquals(0.5f, award(awards, i).getAlpha(), 0f);
        }

        // soundPool is private to AwardAdapter, so it is read by reflection to reach the pool's
        // shadow.
        Field pool = AwardAdapter.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(awards.awardAdapter);
        // The win sound is reported as loaded before the first tap, which the played-sound checks
        // below depend on.
        shadowOf(sounds).notifyResourceLoaded(R.raw.music_win_award, true);
        award(awards, 1).performClick();
        assertEquals(R.drawable.ic_award_2, shadowOf(award(awards, 1).getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.music_win_award));
        assertTrue(db.isAwardSeen(2));
        // clearPlayed forgets the first play, so the next check sees only what the second tap
        // does.
        shadowOf(sounds).clearPlayed();
        award(awards, 1).performClick();
        assertFalse("a seen award plays no more", shadowOf(sounds).wasResourcePlayed(R.raw.music_win_award));

        Host.click(awards.homeButton);
        assertEquals(Activity.RESULT_OK, shadowOf(awards).getResultCode());
        assertTrue(shadowOf(awards).getResultIntent().getBooleanExtra("go_to_home", false));
    }

    @Test
    public void aReusedCellKeepsNeitherAnotherAwardsIconNorItsTap() {
        db.setAwardAchieved(1);
        db.setAwardAchieved(2);
        db.setAwardSeen(1);
        AwardActivity awards = Robolectric.buildActivity(AwardActivity.class).setup().get();
        // The holder is created and bound by hand, so one cell passes through several positions,
        // as a recycled cell would.
        RecyclerView.ViewHolder cell = awards.awardAdapter.onCreateViewHolder(awards.awardList, 0);
        ImageView image = (ImageView) cell.itemView.findViewById(R.id.ivAward);
        awards.awardAdapter.onBindViewHolder(cell, 0);
        // Binding position 1 must overwrite the award 1 icon left by the first binding.
        awards.awardAdapter.onBindViewHolder(cell, 1);
        assertEquals(R.drawable.ic_award_hidden, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Position 4 is award 5, which is not achieved. A tap on it must neither reveal anything
        // nor mark award 2, whose tap handling came with the previous binding.
        awards.awardAdapter.onBindViewHolder(cell, 4);
        image.performClick();
        assertFalse("a locked award takes no tap", db.isAwardSeen(2));
        assertEquals(R.drawable.ic_award_hidden, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Shows the end-of-game award screen: it reads the number of correct answers from the launching
 * intent, picks a message and character image from that count, and lists the awards stored in the
 * database in a three-column grid that does not scroll. onCreate must call bindViews, then
 * setClickListeners, then initialize, because the later steps use the bound views. The
 * button-press sound plays only when music is on in the database and the SoundPool has reported
 * loading, at a volume kept in step with the music stream. Both buttons finish with RESULT_OK, and
 * only Home adds the "go_to_home" extra.
 */
package com.calnedex;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnedex.adapter.AwardAdapter;
import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.model.AwardItem;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.util.GameIdStore;
import com.calnedex.util.MusicManager;
import com.calnedex.widget.LayoutImageAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AwardActivity extends AppCompatActivity {

    Context context;
    /**
     * Set from the "right_questions" extra; it stays 0 when the extra is absent, and 0 selects the
     * negative message.
     */
    int rightQuestions = 0;
    GameIdStore gameCounter;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    RelativeLayout rootLayout;
    ImageView homeButton;
    RecyclerView awardList;
    TextView messageText;
    LinearLayout playAgainLayout;
    TextView extraMessageText;
    ImageView characterImage;
    AlefDatabaseHelper progressStore;
    List<AwardItem> awards;
    AwardAdapter awardAdapter;

    AudioManager audioManager;
    float currentVolume;
    float maxVolume;
    /**
     * Current music volume divided by its maximum, in the range 0 to 1, used as both channel
     * volumes for the button sound; for example 6 of 15 gives 0.4.
     */
    public float volumeRatio;
    /**
     * soundEnabled mirrors the music setting in the database; soundLoaded turns true only from the
     * SoundPool load callback, so a press before loading finishes plays nothing.
     */
    boolean soundEnabled, soundLoaded = false;
    private SoundPool soundPool;
    private int pressSoundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_award);
        bindViews();
        setClickListeners();
        initialize();
    }

    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layoutRootView);
        homeButton = (ImageView) findViewById(R.id.ivHome);
        awardList = (RecyclerView) findViewById(R.id.rvAward);
        messageText = (TextView) findViewById(R.id.tvAwardMessage);
        playAgainLayout = (LinearLayout) findViewById(R.id.layoutPlayAgain);
        extraMessageText = (TextView) findViewById(R.id.tvAwardExtraMessage);
        characterImage = (ImageView) findViewById(R.id.ivCharacter);
    }

    private void setClickListeners() {
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (soundEnabled && soundLoaded) {
                    // Priority 1, no loop (0) and normal playback rate (1f).
                    soundPool.play(pressSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
                }

                // The caller tells Home apart from play again by this extra, since both return
                // RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra("go_to_home", true);
                setResult(android.app.Activity.RESULT_OK, intent);
                finish();
            }
        });

        playAgainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (soundEnabled && soundLoaded) {
                    soundPool.play(pressSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
                }

                setResult(android.app.Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void initialize() {
        context = this;
        progressStore = new AlefDatabaseHelper(context);
        gameCounter = new GameIdStore(context);

        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("drawable://" + R.drawable.background_game, new LayoutImageAware(rootLayout), displayOptions);

        if (progressStore.isMusicOn()) {
            MusicManager.play(context, 2);
        }
        // Read here and again in onResume, so a setting changed on another screen takes effect
        // when this one returns to the front.
        soundEnabled = progressStore.isMusicOn();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to ten simultaneous streams on the music stream, the same stream the volume keys
        // control after setVolumeControlStream.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // The id can be kept now, but playing it waits on the load callback setting soundLoaded.
        pressSoundId = soundPool.load(this, R.raw.music_button_press, 1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeRatio = currentVolume / maxVolume;

        if (getIntent() != null && getIntent().hasExtra("right_questions")) {
            rightQuestions = getIntent().getIntExtra("right_questions", 0);
        }

        if (rightQuestions == 0) {
            // With zero correct answers the wrong-answer character and the negative message are
            // shown; otherwise the count is formatted into award_message, so 4 correct answers
            // puts 4 into that string.
            characterImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_character_wrong_2));
            messageText.setText(getResources().getString(R.string.award_negative_message));
        } else {
            messageText.setText(getResources().getString(R.string.award_message, rightQuestions));
        }

        awards = progressStore.getAwards();
        awardAdapter = new AwardAdapter(context, awards);
        // Three columns with vertical scrolling switched off, so every award is laid out at once;
        // seven awards fill three rows of 3, 3 and 1.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        awardList.setLayoutManager(layoutManager);
        awardList.setHasFixedSize(true);
        awardList.setAdapter(awardAdapter);
    }

    /**
     * Refresh current volume level if volume keys is pressed
     *
     * @return true if the key event was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;

        // Returning true here means super.onKeyDown is not called for the volume keys, so the
        // music stream is raised or lowered here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            // Re-read after the adjustment so the next button sound uses the new level.
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeRatio = currentVolume / maxVolume;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a music setting changed while this screen was hidden.
        soundEnabled = progressStore.isMusicOn();
    }

    @Override
    protected void onDestroy() {
        // After release the pool cannot play, so this belongs in onDestroy, once no more clicks
        // can arrive.
        soundPool.release();
        awardAdapter.releaseSound();
        // close() shuts the database only if it is still open.
        if (progressStore != null) {
            progressStore.close();
        }

        // The view tree is passed to AppUtils before the explicit garbage-collection requests that
        // follow.
        AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));
        System.gc();
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();

        super.onDestroy();
    }
}

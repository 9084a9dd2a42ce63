/*
 * Lets the user toggle music, the game mode between images and letters, the time limit and
 * shuffle, and opens a letters screen. Each toggle is saved at once through AlefDatabaseHelper and
 * shown through icon alpha, drawables and text. onCreate binds views, then setupState reads the
 * stored values and prepares the background, click sound and volume ratio, then setListeners sends
 * every clickable area to onClick. resultOk is set by any change or by the caller's extra, and it
 * decides whether going back reports RESULT_OK. The click sound plays only while the music setting
 * is on and the sample has loaded.
 */
package com.calnedex;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnedex.db.AlefDatabaseHelper;
import com.calnedex.util.AppUtils;
import com.calnedex.util.CrashHandler;
import com.calnedex.widget.LayoutImageAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {


    RelativeLayout rootLayout;
    ImageView backButton;
    LinearLayout lettersLayout;
    LinearLayout musicLayout;
    LinearLayout optionsLayout;
    LinearLayout timeLayout;
    LinearLayout shuffleLayout;
    ImageView musicIcon;
    ImageView imagesIcon;
    ImageView lettersIcon;
    ImageView timeIcon;
    ImageView shuffleIcon;
    TextView musicText;
    TextView shuffleText;
    /**
     * Each boolean mirrors a stored setting. onClick flips the stored value and the field together
     * so the next press knows which way to toggle.
     */
    boolean musicOn = false;
    boolean soundEffectsEnabled;
    boolean imagesEnabled = false;
    boolean timeLimitOff = false;
    boolean shuffleOn = false;
    /**
     * Set by any toggle, by opening the letters screen or by the caller's extra. It is read only
     * in onBackPressed.
     */
    boolean resultOk = false;

    Context context;
    AlefDatabaseHelper prefs;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    private SoundPool soundPool;
    private int clickSoundId;
    boolean soundLoaded = false;
    /**
     * The music stream's current volume divided by its maximum, from 0 to 1. For example, 9 of 15
     * gives 0.6. It is used as both the left and right volume of the click sound.
     */
    public float volumeRatio;
    AudioManager audioManager;
    float currentVolume;
    float maxVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set a custom exception handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_settings);
        // setupState writes into the icons and text bound here, so bindViews must come first.
        // Listeners are attached last, once the state fields are filled.
        bindViews();
        setupState();
        setListeners();
    }


    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layoutRootView);
        backButton = (ImageView) findViewById(R.id.ivBack);
        lettersLayout = (LinearLayout) findViewById(R.id.layoutLetters);
        musicLayout = (LinearLayout) findViewById(R.id.layoutMusic);
        optionsLayout = (LinearLayout) findViewById(R.id.layoutOptions);
        timeLayout = (LinearLayout) findViewById(R.id.layoutTime);
        shuffleLayout = (LinearLayout) findViewById(R.id.layoutShuffle);

        musicIcon = (ImageView) findViewById(R.id.ivMusic);
        imagesIcon = (ImageView) findViewById(R.id.ivImages);
        lettersIcon = (ImageView) findViewById(R.id.ivLetters);
        timeIcon = (ImageView) findViewById(R.id.ivTime);
        shuffleIcon = (ImageView) findViewById(R.id.ivShuffle);
        musicText = (TextView) findViewById(R.id.tvMusic);
        shuffleText = (TextView) findViewById(R.id.tvShuffle);
    }


    private void setupState() {
        context = this;
        prefs = new AlefDatabaseHelper(context);

        displayOptions = new DisplayImageOptions
                .Builder().showImageOnLoading(0)
                .showImageForEmptyUri(0)
                .showImageOnFail(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();
        // The background is loaded through the shared ImageLoader into the root layout and cached
        // in memory and on disk.
        imageLoader.displayImage("drawable://" + R.drawable.background_settings, new LayoutImageAware(rootLayout), displayOptions);

        // The click sound is gated by the same stored flag as music, not by a separate setting.
        soundEffectsEnabled = prefs.isMusicOn();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A pool of up to 10 streams on the music stream. Loading is asynchronous, and soundLoaded
        // is set for any completion status, including a failed load.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        clickSoundId = soundPool.load(this, R.raw.music_button_press, 1);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Both values are floats, so this divides as floats rather than truncating to 0 or 1.
        volumeRatio = currentVolume / maxVolume;

        if (getIntent() != null && getIntent().hasExtra("is_count_down_showing") && getIntent().getBooleanExtra("is_count_down_showing", false)) {
            // if this is true, closing this screen reports RESULT_OK to the caller
            resultOk = true;
        }



        musicOn = prefs.isMusicOn();
        if (musicOn) {
            musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_on));
            musicText.setText(getString(R.string.music_on));
        } else {
            musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
            musicText.setText(getString(R.string.music_off));
        }

        imagesEnabled = prefs.isGameModeImages();
        if (imagesEnabled) {
            imagesIcon.setAlpha(1.0f);
            lettersIcon.setAlpha(0.5f);
        } else {
            lettersIcon.setAlpha(1.0f);
            imagesIcon.setAlpha(0.5f);
        }

        // True means no countdown and shows the off icon.
        timeLimitOff = !prefs.isGameTimeEnabled();
        if (timeLimitOff) {
            timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_time_off));
        } else {
            timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_time_90));
        }

        shuffleOn = prefs.isShuffle();
        if (shuffleOn) {
            shuffleIcon.setAlpha(1.0f);
            shuffleText.setText(getString(R.string.settings_card_shuffle_on));
        } else {
            shuffleIcon.setAlpha(0.5f);
            shuffleText.setText(getString(R.string.settings_card_shuffle_off));
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        lettersLayout.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        optionsLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        shuffleLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click sound plays before the press is handled. For the music toggle it therefore
        // still follows the setting as it was before this press.
        if (soundEffectsEnabled && soundLoaded) {
            soundPool.play(clickSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
        }
        switch(v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.layoutLetters:
                resultOk = true;
                // Request code 102 is used for the letters screen. resultOk is set first, so
                // returning from here later still reports RESULT_OK.
                startActivityForResult(new Intent(this, LettersActivity.class), 102);
                break;
            case R.id.layoutMusic:
                resultOk = true;
                if (musicOn) {
                    prefs.setMusicOn(false);
                    musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                    musicText.setText(getString(R.string.music_off));
                    musicOn = false;
                } else {
                    prefs.setMusicOn(true);
                    musicIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_on));
                    musicText.setText(getString(R.string.music_on));
                    musicOn = true;
                }
                // Re-read from storage so the next click's sound immediately follows the new music
                // setting.
                soundEffectsEnabled = prefs.isMusicOn();
                break;
            case R.id.layoutOptions:
                resultOk = true;
                if (imagesEnabled) {
                    prefs.setGameModeImages(false);
                    lettersIcon.setAlpha(1.0f);
                    imagesIcon.setAlpha(0.5f);
                } else {
                    prefs.setGameModeImages(true);
                    imagesIcon.setAlpha(1.0f);
                    lettersIcon.setAlpha(0.5f);
                }
                // The field flips after the stored value is written, matching the branch just
                // taken.
                imagesEnabled = !imagesEnabled;
                break;
            case R.id.layoutTime:
                resultOk = true;
                // When the limit is currently off (timeLimitOff true), this press turns it on, and
                // the reverse.
                if (timeLimitOff) {
                    prefs.setGameTimeEnabled(true);
                    timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_time_90));
                } else {
                    prefs.setGameTimeEnabled(false);
                    timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_time_off));
                }
                timeLimitOff = !timeLimitOff;
                break;
            case R.id.layoutShuffle:
                resultOk = true;
                if (shuffleOn) {
                    prefs.setShuffle(false);
                    shuffleIcon.setAlpha(0.5f);
                    shuffleText.setText(getString(R.string.settings_card_shuffle_off));
                    shuffleOn = false;
                } else {
                    prefs.setShuffle(true);
                    shuffleIcon.setAlpha(1.0f);
                    shuffleText.setText(getString(R.string.settings_card_shuffle_on));
                    shuffleOn = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Volume keys raise or lower the music stream here and refresh the click volume ratio.
        // The key is then reported as handled rather than passed to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            // Both values are read again after the adjustment, so the ratio tracks the actual new
            // level. The maximum is re-read as well, not cached from setupState.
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
    public void onBackPressed() {
        // The back icon also ends up here. When resultOk is set, the screen finishes with
        // RESULT_OK and an empty intent. Otherwise default back handling runs, which leaves the
        // caller with the default result, RESULT_CANCELED.
        if (resultOk) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so that a music change made while this screen was hidden, such
        // as on the letters screen, takes effect for the click sound.
        soundEffectsEnabled = prefs.isMusicOn();
    }

    @Override
    protected void onDestroy() {
        // The sound pool is released first. The following collection and finalization calls are
        // only requests, and the runtime may ignore them.
        soundPool.release();
        AppUtils.releaseViewTree(findViewById(R.id.layoutRootView));
        System.gc();
        System.runFinalization();
        System.gc();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
}

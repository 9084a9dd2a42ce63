/*
 * Plays the game's sound tracks with one MediaPlayer per track number, created on first use and
 * cached in a static map. All state is static: currentTrack holds the playing track, and
 * previousTrack remembers the last one so that a request for -1 can resume it. pauseAll stops
 * every player and clears currentTrack. adjustVolume changes the music stream through the Context
 * stored by the two shorter play overloads.
 */
package com.calnedex.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.KeyEvent;

import com.calnedex.R;

import java.util.HashMap;

/**
 * Music controls for games
 */
public class MusicManager {
    private static Context appContext;
    private static HashMap<Integer, MediaPlayer> players = new HashMap<>();
    // -1 means that no music is playing
    private static int currentTrack = -1;
    private static int previousTrack = -1;

    public static void play(Context context, int trackId) {
        appContext = context;
        play(context, trackId, false, false);
    }

    public static void play(Context context, int trackId, boolean restart) {
        appContext = context;
        play(context, trackId, false, restart);
    }

    /**
     * A call that is not forced does nothing while a track is playing. With track 0 playing,
     * play(ctx, 3) returns at once, while play(ctx, 3, true, false) pauses track 0 and starts
     * track 3.
     */
    public static void play(Context context, int trackId, boolean force, boolean restart) {
        // Don't override user's choice of music to play, if any music
        // was already played and this isn't a forced call to play music.
        if (force || currentTrack <= -1) {
            int newTrack = trackId == -1 ? previousTrack : trackId;

            // If music has not changed, return to avoid threading a new player
            if (currentTrack == newTrack) {
                return;
            }

            if (currentTrack != -1) {
                previousTrack = currentTrack;

                pauseAll();
            }
            currentTrack = newTrack;
            MediaPlayer player = players.get(newTrack);
            if (player != null) {
                // A cached player resumes. Tracks other than 0 always start over, while track 0
                // continues from where it paused unless restart is true.
                if (!player.isPlaying()) {
                    // The background music resumes where it stopped unless a restart is requested
                    if (newTrack != 0 || restart) {
                        player.seekTo(0);
                    }
                    player.start();
                }

            } else {

                MediaPlayer mp = null;

                // Only track numbers 0, 2, 3 and 4 map to raw resources, and any other number is
                // logged and ignored.
                if (newTrack == 0) {
                    mp = MediaPlayer.create(context, R.raw.music_background);
                } else if (newTrack == 3) {
                    mp = MediaPlayer.create(context, R.raw.music_count_down_num);
                } else if (newTrack == 4) {
                    mp = MediaPlayer.create(context, R.raw.music_count_down_go);
                } else if (newTrack == 2) {
                    mp = MediaPlayer.create(context, R.raw.music_game_finish);
                } else {
                    Log.e("MusicManager", "unsupported music number - " + newTrack);
                    return;
                }
                if (mp != null) {
                    players.put(newTrack, mp);

                    mp.setVolume(100, 100);

                    try {
                        // Only track 0 loops and the others play once. Any exception from starting
                        // is ignored.
                        if (newTrack == 0) {
                            mp.setLooping(true);
                        } else {
                            mp.setLooping(false);
                        }

                        mp.start();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static void pauseAll() {
        for (MediaPlayer m : players.values()) {
            if (m.isPlaying()) {
                m.pause();
            }
        }

        Log.d("MusicManager", "Current music is now [" + currentTrack + "]");

        // previousTrack is overwritten only when a track was playing, so a second pause keeps the
        // remembered track.
        if (currentTrack != -1) {
            Log.d("MusicManager", "Previous music was [" + previousTrack + "]");
            previousTrack = currentTrack;
        }

        currentTrack = -1;
    }

    public static void adjustVolume(int keyCode) {

        // If neither shorter play overload has stored appContext yet, the resulting
        // NullPointerException is swallowed here, as is any other failure. Key codes other than
        // volume up and down change nothing.
        try {
            AudioManager streamManager =
                    (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    streamManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    streamManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    break;
            }
        } catch (Exception ex) {}
    }
}

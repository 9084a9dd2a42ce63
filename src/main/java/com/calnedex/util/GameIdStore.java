/*
 * Keeps one integer game id under the key gameId in the private "alef" SharedPreferences file. The
 * constructor opens the file and its editor once. getGameId reads the id with 0 as the default,
 * and setGameId writes it synchronously with commit.
 */
package com.calnedex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class GameIdStore {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    Context context;
    int mode = Context.MODE_PRIVATE;

    private static String GAME_ID_KEY = "gameId";

    /* Default Values */
    int defaultGameId = 0;

    public GameIdStore(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("alef", mode);
        editor = preferences.edit();
        editor.apply();
    }

    public int getGameId() {
        return preferences.getInt(GAME_ID_KEY, defaultGameId);
    }

    public void setGameId(int i) {
        editor.putInt(GAME_ID_KEY, i);
        editor.commit();
    }

}

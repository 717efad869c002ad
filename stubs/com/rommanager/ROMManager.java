package com.rommanager;

import android.app.Activity;
import android.util.Log;

/**
 * STAND-IN for the ROM-list launcher that starts the game screen. The launcher is outside this
 * program; this stand-in only hears that the player left the game.
 */
public class ROMManager {

    public static void exit(Activity activity) {
        Log.i("ROMManager", "Game left: " + activity.getIntent().getStringExtra("Path"));
    }
}

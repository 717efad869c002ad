package com.dormevex.common;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Tells the launcher which ROM holds the newest auto-save, once the game has closed.
 */
public class AutoSaveUtils {

    public static void save(Context context, String romPath, boolean notify) {
        if (romPath == null || !new File(SaveStatePaths.getAutoStatePath(romPath)).exists()) {
            return;
        }
        context.getSharedPreferences("auto_save", Context.MODE_PRIVATE).edit()
                .putLong(romPath, System.currentTimeMillis()).apply();
        if (notify) {
            Intent i = new Intent(EmuService.ACTION_AUTO_SAVED);
            i.putExtra("Path", romPath);
            context.sendBroadcast(i);
        }
    }
}

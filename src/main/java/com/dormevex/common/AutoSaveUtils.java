package com.dormevex.common;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Tells the launcher, once the game has closed, that the ROM's auto-save is new.
 */
public class AutoSaveUtils {

    public static void save(Context context, String romPath, boolean notify) {
        if (notify && romPath != null && new File(SaveStatePaths.getAutoStatePath(romPath)).exists()) {
            Intent i = new Intent(EmuService.ACTION_AUTO_SAVED);
            i.putExtra("Path", romPath);
            context.sendBroadcast(i);
        }
    }
}

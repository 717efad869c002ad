package com.dormevex.common;

import android.content.Context;

import com.dormevex.engine.NesEngine;
import com.dormevex.engine.RomInfo;

/**
 * Opens and closes the ROM in the engine and keeps RomInfo in step with it.
 */
public class EmuService {

    public static final String ACTION_AUTO_SAVED = "com.visualboy.advanced.nes.emulator.AUTO_SAVED";

    public static boolean open(Context context, String romPath, String stateDir) {
        if (romPath == null || !NesEngine.open(romPath, stateDir)) {
            return false;
        }
        RomInfo.setPath(romPath);
        return true;
    }

    public static void close(Context context) {
        NesEngine.close();
        RomInfo.setPath(null);
    }
}

package com.dormevex.engine;

import com.dormevex.common.SaveStatePaths;

/**
 * Files the engine keeps per ROM.
 */
public class EngineFiles {

    public static final String CHEAT_EXTENSION = ".cht";

    /** The cheat list of the open ROM. */
    public static String getCheatFile() {
        return getCheatFile(RomInfo.getPath());
    }

    public static String getCheatFile(String romPath) {
        return SaveStatePaths.getBasePath(romPath) + CHEAT_EXTENSION;
    }
}

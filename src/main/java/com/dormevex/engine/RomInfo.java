package com.dormevex.engine;

/**
 * The ROM that the engine holds open.
 */
public class RomInfo {

    private static String path = null;

    public static String getPath() {
        return path;
    }

    public static void setPath(String romPath) {
        path = romPath;
    }
}

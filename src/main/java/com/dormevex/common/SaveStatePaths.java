package com.dormevex.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Where the states of a ROM and their thumbnails are kept: one file pair per slot, one for the
 * auto-save and one for the backup of the auto-save taken at the session's start.
 */
public class SaveStatePaths {

    public static String getStateDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), "state");
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getBasePath(String romPath) {
        String name = new File(String.valueOf(romPath)).getName();
        int dot = name.lastIndexOf('.');
        return getStateDirectory() + "/" + (dot > 0 ? name.substring(0, dot) : name);
    }

    public static String getStatePath(String romPath, int id) {
        return getBasePath(romPath) + ".st" + id;
    }

    public static String getScreenshotPath(String romPath, int id) {
        return getStatePath(romPath, id) + ".jpg";
    }

    public static String getAutoStatePath(String romPath) {
        return getBasePath(romPath) + ".sta";
    }

    public static String getAutoScreenshotPath(String romPath) {
        return getAutoStatePath(romPath) + ".jpg";
    }

    public static String getBackupStatePath(String romPath) {
        return getBasePath(romPath) + ".stb";
    }

    public static String getBackupScreenshotPath(String romPath) {
        return getBackupStatePath(romPath) + ".jpg";
    }

    /** Paired by index with getBackupFiles. */
    public static ArrayList<String> getAutoSaveFiles(String romPath) {
        return new ArrayList<String>(Arrays.asList(getAutoStatePath(romPath), getAutoScreenshotPath(romPath)));
    }

    public static ArrayList<String> getBackupFiles(String romPath) {
        return new ArrayList<String>(Arrays.asList(getBackupStatePath(romPath), getBackupScreenshotPath(romPath)));
    }
}

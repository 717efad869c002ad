package com.dormevex.common;

import android.content.Context;

import com.visualboy.advanced.nes.emulator.R;

/**
 * Defaults of the preferences that no component class of their own reads.
 */
public class PreferenceDefaults {

    public static void setDefaultPreferences(Context context) {
        // Read by DeviceUtils.isBackKeyExit
        PrefUtils.setBoolean(context, R.string.pref_key_other_back_exit, false);
    }
}

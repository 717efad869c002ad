package com.dormevex.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.visualboy.advanced.nes.emulator.R;

/**
 * What the device and its Android version support.
 */
public class DeviceUtils {

    /** View.setSystemUiVisibility exists from API 11. */
    public static boolean supportsSystemUi() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Sticky immersive mode exists from API 19. */
    public static boolean supportsImmersiveMode() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /** Immersive mode matters only where the navigation keys are on screen. */
    public static boolean hasImmersiveMode() {
        return supportsImmersiveMode() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /** PopupMenu.setOnDismissListener exists from API 14. */
    public static boolean supportsPopupDismiss() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isBackKeyExit(Context context) {
        return PrefUtils.getBoolean(context, R.string.pref_key_other_back_exit, false);
    }

    public static boolean isTv(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** No purchase exists in this app, so every user counts as unpaid and sees the ad space. */
    public static boolean showsAds(Context context) {
        return true;
    }
}

/*
 * Opens the preferences screen from the game menu, toggles fullscreen and uses the reset item,
 * then checks that the game applies the saved values when it comes back. The preferences activity
 * is built from the Intent the game started for a result. Its result code is passed back through
 * receiveResult before the game resumes and regains focus, the order the platform would use.
 */
package com.dormevex.common;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.WindowManager;
import android.widget.ListView;

import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreferencesTest extends GameTestBase {

    /**
     * True when the game window's flags include FLAG_FULLSCREEN.
     */
    private boolean isFullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void preferencesTakeEffectBackInTheGameAndResetToDefaults() throws Exception {
        start(makeRom("game.nes"));
        assertTrue(isFullscreen());
        // Speed is raised to 4.0 so that the 1.0 found after returning shows the return resets
        // speed.
        activity.setSpeed(4.0f);

        shadowOf(activity).clickMenuItem(R.id.menu_main_preferences);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        EmuPrefActivity prefs = Robolectric.buildActivity(EmuPrefActivity.class, request).setup().get();
        ListView list = prefs.getListView();
        // The first item is fullscreen
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(PrefUtils.getBoolean(prefs, R.string.pref_key_other_fullscreen, true));
        prefs.finish();
        // The result must reach the game before resume for it to reapply its settings.
        shadowOf(activity).receiveResult(request, shadowOf(prefs).getResultCode(), null);
        controller.resume();
        controller.windowFocusChanged(true);
        assertFalse(isFullscreen());
        assertEquals(1.0f, activity.speedController.getSpeed(), 0);

        // A non-default sync frequency lets the reset be seen restoring 5.
        PrefUtils.setInt(prefs, R.string.pref_key_network_sync_freq, 10);
        prefs = Robolectric.buildActivity(EmuPrefActivity.class, request).setup().get();
        list = prefs.getListView();
        // The reset item is the last entry in the list.
        int reset = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(reset, null, list), reset, reset);
        assertTrue(((CheckBoxPreference) prefs.findPreference(prefs.getString(R.string.pref_key_other_fullscreen))).isChecked());
        assertEquals(5, PrefUtils.getInt(prefs, R.string.pref_key_network_sync_freq, 0));
        // Pausing and resuming alone, with no result delivered, must bring fullscreen back.
        controller.pause().resume();
        assertTrue(isFullscreen());
    }
}

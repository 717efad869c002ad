/*
 * Robolectric tests that drive the game activity with key events, menu items and taps on on-screen
 * buttons. Each test judges a saved or loaded state by where player 1's red square sits
 * afterwards. The tests cover save slots with thumbnails, the quick buttons, the state carried
 * between sessions as set by the exit dialog, and screenshot naming. moveRight and useStateList
 * are the shared steps. useStateList runs the slot list as a separate activity and feeds its
 * result back to the game.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StateTest extends GameTestBase {

    /**
     * Holds right for the given frames, then releases it and runs two more frames so the key-up is
     * handled before a test reads the square.
     */
    private void moveRight(int frames) {
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, frames);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 2);
    }

    /** Opens the slot list from the menu, picks the row, and brings its answer back to the game. */
    private StateListActivity useStateList(int menuItem, int row) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The game is paused while the list activity is in front and resumed with window focus
        // once the result is delivered, as when one activity covers another.
        controller.pause();
        StateListActivity list = Robolectric.buildActivity(StateListActivity.class, request).setup().get();
        ListView view = list.getListView();
        // Row, position and id are all the row index; on the save list row 1 is the second slot,
        // as the next toast check shows.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
        controller.windowFocusChanged(true);
        return list;
    }

    @Test
    public void aSavedSlotLoadsBackWithItsThumbnail() throws Exception {
        start(makeRom("game.nes"));
        moveRight(10);
        int saved = findSquare(P1_RED);
        useStateList(R.id.menu_main_save_state, 1);
        assertEquals(activity.getString(R.string.msg_format_state_save, "Slot 2"), ShadowToast.getTextOfLatestToast());
        moveRight(10);
        assertNotEquals(saved, findSquare(P1_RED));

        // Loading lists the session-start auto-save first, then slot 1, slot 2 ...
        StateListActivity list = useStateList(R.id.menu_main_load_state, 2);
        runFrames(activity, 2);
        assertEquals(saved, findSquare(P1_RED));
        ListView view = list.getListView();
        // Row 2 of the load list is slot 2, just saved, so its image has a drawable; slot 3 on row
        // 3 was never written and shows none.
        ImageView thumbnail = (ImageView) ((LinearLayout) view.getAdapter().getView(2, null, view)).getChildAt(0);
        assertNotNull(thumbnail.getDrawable());
        ImageView empty = (ImageView) ((LinearLayout) view.getAdapter().getView(3, null, view)).getChildAt(0);
        assertEquals(null, empty.getDrawable());

        // Row 5 is slot 5, which holds nothing, so the load fails and the error toast names it.
        useStateList(R.id.menu_main_load_state, 5);
        assertEquals(activity.getString(R.string.msg_format_state_load_error, "Slot 5"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickButtonsSaveAndLoadTheFirstSlot() throws Exception {
        start(makeRom("game.nes"));
        moveRight(5);
        int saved = findSquare(P1_RED);
        // Button 10 saves to slot 1 and button 11 loads it back, with no list activity run.
        tap(buttonRect(10));
        assertEquals(activity.getString(R.string.msg_format_state_save, activity.getString(R.string.title_state_slot1)),
                ShadowToast.getTextOfLatestToast());
        moveRight(10);
        tap(buttonRect(11));
        runFrames(activity, 2);
        assertEquals(saved, findSquare(P1_RED));
    }

    @Test
    public void theGameResumesWhereItWasLeftUnlessLeftWithoutSave() throws Exception {
        File rom = makeRom("game.nes");
        start(rom);
        moveRight(10);
        int left = findSquare(P1_RED);
        stop();

        // Starting again with the same ROM must restore the square to where it was left, with no
        // explicit save.
        start(rom);
        runFrames(activity, 2);
        assertEquals(left, findSquare(P1_RED));
        moveRight(10);
        // The first row of the load list is the state at the session's start
        useStateList(R.id.menu_main_load_state, 0);
        runFrames(activity, 2);
        assertEquals(left, findSquare(P1_RED));
        moveRight(10);
        // At 60 frames a second, 225660 frames are 3761 seconds, or 1 hour 2 minutes 41 seconds,
        // which the exit message must end with.
        activity.frameCount = 225660;
        shadowOf(activity).clickMenuItem(R.id.menu_main_exit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" 1:02:41"));
        // The neutral button leaves with RESULT_CANCELED, and the next start returns to the
        // position from before this session.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleFor(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        stop();

        start(rom);
        runFrames(activity, 2);
        assertEquals(left, findSquare(P1_RED));
        moveRight(10);
        int kept = findSquare(P1_RED);
        shadowOf(activity).clickMenuItem(R.id.menu_main_exit);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        stop();

        start(rom);
        runFrames(activity, 2);
        assertEquals(kept, findSquare(P1_RED));
    }

    @Test
    public void screenshotsTakeTheFirstFreeNumber() throws Exception {
        start(makeRom("game.nes"));
        runFrames(activity, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_main_screenshot);
        shadowOf(activity).clickMenuItem(R.id.menu_main_screenshot);
        // Names are the ROM name without its extension plus the lowest unused number, so two shots
        // give game-1 and game-2, and the toast names the later one.
        File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
        assertTrue(new File(dir, "game-1.png").length() > 0);
        assertTrue(new File(dir, "game-2.png").length() > 0);
        assertFalse(new File(dir, "game-3.png").exists());
        assertEquals(activity.getString(R.string.msg_main_format_save_screenshot, "game-2.png"), ShadowToast.getTextOfLatestToast());
    }
}

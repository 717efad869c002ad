/*
 * Robolectric test, built on GameTestBase, checking that cheats entered through CheatListActivity
 * change the running game and are kept per ROM. The helpers do four things: move the player right,
 * build the cheat list as its own activity from the request the menu starts, add a code through
 * the dialog's two text fields, and return by finishing the list. The game controller is paused
 * while the list runs, then resumed and given window focus again before frames are run.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheatTest extends GameTestBase {

    private int moveRight() {
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The key is held for ten frames and released for two more before the red square's
        // position is read.
        runFrames(activity, 10);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 2);
        return findSquare(P1_RED);
    }

    private CheatListActivity openCheats() {
        shadowOf(activity).clickMenuItem(R.id.menu_main_cheat);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        return Robolectric.buildActivity(CheatListActivity.class, request).setup().get();
    }

    private void backToGame(CheatListActivity cheats) {
        cheats.finish();
        controller.resume();
        controller.windowFocusChanged(true);
    }

    private void addCheat(CheatListActivity cheats, String code, String name) {
        // Item id 1 of the cheat list's menu opens the dialog that addCheat then fills.
        shadowOf(cheats).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(code);
        ((EditText) fields.getChildAt(1)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void aCheatHoldsThePlayerWhileItIsOnAndIsKeptPerRom() throws Exception {
        File rom = makeRom("game.nes");
        start(rom);
        CheatListActivity cheats = openCheats();
        addCheat(cheats, "0000:80", "Middle");
        // A blank code: the count of 1 below shows it was not added.
        addCheat(cheats, "  ", "Nothing");
        ListView list = cheats.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // A newly added cheat starts switched on.
        assertTrue(list.isItemChecked(0));
        backToGame(cheats);

        runFrames(activity, 2);
        // The cheat holds P1 red at 0x80, and moving right leaves it there while the cheat is on.
        assertEquals(0x80, findSquare(P1_RED));
        assertEquals(0x80, moveRight());
        shadowOf(activity).clickMenuItem(R.id.menu_main_netplay);
        // Net play is refused with the cheat error toast while a cheat is active.
        assertEquals(activity.getString(R.string.msg_net_error_cheat), ShadowToast.getTextOfLatestToast());
        stop();

        // Starting the same ROM again reloads the cheat, since the square is back at 0x80.
        start(rom);
        runFrames(activity, 2);
        assertEquals(0x80, findSquare(P1_RED));
        cheats = openCheats();
        list = cheats.getListView();
        // Clicking the row switches the cheat off, after which moving right takes the square past
        // 0x80.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(false, list.isItemChecked(0));
        backToGame(cheats);
        assertTrue(moveRight() > 0x80);

        // With the preference off, the menu hides the item
        PrefUtils.setBoolean(activity, R.string.pref_key_other_enable_cheat, false);
        // The preference is changed behind the activity, which is then paused and resumed before
        // Back opens the popup menu, whose cheat item must be hidden.
        controller.pause().resume();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(false, ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_main_cheat).isVisible());
    }
}

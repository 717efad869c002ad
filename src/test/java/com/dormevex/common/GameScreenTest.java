/*
 * Drives the running game screen through touches on the on-screen pad, hardware keys, menus and
 * dialogs, and checks the results in the emulated picture, the frame counter and toasts. Each test
 * starts a generated ROM with start and lets frames run with runFrames. It then reads player 1's
 * square with findSquare, pixels of a captured window, or activity fields such as frameCount,
 * running and vPadHidden. Two tests cover failures, a file without the iNES header and an engine
 * closed under a running game; each expects the activity to finish and show an error toast.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameScreenTest extends GameTestBase {

    @Test
    public void showsTheRunningPictureAndThePad() throws Exception {
        start(makeRom("game.nes"));
        runFrames(activity, 5);
        Bitmap first = activity.gameView.captureScreen();
        runFrames(activity, 5);
        // Two captures five frames apart must differ, which shows that new frames keep reaching
        // the view.
        assertFalse(first.sameAs(activity.gameView.captureScreen()));

        // The whole decor view is drawn so the pad and picture are checked as composed in the
        // window, not only in the game view's own capture.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] origin = new int[2];
        activity.frameLayout.getLocationInWindow(origin);
        Rect picture = buttonRect(9);
        // Maps emulated pixels onto the screen rectangle, which holds a 256-pixel-wide picture. If
        // the rectangle were 720 wide, scale would be 2.8125, and P1_X + 8 = 72 would land at
        // (int) 202.5 = 202. The frameLayout's window origin then turns layout coordinates into
        // window coordinates.
        float scale = picture.width() / 256f;
        assertEquals(P1_RED, shot.getPixel(origin[0] + picture.left + (int) ((P1_X + 8) * scale),
                origin[1] + picture.top + (int) ((P1_Y + 8) * scale)));
        Rect a = buttonRect(1);
        // Samples a point a third of A's width left of its centre and requires a reddish pixel
        // there.
        assertTrue(isReddish(shot.getPixel(origin[0] + a.centerX() - a.width() / 3, origin[1] + a.centerY())));
    }

    @Test
    public void aFileWithoutTheInesHeaderIsRefused() throws Exception {
        // Plain text under a .nes name, so only the missing header can make opening fail.
        java.io.File text = tmp.newFile("notes.nes");
        java.nio.file.Files.write(text.toPath(), "just text".getBytes());
        start(text);
        assertEquals(activity.getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEngineErrorEndsTheGame() throws Exception {
        start(makeRom("game.nes"));
        runFrames(activity, 2);
        // The engine is closed from outside while frames run. waitFor keeps the looper turning
        // until the game notices on its own and finishes.
        com.dormevex.engine.NesEngine.close();
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_main_error_emulation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePadMovesAndColoursThePlayer() throws Exception {
        start(makeRom("game.nes"));
        Rect dpad = buttonRect(0);
        // Holds a point 4 pixels inside the pad's right edge for 20 frames; the square must travel
        // at least 40 pixels right.
        touch(MotionEvent.ACTION_DOWN, dpad.right - 4, dpad.centerY());
        runFrames(activity, 20);
        touch(MotionEvent.ACTION_UP, dpad.right - 4, dpad.centerY());
        // Two more frames after release let the last movement reach the picture before it is
        // searched.
        runFrames(activity, 2);
        int x = findSquare(P1_RED);
        assertTrue("moved right: " + x, x >= P1_X + 40);

        Rect a = buttonRect(1);
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        runFrames(activity, 2);
        // Holding A recolours the square yellow at the same column x, so A does not move it.
        assertEquals(x, findSquare(P1_YELLOW));
        touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
    }

    @Test
    public void hardwareKeysPlayAndHideThePad() throws Exception {
        start(makeRom("game.nes"));
        // A true return means the game consumed the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        runFrames(activity, 10);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        runFrames(activity, 2);
        assertTrue(findSquare(P1_RED) < P1_X - 10);
        assertTrue(activity.vPadHidden);
        // With the pad hidden, its buttons no longer play
        tap(buttonRect(1));
        assertEquals(0, activity.gameView.getKeyState());
    }

    @Test
    public void backOpensTheMenuAndFocusSuspendsTheGame() throws Exception {
        start(makeRom("game.nes"));
        runFrames(activity, 2);
        // Back shows the game menu with its net play item visible. For the 200 ms that follow, the
        // game stays flagged running while frameCount stays still, so the open menu pauses frames
        // without stopping the game.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        assertTrue(menu.getMenu().findItem(R.id.menu_main_netplay).isVisible());
        long frames = activity.frameCount;
        idleFor(200);
        assertTrue(activity.running);
        assertEquals(frames, activity.frameCount);
        // Focus returning, as when the menu closes, restarts frames.
        controller.windowFocusChanged(true);
        runFrames(activity, 3);

        // Losing focus alone also freezes the counter.
        controller.windowFocusChanged(false);
        frames = activity.frameCount;
        idleFor(200);
        assertEquals(frames, activity.frameCount);
        controller.windowFocusChanged(true);
        runFrames(activity, 3);

        // The menu button opens it too, and Back can exit instead
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        tap(buttonRect(8));
        // The tap must open a new popup instance, not leave the first menu showing.
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing() && ShadowPopupMenu.getLatestPopupMenu() != menu);
        // With the back-exit preference on, Back asks in a dialog whose message starts with the
        // exit text.
        PrefUtils.setBoolean(activity, R.string.pref_key_other_back_exit, true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith(activity.getString(R.string.msg_main_exit)));
    }

    @Test
    public void speedDialogAndFastForwardButtonSetThePace() throws Exception {
        start(makeRom("game.nes"));
        // Thirty warm-up frames run first; the frames counted over the next second of idling set
        // the normal pace.
        runFrames(activity, 30);
        long frames = activity.frameCount;
        idleFor(1000);
        long normal = activity.frameCount - frames;

        activity.showSpeedDialog();
        // The fourth item of the speed dialog sets speed 2.0.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        assertEquals(2.0f, activity.speedController.getSpeed(), 0);
        frames = activity.frameCount;
        idleFor(1000);
        double ratio = (activity.frameCount - frames) / (double) normal;
        // Allows 20% either way: with normal = 60, the doubled pace must give between 97 and 143
        // frames.
        assertTrue("ratio " + ratio, ratio > 1.6 && ratio < 2.4);

        Rect ff = buttonRect(12);
        // The fast-forward button toggles: the first tap drops 2.0 back to 1.0, and the next
        // brings 2.0 back.
        tap(ff);
        assertEquals(1.0f, activity.speedController.getSpeed(), 0);
        tap(ff);
        assertEquals(2.0f, activity.speedController.getSpeed(), 0);
    }

    @Test
    public void resetTakesTheGameBackToItsStart() throws Exception {
        start(makeRom("game.nes"));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 10);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 2);
        assertNotEquals(P1_X, findSquare(P1_RED));

        // Reset needs the confirmation. idleFor(0) still idles the looper once because its loop
        // body runs before the time check, and the square must then be back at P1_X.
        shadowOf(activity).clickMenuItem(R.id.menu_main_reset);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        runFrames(activity, 2);
        assertEquals(P1_X, findSquare(P1_RED));
    }
}

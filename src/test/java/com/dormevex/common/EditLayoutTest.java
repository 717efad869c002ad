/*
 * Opens the controller layout editor from the running game, edits the on-screen pad with drags, a
 * long press and menu items, then returns to the game and checks where its buttons now sit and
 * which keys they send. Each test reads button rectangles from the saved layout first, opens the
 * editor with openEditor, acts on layoutView, leaves by save, cancel or Back, and calls backToGame
 * before reading the layout again. Rectangles read before openEditor serve as the baseline that
 * later positions are compared with.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditLayoutTest extends GameTestBase {

    /**
     * Set anew by each openEditor call; backToGame reads it to check that the editor finished.
     */
    private EditLayoutActivity editor;
    /**
     * Second child of the editor's main FrameLayout, the view that receives the drag and
     * long-press touches.
     */
    private View layoutView;

    /**
     * Starts the editor the way the game's controller menu item does. The started Intent must
     * carry an unspecified Orientation, the game is paused as the platform would pause it when
     * covered, and the editor is built from that same Intent.
     */
    private void openEditor() {
        shadowOf(activity).clickMenuItem(R.id.menu_main_controller);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, request.getIntExtra("Orientation", 0));
        controller.pause();
        editor = Robolectric.buildActivity(EditLayoutActivity.class, request).setup().get();
        layoutView = ((FrameLayout) editor.findViewById(R.id.FrameLayout_main)).getChildAt(1);
        // Idling lets pending layout finish first; without it getWidth and getHeight could still
        // be zero, and Bitmap.createBitmap rejects a zero size.
        shadowOf(getMainLooper()).idle();
        // The platform draws the editor once it is shown
        layoutView.draw(new Canvas(Bitmap.createBitmap(layoutView.getWidth(), layoutView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Requires the editor to have closed itself, which save, cancel and Back all do. It then
     * resumes the game, gives its window focus back and idles so the game takes up the new layout
     * before a test reads it.
     */
    private void backToGame() {
        assertTrue(editor.isFinishing());
        controller.resume();
        controller.windowFocusChanged(true);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends a down, one move to the halfway point and an up, all with the same timestamps. For
     * example, drag(100, 200, -200, -300) passes through (0, 50) and lifts at (-100, -100).
     */
    private void drag(int x, int y, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        layoutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layoutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        layoutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Presses and releases one point on the game's own view and returns the key bits held in
     * between, so 0 means no button covers that point. The release keeps a held key from leaking
     * into the next probe.
     */
    private int keysAt(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        int keys = activity.gameView.getKeyState();
        touch(MotionEvent.ACTION_UP, x, y);
        return keys;
    }

    @Test
    public void aDraggedButtonIsWhereTheGameDrawsItOnceSaved() throws Exception {
        start(makeRom("game.nes"));
        Rect b = new Rect(buttonRect(2));
        Rect a = new Rect(buttonRect(1));
        openEditor();
        // Moves B up by 300 and left by 200 pixels; the check below asks for at least 250 of the
        // 300 upward pixels.
        drag(b.centerX(), b.centerY(), -200, -300);
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_save);
        backToGame();
        Rect moved = buttonRect(2);
        assertTrue(moved.top < b.top - 250);
        assertEquals(InputHandler.KEY_B, keysAt(moved.centerX(), moved.centerY()));
        // The old centre must press nothing, so B was moved rather than copied.
        assertEquals(0, keysAt(b.centerX(), b.centerY()));

        // Cancel leaves it as it was
        openEditor();
        // A is dragged left, but cancel must discard the drag, leaving A answering at its old
        // centre.
        drag(a.centerX(), a.centerY(), -200, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_cancel);
        backToGame();
        assertEquals(InputHandler.KEY_A, keysAt(a.centerX(), a.centerY()));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-television-xhdpi")
    public void onTvBackOpensTheMenuAndKeepsTheLayout() throws Exception {
        start(makeRom("game.nes"));
        // On this television configuration Back opens the game's popup menu.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        Rect b = new Rect(buttonRect(2));
        openEditor();
        drag(b.centerX(), b.centerY(), -300, 0);
        // Back in the editor keeps the dragged layout, as save does: B must end at least 250 of
        // the 300 pixels further left.
        editor.onBackPressed();
        backToGame();
        assertTrue(buttonRect(2).left < b.left - 250);
    }

    @Test
    public void sizesAndTogglesReachTheGame() throws Exception {
        start(makeRom("game.nes"));
        Rect a = new Rect(buttonRect(1));
        Rect save = new Rect(buttonRect(10));
        openEditor();
        long t = SystemClock.uptimeMillis();
        layoutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY(), 0));
        // The down is held past the long-press timeout so the editor treats it as a long press on
        // A. The size item is then chosen directly through onContextItemSelected, and only
        // afterwards is the finger lifted with the same down time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        editor.onContextItemSelected(new RoboMenuItem(R.id.menu_editlayout_button_largest));
        layoutView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, a.centerX(), a.centerY(), 0));
        // Turns on the qsave toggle before saving; the tap on the button at id 10 below depends on
        // it.
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_qsave_enabled);
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_save);
        backToGame();

        Rect larger = buttonRect(1);
        assertTrue(larger.width() > a.width());
        // Probes two pixels inside the grown rectangle's left edge instead of its centre.
        assertEquals(InputHandler.KEY_A, keysAt(larger.left + 2, larger.centerY()));
        // Toasts are cleared first, so a null result afterwards means the tap itself raised none.
        ShadowToast.reset();
        tap(save);
        assertNull(ShadowToast.getLatestToast());

        // Reset gives every button one size: the smallest
        openEditor();
        // Reset takes two dialogs: a confirmation, then, once the looper idles, a list whose first
        // item is picked.
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_reset);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(editor).clickMenuItem(R.id.menu_editlayout_save);
        backToGame();
        assertTrue(buttonRect(1).width() < a.width());
        assertTrue(buttonRect(2).width() < buttonRect(0).width());
    }
}

package com.dormevex.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import com.dormevex.engine.NesEngine;
import com.dormevex.netplay.NetPlayActivity;
import com.visualboy.advanced.nes.emulator.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game screen as the launcher does and plays it as a user would.
 */
public abstract class GameTestBase {

    /** Where player 1's square starts in the picture, and its colours. */
    static final int P1_X = 64;
    static final int P1_Y = 112;
    static final int P1_RED = 0xffe02020;
    static final int P1_YELLOW = 0xffffe000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected ActivityController<NetPlayActivity> controller;
    protected NetPlayActivity activity;

    /** A small iNES file: 2 PRG banks, 1 CHR bank of seeded random bytes. */
    protected File makeRom(String name) throws IOException {
        byte[] data = new byte[16 + 3 * 16384];
        new Random(name.hashCode()).nextBytes(data);
        byte[] header = { 'N', 'E', 'S', 0x1a, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        System.arraycopy(header, 0, data, 0, 16);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    protected NetPlayActivity start(File rom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetPlayActivity.class);
        intent.putExtra("Path", rom.getPath());
        controller = Robolectric.buildActivity(NetPlayActivity.class, intent).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        return activity;
    }

    /** Leaves the game screen as the platform does when it goes away. */
    protected void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @After
    public void tearDown() {
        stop();
        NesEngine.close();
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(5);
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(getMainLooper()).idle();
            SystemClock.sleep(0);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper for a while, giving the window its focus back whenever the game is
     * suspended and no dialog is up, as the platform does when a dialog closes.
     */
    protected void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idleFor(5);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (activity.running && (dialog == null || !dialog.isShowing())) {
                controller.windowFocusChanged(true);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Whether net play is connected, as the game menu shows it. */
    protected boolean isConnected() {
        PopupMenu menu = new PopupMenu(activity, activity.frameLayout);
        activity.onPrepareOptionsMenu(menu.getMenu());
        return menu.getMenu().findItem(R.id.menu_main_netdisconnect).isVisible();
    }

    /** Chooses player 1 (host) or player 2 (join) from the net play menu item. */
    protected void startNetPlay(int player) {
        shadowOf(activity).clickMenuItem(R.id.menu_main_netplay);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(player);
        idleFor(0);
    }

    /** The left edge of a player's square on the row it starts on, or -1. */
    protected int findSquare(int color) {
        Bitmap picture = activity.gameView.captureScreen();
        for (int x = 0; x < picture.getWidth(); x++) {
            if (picture.getPixel(x, P1_Y + 4) == color) {
                return x;
            }
        }
        return -1;
    }

    protected void runFrames(NetPlayActivity a, int frames) {
        long target = a.frameCount + frames;
        waitFor(() -> a.frameCount >= target);
    }

    protected static int pixel(Bitmap picture, int x, int y) {
        return picture.getPixel(x + 4, y + 4);
    }

    /** Where the game's pad has the button, from the same saved layout. */
    protected Rect buttonRect(int id) {
        LayoutConfig config = new LayoutConfig(activity, 1);
        config.setDensity(activity.getResources().getDisplayMetrics().density);
        config.setScreenSize(activity, activity.frameLayout.getWidth(), activity.frameLayout.getHeight());
        return config.getButtonRect(id);
    }

    protected void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    protected void tap(Rect rect) {
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
    }

    protected static boolean isReddish(int color) {
        return Color.red(color) > 100 && Color.red(color) > 2 * Color.green(color) && Color.red(color) > 2 * Color.blue(color);
    }
}

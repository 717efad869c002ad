/*
 * Keeps player 1's held keys as a bitmask built from hardware key events through keyMap, where
 * game-pad keys and the keyboard keys X, Z, Enter and Space both count. Events are taken only
 * between open and close; otherwise onKeyDown and onKeyUp return false so the key passes on. open,
 * close, pause and resume all clear the held keys. getKeyState adds turbo through applyTurbo,
 * which GameView uses as well.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Turns hardware keys into the engine's key bits for player 1. A game key also asks
 * MainActivity to hide the virtual pad (message 200).
 */
public class InputHandler {

    /**
     * Bits 0 to 7, one per NES button; GameView reads the same bits for its touches and shifts
     * them for player 2.
     */
    public static final int KEY_A = 1;
    public static final int KEY_B = 1 << 1;
    public static final int KEY_SELECT = 1 << 2;
    public static final int KEY_START = 1 << 3;
    public static final int KEY_UP = 1 << 4;
    public static final int KEY_DOWN = 1 << 5;
    public static final int KEY_LEFT = 1 << 6;
    public static final int KEY_RIGHT = 1 << 7;

    private static final int kMessageAutoHideVPad = 200;

    /**
     * SparseIntArray.get gives 0 for a key not in the map, so 0 means "not a game key" and no
     * mapped bit may be 0.
     */
    private static final SparseIntArray keyMap = new SparseIntArray();
    static {
        keyMap.put(KeyEvent.KEYCODE_DPAD_UP, KEY_UP);
        keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, KEY_DOWN);
        keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, KEY_LEFT);
        keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_RIGHT);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_A, KEY_A);
        keyMap.put(KeyEvent.KEYCODE_X, KEY_A);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_B, KEY_B);
        keyMap.put(KeyEvent.KEYCODE_Z, KEY_B);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_START, KEY_START);
        keyMap.put(KeyEvent.KEYCODE_ENTER, KEY_START);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, KEY_SELECT);
        keyMap.put(KeyEvent.KEYCODE_SPACE, KEY_SELECT);
    }

    private Handler handler;
    /**
     * volatile, so a read on another thread sees the latest key events.
     */
    private volatile int keyState = 0;
    private boolean active = false;
    private int turbo = 0;
    private int turboCount = 0;

    public InputHandler(Context context, Handler handler) {
        this.handler = handler;
    }

    public void open(Context context) {
        active = true;
        reset();
    }

    public void close() {
        active = false;
        reset();
    }

    public void pause() {
        reset();
    }

    public void resume() {
        reset();
    }

    public void release() {
        close();
        // With no handler, onKeyDown stops sending the hide message.
        handler = null;
    }

    public void reset() {
        keyState = 0;
    }

    public void setTurbo(int nFrames) {
        turbo = nFrames;
    }

    /** True when the key is one of the game's. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int bit = keyMap.get(keyCode);
        if (!active || bit == 0) {
            return false;
        }
        // OR lets several keys be held at once; a repeated key-down leaves the bit as it is.
        keyState |= bit;
        if (handler != null) {
            handler.sendEmptyMessage(kMessageAutoHideVPad);
        }
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = keyMap.get(keyCode);
        if (!active || bit == 0) {
            return false;
        }
        keyState &= ~bit;
        return true;
    }

    /** With turbo on, A and B are held for turbo frames and released for as many. */
    public int getKeyState() {
        return applyTurbo(keyState, turbo, turboCount++);
    }

    static int applyTurbo(int keys, int turbo, int count) {
        // With turbo 3, counts 0 to 2 give (count / 3) % 2 = 0 and keep A and B, counts 3 to 5
        // give 1 and drop them, and count 6 starts again; turbo 0 or less returns keys unchanged.
        if (turbo > 0 && (count / turbo) % 2 == 1) {
            return keys & ~(KEY_A | KEY_B);
        }
        return keys;
    }
}

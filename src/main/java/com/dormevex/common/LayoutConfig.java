/*
 * Holds one rect per control, indexed like ControlLayout.controlNames, with each button's own size
 * step, a size for all buttons and four visibility toggles, all kept in the "layout" shared
 * preferences. The constructor reads the toggles, the size and the steps; rects stay empty until
 * setScreenSize lays out the defaults and then puts back any rect saved for that exact width and
 * height. setDensity should come before setScreenSize, because the defaults are computed from it.
 * persist writes everything back, with the rects stored under the current screen size.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

/**
 * The on-screen controls and the game frame for one screen size. Defaults come from
 * ControlLayout; the editor moves the live rects, and persist keeps them per screen size together
 * with each button's size and the toggles, so that the game lays its pad out the same way.
 */
public class LayoutConfig {

    /**
     * Marks a button that has no size step of its own.
     */
    private static final int NO_STEP = Integer.MIN_VALUE;

    /**
     * Passed unchanged to ControlLayout and tested by hasShoulderButtons and hasXyButtons.
     */
    private final int flags;
    private final Rect[] buttonRects = new Rect[ControlLayout.controlNames.length];
    private final int[] sizeSteps = new int[buttonRects.length];
    private float density = 1.0f;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int buttonSize;
    private boolean virtualPadEnabled;
    private boolean quickSaveEnabled;
    private boolean quickLoadEnabled;
    private boolean fastForwardEnabled;

    /** flags are ControlLayout's layout flags. */
    public LayoutConfig(Context context, int flags) {
        this.flags = flags;
        SharedPreferences prefs = getPrefs(context);
        buttonSize = prefs.getInt("button_size", 0);
        virtualPadEnabled = prefs.getBoolean("vpad_enabled", true);
        quickSaveEnabled = prefs.getBoolean("qsave_enabled", true);
        quickLoadEnabled = prefs.getBoolean("qload_enabled", true);
        fastForwardEnabled = prefs.getBoolean("ff_enabled", true);
        for (int i = 0; i < buttonRects.length; i++) {
            buttonRects[i] = new Rect();
            // Keys are built from the control's name, so a renamed control loses its saved step
            // and rects.
            sizeSteps[i] = prefs.getInt("size_" + ControlLayout.controlNames[i], NO_STEP);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("layout", Context.MODE_PRIVATE);
    }

    private String rectKey(int id) {
        // A 1920 x 1080 screen gives "rect_1920x1080_" plus the name; a rotated or resized screen
        // reads other keys and starts from the defaults.
        return "rect_" + screenWidth + "x" + screenHeight + "_" + ControlLayout.controlNames[id];
    }

    /** Lays the controls out for this size: the defaults, each button's size, then the saved places. */
    public void setScreenSize(Context context, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Defaults come first, so a control with no saved rect still gets a place.
        layoutDefaults();
        SharedPreferences prefs = getPrefs(context);
        for (int i = 0; i < buttonRects.length; i++) {
            String saved = prefs.getString(rectKey(i), null);
            if (saved != null) {
                // Stored as "left,top,right,bottom", the form persist writes.
                String[] v = saved.split(",");
                buttonRects[i].set(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                        Integer.parseInt(v[2]), Integer.parseInt(v[3]));
            }
        }
    }

    private void layoutDefaults() {
        ControlLayout.layoutControls(buttonRects, screenWidth, screenHeight, density, -1, 0,
                buttonSize, flags);
        for (int i = 0; i < buttonRects.length; i++) {
            // Only buttons with their own step are resized; the rest keep the size ControlLayout
            // gave them.
            if (sizeSteps[i] != NO_STEP) {
                applySizeStep(i);
            }
        }
        // The combined rects are set from A, B and Y after their sizes settle, so they follow any
        // resize.
        snapAbButton();
        snapYbButton();
    }

    /** Resizes a button around its centre to its size step. */
    private void applySizeStep(int id) {
        Rect size = ControlLayout.computeButtonRect(id, sizeSteps[id], density, flags);
        Rect rect = buttonRects[id];
        // An empty size or a button with no place leaves the rect as it is.
        if (size.isEmpty() || rect.isEmpty()) {
            return;
        }
        // The centre stays put: a rect centred at (300, 500) with size 120 x 80 becomes 240, 460
        // to 360, 540 before clamping to the screen.
        int left = rect.centerX() - size.width() / 2;
        int top = rect.centerY() - size.height() / 2;
        rect.set(left, top, left + size.width(), top + size.height());
        ControlLayout.clampToBounds(screenWidth, screenHeight, rect);
    }

    public void persist(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("button_size", buttonSize);
        editor.putBoolean("vpad_enabled", virtualPadEnabled);
        editor.putBoolean("qsave_enabled", quickSaveEnabled);
        editor.putBoolean("qload_enabled", quickLoadEnabled);
        editor.putBoolean("ff_enabled", fastForwardEnabled);
        for (int i = 0; i < buttonRects.length; i++) {
            Rect r = buttonRects[i];
            // NO_STEP is written as well, so a cleared step stays cleared after reloading.
            editor.putInt("size_" + ControlLayout.controlNames[i], sizeSteps[i]);
            // Uses the current screen size in the key; before any setScreenSize the keys read
            // "rect_0x0_".
            editor.putString(rectKey(i), r.left + "," + r.top + "," + r.right + "," + r.bottom);
        }
        // apply updates the in-memory preferences at once, so a LayoutConfig built right after
        // sees the new values.
        editor.apply();
    }

    public Rect getButtonRect(int id) {
        return buttonRects[id];
    }

    public boolean isButtonVisible(int id) {
        switch (id) {
            case ControlLayout.BUTTON_QUICK_SAVE:
                return quickSaveEnabled;
            case ControlLayout.BUTTON_QUICK_LOAD:
                return quickLoadEnabled;
            case ControlLayout.BUTTON_FAST_FORWARD:
                return fastForwardEnabled;
            case ControlLayout.BUTTON_MENU:
            case ControlLayout.BUTTON_GAMESCREEN:
                return true;
            default:
                // Every game pad button follows the single virtual pad toggle.
                return virtualPadEnabled;
        }
    }

    public void setButtonSizeStep(int id, int step) {
        sizeSteps[id] = step;
        // The live rect changes at once; only a change to A or B needs the A+B rect set again.
        applySizeStep(id);
        if (id == ControlLayout.BUTTON_A || id == ControlLayout.BUTTON_B) {
            snapAbButton();
        }
    }

    /** One size for all buttons: every button's own size and place go back to the defaults. */
    public void setButtonSize(Context context, int size) {
        buttonSize = size;
        // Clears every own step and redoes all rects from the defaults, which also drops moved
        // places in memory; saved places change only on persist.
        java.util.Arrays.fill(sizeSteps, NO_STEP);
        layoutDefaults();
    }

    public int getButtonSize() {
        return buttonSize;
    }

    public void snapAbButton() {
        ControlLayout.centerBetween(buttonRects[ControlLayout.BUTTON_A], buttonRects[ControlLayout.BUTTON_B],
                buttonRects[ControlLayout.BUTTON_AB]);
    }

    public void snapYbButton() {
        ControlLayout.centerBetween(buttonRects[ControlLayout.BUTTON_Y], buttonRects[ControlLayout.BUTTON_B],
                buttonRects[ControlLayout.BUTTON_YB]);
    }

    public boolean hasShoulderButtons() {
        return ControlLayout.hasFlag(flags, ControlLayout.FLAG_SHOULDER_BUTTONS);
    }

    public boolean hasXyButtons() {
        return ControlLayout.hasFlag(flags, ControlLayout.FLAG_XY_BUTTONS);
    }

    /** The NES pad's A+B button is always offered. */
    public boolean hasAbButton() {
        return true;
    }

    public boolean hasYbButton() {
        return hasXyButtons();
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }

    public int getGridSize() {
        // A 16 dp grid, at least 1 pixel: density 2.0 gives 32 pixels.
        return Math.max(1, (int) (16 * density));
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isVirtualPadEnabled() {
        return virtualPadEnabled;
    }

    public void setVirtualPadEnabled(boolean enabled) {
        virtualPadEnabled = enabled;
    }

    public boolean isQuickSaveEnabled() {
        return quickSaveEnabled;
    }

    public void setQuickSaveEnabled(boolean enabled) {
        quickSaveEnabled = enabled;
    }

    public boolean isQuickLoadEnabled() {
        return quickLoadEnabled;
    }

    public void setQuickLoadEnabled(boolean enabled) {
        quickLoadEnabled = enabled;
    }

    public boolean isFastForwardEnabled() {
        return fastForwardEnabled;
    }

    public void setFastForwardEnabled(boolean enabled) {
        fastForwardEnabled = enabled;
    }
}

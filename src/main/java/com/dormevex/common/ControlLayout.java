/*
 * Computes pixel rectangles for the on-screen controls and the emulator picture, filling a
 * caller-supplied Rect array indexed by the BUTTON_* ids. layoutControls is the entry point: it
 * picks the plain or the X/Y-button size table, lays out menu, d-pad, face, start/select and
 * shoulder buttons for portrait or landscape, sizes and places the game frame using the y limit
 * that step returns, adds the quick buttons, centers the AB rect between A and B and finally snaps
 * rects to a grid scaled by qualityScale. computeButtonRect and computeScreenRect give the same
 * sizes on their own, and clampToBounds, fitRectsVertically and fitRectsHorizontally shift rects
 * that are already built so they fit a smaller area. All methods are static and keep no state; the
 * only shared data is the Rect array the caller passes in, which they change in place.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.NesEngine;

/**
 * Geometry used to lay out the on-screen controls and the game-screen frame
 * from the preferences (screen scale, aspect, button size, flags).
 */
public class ControlLayout {
    /**
     * Indices into the Rect array filled by layoutControls and into controlNames; layoutControls
     * writes all sixteen slots 0 to 15, so the array must hold at least sixteen entries.
     */
    static final int BUTTON_DPAD = 0;
    static final int BUTTON_A = 1;
    static final int BUTTON_B = 2;
    static final int BUTTON_START = 3;
    static final int BUTTON_SELECT = 4;
    static final int BUTTON_L = 5;
    static final int BUTTON_R = 6;
    static final int BUTTON_AB = 7;
    static final int BUTTON_MENU = 8;
    /**
     * The game picture's frame shares the array with the buttons; snapToGridByType leaves it
     * unsnapped, and the fitRects methods move it without counting it in their bounds.
     */
    static final int BUTTON_GAMESCREEN = 9;
    static final int BUTTON_QUICK_SAVE = 10;
    static final int BUTTON_QUICK_LOAD = 11;
    static final int BUTTON_FAST_FORWARD = 12;
    static final int BUTTON_X = 13;
    static final int BUTTON_Y = 14;
    static final int BUTTON_YB = 15;

    /**
     * Names in the same order as the BUTTON_* ids, so controlNames[BUTTON_MENU] is "menu" and
     * index 15 is "button_yb".
     */
    public static final String[] controlNames = {
        "dpad",
        "button_a",
        "button_b",
        "start",
        "select",
        "button_l",
        "button_r",
        "button_ab",
        "menu",
        "game_frame",
        "quick_save",
        "quick_load",
        "fast_forward",
        "button_x",
        "button_y",
        "button_yb"
    };

    /**
     * Bits for the flags argument of computeScreenRect; either bit makes it ask NesEngine for the
     * bitmap size with argument 1 instead of 0.
     */
    private static final int FLAG_CHANGE_ASPECT = 1;
    private static final int FLAG_SHRINK = 2;

    /**
     * Quick-button side before scaling by qualityScale, used for SIZE_MEDIUM and for any
     * buttonSize outside the SIZE_* values; at qualityScale 2 it gives 80 pixels.
     */
    private static final int DEFAULT_BUTTON_SIZE_FACTOR = 40;

    private static final int BUTTON_FACTOR_XSMALL = 24;
    private static final int BUTTON_FACTOR_SMALL = 32;
    private static final int BUTTON_FACTOR_LARGE = 48;
    private static final int BUTTON_FACTOR_XLARGE = 64;
    /**
     * Shoulder width used when FLAG_SHOULDER_BUTTONS is clear; a zero width makes the portrait and
     * landscape methods give L and R empty rects.
     */
    private static final int ZERO_BUTTON_SIZE = 0;

    /**
     * Values of the buttonSize preference; the layout switches give any other value the medium
     * sizes, and computeButtonSize and computeAltButtonSize also accept -100.
     */
    private static final int SIZE_XSMALL = -2;
    private static final int SIZE_SMALL = -1;
    private static final int SIZE_MEDIUM = 0;
    private static final int SIZE_LARGE = 1;
    private static final int SIZE_XLARGE = 2;

    /**
     * Grid step before scaling; layoutControls snaps to (int)(8 * qualityScale) pixels, for
     * example 16 at qualityScale 2.
     */
    private static final int GRID_FACTOR = 8;

    /**
     * Scaled by qualityScale it is both the screen-edge margin and, passed as abGapFactor, the
     * vertical gap between A and B.
     */
    private static final int MARGIN_FACTOR = 16;
    /**
     * Serves both as the gap between quick buttons and as the side of the square menu button,
     * after scaling.
     */
    private static final int QUICK_BUTTON_SPACING = 48;

    /**
     * Bits of the flags value passed to layoutControls; FLAG_XY_BUTTONS selects the alternate
     * tables with X and Y, FLAG_SHOULDER_BUTTONS keeps L and R.
     */
    static final int FLAG_SHOULDER_BUTTONS = 4;
    static final int FLAG_XY_BUTTONS = 8;
    /**
     * Gap between select and start; in portrait it is also added to the band reserved under the
     * other controls.
     */
    private static final int PORTRAIT_SPACING = 24;

    /**
     * Order matters: the control layout runs first because its return value is the limit the game
     * frame centers above in portrait, and centerBetween needs A and B to exist. screenScale is a
     * multiplier or one of the values -1 auto, -2 fill or -3 integer scale, handled in
     * computeScreenRect.
     */
    protected static void layoutControls(Rect[] buttonRect,
            int parentWidth, int parentHeight,
            float qualityScale, float screenScale,
            int aspectRatio, int buttonSize, int flags) {
        // The returned value is the portrait limit for the game frame; in landscape it is
        // parentHeight.
        int menuY = (flags & FLAG_XY_BUTTONS) == 0
                ? layoutMenuAndControls(buttonRect, parentWidth, parentHeight,
                        qualityScale, buttonSize, flags)
                : layoutMenuAndControlsAlt(buttonRect, parentWidth, parentHeight,
                        qualityScale, buttonSize, flags);

        layoutGameFrame(buttonRect, parentWidth, parentHeight, screenScale,
                aspectRatio, menuY, flags);
        layoutQuickButtons(buttonRect, parentWidth, parentHeight, qualityScale,
                buttonSize);

        // This replaces the thin AB strip set by the portrait or landscape method with a rect of
        // A's and B's average size centered between their centers; for A at y 1478–1622 and B at
        // 1654–1798 it gives 1566–1710, overlapping part of each.
        centerBetween(buttonRect[BUTTON_A], buttonRect[BUTTON_B],
                buttonRect[BUTTON_AB]);

        // Snap all buttons to grid, except frame and menu button.
        int gridSize = (int) (GRID_FACTOR * qualityScale);
        // Null slots are skipped; snapToGridByType chooses per id whether size and position,
        // position only, or nothing is snapped.
        for (int i = 0; i < buttonRect.length; ++i) {
            if (buttonRect[i] == null) {
                continue;
            }
            snapToGridByType(buttonRect[i], gridSize, i);
        }
    }

    /**
     * Places quick save, quick load and fast forward as equal squares in a row along the top edge
     * starting at x 0. At qualityScale 2 with SIZE_SMALL the side is 64 and the gap 96, so the
     * squares start at x 0, 160 and 320.
     */
    private static void layoutQuickButtons(Rect[] buttonRect,
            int parentWidth, int parentHeight, float qualityScale,
            int buttonSize) {
        // Starting at the medium size lets a buttonSize outside the SIZE_* values fall through the
        // default branch unchanged.
        int qbs = (int) (DEFAULT_BUTTON_SIZE_FACTOR * qualityScale);
        switch (buttonSize) {
            case SIZE_XSMALL:
                qbs = (int) (BUTTON_FACTOR_XSMALL * qualityScale);
                break;
            case SIZE_SMALL:
                qbs = (int) (BUTTON_FACTOR_SMALL * qualityScale);
                break;
            case SIZE_MEDIUM:
                qbs = (int) (DEFAULT_BUTTON_SIZE_FACTOR * qualityScale);
                break;
            case SIZE_LARGE:
                qbs = (int) (BUTTON_FACTOR_LARGE * qualityScale);
                break;
            case SIZE_XLARGE:
                qbs = (int) (BUTTON_FACTOR_XLARGE * qualityScale);
                break;
            default:
                break;
        }
        int qbsp = (int) (QUICK_BUTTON_SPACING * qualityScale);

        int y = 0;
        int x = 0;
        buttonRect[BUTTON_QUICK_SAVE] = new Rect(x, y, x + qbs, y + qbs);

        x += qbs + qbsp;
        buttonRect[BUTTON_QUICK_LOAD] = new Rect(x, y, x + qbs, y + qbs);

        x += qbs + qbsp;
        buttonRect[BUTTON_FAST_FORWARD] = new Rect(x, y, x + qbs, y + qbs);
    }

    /**
     * Positions the frame sized by computeScreenRect. In portrait under auto or numeric scale it
     * centers vertically between 0 and menuY rather than in the full height, leaving the area
     * below menuY to the controls; in landscape it centers in the full parent, and fill mode (-2)
     * pins it at the origin.
     */
    private static void layoutGameFrame(Rect[] buttonRect,
            int parentWidth, int parentHeight, float screenScale,
            int aspectRatio, int menuY, int flags) {
        Rect frameRect = computeScreenRect(parentWidth, parentHeight, screenScale,
                aspectRatio, flags);
        // Center frame horizontally; in portrait, center it vertically in the space above the controls.
        int offsetX;
        int offsetY;
        // Auto scale
        if (screenScale == -1) {
            // This is the same test layoutMenuAndControls uses, so in this branch menuY always
            // comes from the portrait method.
            if (parentWidth < parentHeight) {
                offsetX = (parentWidth - (frameRect.width())) / 2;
                offsetY = (menuY - frameRect.height()) / 2;
            } else {
                offsetX = (parentWidth - frameRect.width()) / 2;
                offsetY = (parentHeight - frameRect.height()) / 2;
            }
        // Full screen
        } else if (screenScale == -2) {
            offsetX = 0;
            offsetY = 0;
        } else {
            // Integer scale (-3) and plain multipliers land here, so they are centered the same
            // way as auto scale.
            offsetX = (parentWidth - frameRect.width()) / 2;
            if (parentWidth < parentHeight) {
                offsetY = (menuY - frameRect.height()) / 2;
            } else {
                offsetY = (parentHeight - frameRect.height()) / 2;
            }
        }
        // Only the vertical offset is clamped, so a frame taller than the space above menuY starts
        // at the top edge; offsetX can go negative when the frame is wider than the parent, e.g.
        // 1152 wide in 1080 gives -36.
        offsetY = (offsetY < 0) ? 0 : offsetY;
        buttonRect[BUTTON_GAMESCREEN] = new Rect(offsetX, offsetY,
                offsetX + frameRect.width(), offsetY + frameRect.height());
    }

    /**
     * Standard layout without X and Y: places the menu square, picks unscaled sizes for the d-pad,
     * A/B, start/select and shoulders from buttonSize, and passes them to the portrait or
     * landscape method with an X/Y size of 0 so those slots become empty rects.
     */
    private static int layoutMenuAndControls(Rect[] buttonRect,
            int parentWidth, int parentHeight, float qualityScale,
            int buttonSize, int flags) {
        // A square parent counts as landscape.
        boolean vertical = parentWidth < parentHeight;
        // Menu button at upper right.
        int screenButtonSize = (int) (QUICK_BUTTON_SPACING * qualityScale);
        buttonRect[BUTTON_MENU] = new Rect(
                parentWidth - screenButtonSize, 0,
                parentWidth, screenButtonSize);

        // Unscaled defaults; SIZE_XLARGE changes only the d-pad and start/select, keeping 112 for
        // the shoulders and 96 for A and B. The table agrees case by case with computeButtonSize.
        int startSelect = 56;
        int shoulderw = 112;
        int abSize = 96;
        int dpadSize;
        switch (buttonSize) {
            case SIZE_XSMALL:
                dpadSize = 112;
                startSelect = 48;
                shoulderw = 56;
                abSize = 48;
                break;
            case SIZE_SMALL:
                dpadSize = 144;
                shoulderw = 80;
                abSize = 64;
                break;
            case SIZE_LARGE:
                dpadSize = 176;
                startSelect = 72;
                shoulderw = 96;
                abSize = 80;
                break;
            case SIZE_XLARGE:
                dpadSize = 208;
                startSelect = 80;
                break;
            default:
                dpadSize = 160;
                startSelect = 64;
                shoulderw = 88;
                abSize = 72;
                break;
        }

        shoulderw = ((flags & FLAG_SHOULDER_BUTTONS) == 0) ? ZERO_BUTTON_SIZE : shoulderw;
        int leftYCoord;
        if (vertical) {
            leftYCoord = layoutButtonsPortrait(buttonRect, parentWidth, parentHeight,
                    qualityScale, dpadSize, MARGIN_FACTOR, abSize,
                    startSelect, shoulderw, 0);
        } else {
            leftYCoord = layoutButtonsLandscape(buttonRect, parentWidth, parentHeight,
                    qualityScale, dpadSize, MARGIN_FACTOR, abSize,
                    startSelect, shoulderw, 0);
        }
        return leftYCoord;
    }

    /**
     * Returns only a size: left and top stay 0, so width() and height() give the button's
     * dimensions. Ids without a case, such as BUTTON_AB, BUTTON_GAMESCREEN or BUTTON_YB, get an
     * all-zero rect.
     */
    private static Rect computeButtonSize(int id, int buttonSize, float qualityScale) {
        Rect buttonSizeRect = new Rect();
        int startSelectFactor = 56;
        int dpadFactor = 112;
        int abFactor = 96;
        int quickFactor = 48;
        int shoulderFactor = 80;
        switch (buttonSize) {
            // -100 zeroes every factor; only the menu button, sized from QUICK_BUTTON_SPACING,
            // keeps a nonzero size.
            case -100:
                startSelectFactor = 0;
                dpadFactor = 0;
                abFactor = 0;
                quickFactor = 0;
                shoulderFactor = 0;
                break;
            case SIZE_XSMALL:
                startSelectFactor = 48;
                abFactor = 48;
                quickFactor = 24;
                shoulderFactor = 56;
                break;
            case SIZE_SMALL:
                dpadFactor = 144;
                quickFactor = 32;
                abFactor = 64;
                break;
            case SIZE_LARGE:
                dpadFactor = 176;
                startSelectFactor = 72;
                abFactor = 80;
                shoulderFactor = 96;
                break;
            case SIZE_XLARGE:
                startSelectFactor = 80;
                dpadFactor = 208;
                quickFactor = 64;
                shoulderFactor = 112;
                break;
            default:
                dpadFactor = 160;
                quickFactor = 40;
                startSelectFactor = 64;
                abFactor = 72;
                shoulderFactor = 88;
                break;
        }

        switch (id) {
            default:
                break;
            case BUTTON_DPAD:
                buttonSizeRect.right = (int) (dpadFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_A:
            case BUTTON_B:
                buttonSizeRect.right = (int) (abFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            // Start/select and shoulders are three times wider than tall; factor 64 at
            // qualityScale 2 gives 128 by 42 after integer division.
            case BUTTON_START:
            case BUTTON_SELECT:
                buttonSizeRect.right = (int) (startSelectFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right / 3;
                break;
            case BUTTON_L:
            case BUTTON_R:
                buttonSizeRect.right = (int) (shoulderFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right / 3;
                break;
            case BUTTON_MENU:
                buttonSizeRect.right = (int) (qualityScale * QUICK_BUTTON_SPACING);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_QUICK_SAVE:
            case BUTTON_QUICK_LOAD:
            case BUTTON_FAST_FORWARD:
                buttonSizeRect.right = (int) (quickFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            // Without the X/Y flag these slots are always zero-size, matching the empty rects the
            // standard layout gives them.
            case BUTTON_X:
            case BUTTON_Y:
                buttonSizeRect.right = 0;
                buttonSizeRect.bottom = 0;
                break;
        }
        return buttonSizeRect;
    }

    /**
     * Same flow as layoutMenuAndControls but with the X/Y tables; the nonzero xySize makes the
     * portrait and landscape methods place X, Y and YB. Its sizes agree case by case with
     * computeAltButtonSize.
     */
    private static int layoutMenuAndControlsAlt(Rect[] buttonRect,
            int parentWidth, int parentHeight, float qualityScale,
            int buttonSize, int flags) {
        boolean vertical = parentWidth < parentHeight;
        // Menu button at upper right.
        int screenButtonSize = (int) (QUICK_BUTTON_SPACING * qualityScale);
        buttonRect[BUTTON_MENU] = new Rect(parentWidth - screenButtonSize, 0, parentWidth,
                screenButtonSize);

        // SIZE_XSMALL keeps the 112 d-pad and 48 start/select defaults, and SIZE_LARGE keeps the
        // 72 A/B and 64 X/Y defaults.
        int dpadSize = 112;
        int startSelect = 48;
        int abSize = 72;
        int shoulderw = 80;
        int xySize = 64;
        switch (buttonSize) {
            case SIZE_XSMALL:
                abSize = 48;
                shoulderw = 56;
                xySize = 40;
                break;
            case SIZE_SMALL:
                dpadSize = 128;
                startSelect = 56;
                abSize = 56;
                xySize = 48;
                break;
            case SIZE_LARGE:
                dpadSize = 160;
                startSelect = 72;
                shoulderw = 96;
                break;
            case SIZE_XLARGE:
                dpadSize = 192;
                startSelect = 80;
                abSize = 80;
                shoulderw = 112;
                xySize = 72;
                break;
            default:
                dpadSize = 144;
                startSelect = 64;
                abSize = 64;
                shoulderw = 88;
                xySize = 56;
                break;
        }

        shoulderw = ((flags & FLAG_SHOULDER_BUTTONS) == 0) ? ZERO_BUTTON_SIZE : shoulderw;
        int leftYcoord;
        if (vertical) {
            leftYcoord = layoutButtonsPortrait(buttonRect, parentWidth, parentHeight,
                    qualityScale, dpadSize, MARGIN_FACTOR, abSize, startSelect, shoulderw,
                    xySize);
        } else {
            leftYcoord = layoutButtonsLandscape(buttonRect, parentWidth, parentHeight,
                    qualityScale, dpadSize, MARGIN_FACTOR, abSize, startSelect, shoulderw,
                    xySize);
        }
        return leftYcoord;
    }

    /**
     * Alternate-layout counterpart of computeButtonSize with the same zero-origin rect, adding
     * real sizes for X and Y. shoulderFactor has no initial value, so each branch of the first
     * switch assigns it.
     */
    private static Rect computeAltButtonSize(int id, int buttonSize, float qualityScale) {
        Rect buttonSizeRect = new Rect();
        int dpadFactor = 112;
        int quickFactor = 40;
        int abFactor = 72;
        int startSelectFactor = 80;
        int xyFactor = 48;
        int shoulderFactor;
        switch (buttonSize) {
            case -100:
                shoulderFactor = 0;
                dpadFactor = 0;
                quickFactor = 0;
                abFactor = 0;
                startSelectFactor = 0;
                xyFactor = 0;
                break;
            case SIZE_XSMALL:
                shoulderFactor = 56;
                quickFactor = 24;
                abFactor = 48;
                startSelectFactor = 48;
                xyFactor = 40;
                break;
            case SIZE_SMALL:
                dpadFactor = 128;
                quickFactor = 32;
                shoulderFactor = 80;
                abFactor = 56;
                startSelectFactor = 56;
                break;
            case SIZE_LARGE:
                dpadFactor = 160;
                shoulderFactor = 96;
                quickFactor = 48;
                startSelectFactor = 72;
                xyFactor = 64;
                break;
            case SIZE_XLARGE:
                shoulderFactor = 112;
                dpadFactor = 192;
                quickFactor = 64;
                abFactor = 80;
                xyFactor = 72;
                break;
            default:
                dpadFactor = 144;
                shoulderFactor = 88;
                abFactor = 64;
                startSelectFactor = 64;
                xyFactor = 56;
                break;
        }

        switch (id) {
            default:
                break;
            case BUTTON_DPAD:
                buttonSizeRect.right = (int) (dpadFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_A:
            case BUTTON_B:
                buttonSizeRect.right = (int) (abFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_START:
            case BUTTON_SELECT:
                buttonSizeRect.right = (int) (startSelectFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right / 3;
                break;
            case BUTTON_L:
            case BUTTON_R:
                buttonSizeRect.right = (int) (shoulderFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right / 3;
                break;
            case BUTTON_MENU:
                buttonSizeRect.right = (int) (qualityScale * QUICK_BUTTON_SPACING);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_QUICK_SAVE:
            case BUTTON_QUICK_LOAD:
            case BUTTON_FAST_FORWARD:
                buttonSizeRect.right = (int) (quickFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
            case BUTTON_X:
            case BUTTON_Y:
                buttonSizeRect.right = (int) (xyFactor * qualityScale);
                buttonSizeRect.bottom = buttonSizeRect.right;
                break;
        }
        return buttonSizeRect;
    }

    /**
     * Builds the portrait layout upward from the bottom: start and select sit a margin above the
     * bottom edge, and the d-pad, A, B and shoulders are raised by startSelectLine to clear that
     * row. Factors arrive unscaled and are multiplied by qualityScale here. Returns the top limit
     * for the game frame.
     */
    private static int layoutButtonsPortrait(Rect[] buttonRect,
            int parentWidth, int parentHeight, float qualityScale,
            int dpadFactor, int abGapFactor, int abFactor, int startSelectFactor, int shoulderw,
            int xyFactor) {
        int dpadSize = (int) (dpadFactor * qualityScale);
        int abGap = (int) (abGapFactor * qualityScale);
        int abSize = (int) (abFactor * qualityScale);
        int margin = (int) (MARGIN_FACTOR * qualityScale);
        int startSelectBottomSpacing = (int) (PORTRAIT_SPACING * qualityScale);
        int startSelectWidth = (int) (startSelectFactor * qualityScale);
        int startSelectHeight = startSelectWidth / 3;
        // Height reserved below the other controls for the start/select row.
        int startSelectLine = startSelectHeight + margin + startSelectBottomSpacing;
        // Worked example at qualityScale 2, standard medium sizes, 1080×1920 parent:
        // startSelectLine is 42 + 32 + 48 = 122 and dpadTop is 1920 - 320 - 122 = 1478.
        int dpadTop = parentHeight - dpadSize - startSelectLine;
        int xySize = (int) (xyFactor * qualityScale);

        // D-Pad
        buttonRect[BUTTON_DPAD] = new Rect(margin, dpadTop, margin + dpadSize,
                dpadTop + dpadSize);

        // Start & select
        int middleX = parentWidth / 2;
        // Select ends and start begins half the spacing either side of the center; with width 128
        // and spacing 48 on a 1080 parent, select spans 388–516 and start 564–692.
        int halfSpacing = startSelectBottomSpacing / 2;
        int startX = middleX - halfSpacing - startSelectWidth;
        // 1920 - 32 - 42 = 1846 in the example.
        int startY = parentHeight - margin - startSelectHeight;
        buttonRect[BUTTON_SELECT] = new Rect(startX, startY, startX + startSelectWidth,
                startY + startSelectHeight);
        startX = middleX + halfSpacing;
        buttonRect[BUTTON_START] = new Rect(startX, startY, startX + startSelectWidth,
                startY + startSelectHeight);

        // A and bottom Y to top
        int aXcoord = parentWidth - abSize - margin;
        // A sits above B with abGap between them; in the example A spans 1478–1622, the gap
        // 1622–1654 and B 1654–1798.
        int middleYcoord = parentHeight - abSize;
        int abTop = middleYcoord - abGap;
        int yCoord = abTop - abSize - startSelectLine;
        buttonRect[BUTTON_A] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abSize);
        // X goes one margin left of A and is bottom-aligned with it, so a smaller X lines up with
        // A's lower edge.
        if (xyFactor != 0) {
            int xX = aXcoord - xySize - margin;
            int xY = yCoord + (abSize - xySize);
            buttonRect[BUTTON_X] = new Rect(xX, xY, xX + xySize, xY + xySize);
        } else {
            buttonRect[BUTTON_X] = new Rect();
        }
        yCoord = abTop - startSelectLine;
        // This strip filling the gap between A and B is later replaced by centerBetween in
        // layoutControls.
        buttonRect[BUTTON_AB] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abGap);
        yCoord = middleYcoord - startSelectLine;
        buttonRect[BUTTON_B] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abSize);
        // Y goes one margin left of B and is top-aligned with it.
        if (xyFactor != 0) {
            int yX = aXcoord - xySize - margin;
            buttonRect[BUTTON_Y] = new Rect(yX, yCoord, yX + xySize, yCoord + xySize);
        } else {
            buttonRect[BUTTON_Y] = new Rect();
        }
        // YB is recreated on every call and stays empty unless X/Y are enabled, since
        // centerBetween empties it when either input is empty.
        buttonRect[BUTTON_YB] = new Rect();
        if (xyFactor != 0) {
            centerBetween(buttonRect[BUTTON_Y], buttonRect[BUTTON_B], buttonRect[BUTTON_YB]);
        }

        // shoulderw is still an unscaled factor here; L and R are pinned to the side margins with
        // their bottoms two gaps above the d-pad top.
        if (shoulderw != 0) {
            int shoulderwidth = (int) (shoulderw * qualityScale);
            int shoulderheight = shoulderwidth / 3;
            int shoulderTop = parentHeight - shoulderheight - abGap * 2 - dpadSize
                    - startSelectLine;
            buttonRect[BUTTON_L] =
                new Rect(margin, shoulderTop, margin + shoulderwidth,
                        shoulderTop + shoulderheight);
            int rightX = parentWidth - shoulderwidth - margin;
            buttonRect[BUTTON_R] =
                new Rect(rightX, shoulderTop, shoulderwidth + rightX,
                         shoulderTop + shoulderheight);
            // Equals dpadTop - startSelectHeight - 2 * abGap; in the example with 88-wide
            // shoulders that is 1478 - 42 - 64 = 1372, while the shoulders span 1356–1414.
            return parentHeight - startSelectHeight - abGap - dpadSize - startSelectLine - abGap;
        }
        buttonRect[BUTTON_L] = new Rect();
        buttonRect[BUTTON_R] = new Rect();
        // Without shoulders the limit is one gap above the d-pad, 1446 in the example.
        return dpadTop - abGap;
    }

    /**
     * Landscape variant: the d-pad and the A/B column rest one margin above the bottom edge
     * instead of above a start/select band, and start/select sit half a margin above the bottom
     * between them. Returns parentHeight, which layoutGameFrame does not use in landscape because
     * it centers in the full height there.
     */
    private static int layoutButtonsLandscape(Rect[] buttonRect,
            int parentWidth, int parentHeight, float qualityScale,
            int dpadFactor, int abGapFactor, int abFactor, int startSelectFactor,
            int shoulderw, int xyFactor) {
        int dpadSize = (int) (dpadFactor * qualityScale);
        int abGap = (int) (abGapFactor * qualityScale);
        int abSize = (int) (abFactor * qualityScale);
        int margin = (int) (MARGIN_FACTOR * qualityScale);
        int marginHalf = margin / 2;
        int startSelectWidth = (int) (startSelectFactor * qualityScale);
        int startSelectHeight = startSelectWidth / 3;
        int dpadTop = parentHeight - dpadSize - margin;
        int xySize = (int) (xyFactor * qualityScale);

        //DPAD
        buttonRect[BUTTON_DPAD] = new Rect(margin, dpadTop, margin + dpadSize,
                dpadTop + dpadSize);

        //Start & select
        int middleX = parentWidth / 2;
        // The spacing is scaled before halving, so at qualityScale 2 each half is 24.
        int halfSpacing = (int) (PORTRAIT_SPACING * qualityScale) / 2;
        int startX = middleX - halfSpacing - startSelectWidth;

        int startY = parentHeight - marginHalf - startSelectHeight;

        buttonRect[BUTTON_SELECT] = new Rect(startX, startY, startX + startSelectWidth,
                startY + startSelectHeight);
        startX = middleX + halfSpacing;
        buttonRect[BUTTON_START] = new Rect(startX, startY, startX + startSelectWidth,
                startY + startSelectHeight);

        //A and B
        int aXcoord = parentWidth - abSize - margin;
        int middleYcoord = parentHeight - abSize;
        int abTop = middleYcoord - abGap;
        // A's top is middleYcoord - abGap - abSize - margin, leaving abGap between A's bottom and
        // B's top.
        int yCoord = abTop - abSize - margin;
        buttonRect[BUTTON_A] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abSize);
        if (xyFactor != 0) {
            int xX = aXcoord - xySize - margin;
            int xY = yCoord + (abSize - xySize);
            buttonRect[BUTTON_X] = new Rect(xX, xY, xX + xySize, xY + xySize);
        } else {
            buttonRect[BUTTON_X] = new Rect();
        }

        yCoord = abTop - margin;
        buttonRect[BUTTON_AB] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abGap);
        yCoord = middleYcoord - margin;
        buttonRect[BUTTON_B] = new Rect(aXcoord, yCoord, aXcoord + abSize,
                yCoord + abSize);
        if (xyFactor != 0) {
            int yX = aXcoord - xySize - margin;
            buttonRect[BUTTON_Y] = new Rect(yX, yCoord, yX + xySize, yCoord + xySize);
        } else {
            buttonRect[BUTTON_Y] = new Rect();
        }
        buttonRect[BUTTON_YB] = new Rect();
        if (xyFactor != 0) {
            centerBetween(buttonRect[BUTTON_Y], buttonRect[BUTTON_B], buttonRect[BUTTON_YB]);
        }

        if (shoulderw != 0) {
            int shoulderwidth = (int) (shoulderw * qualityScale);
            int shoulderheight = shoulderwidth / 3;
            // As in portrait, the shoulder bottoms end two gaps above the d-pad top.
            int shoulderTop = parentHeight - shoulderheight - abGap * 2 - dpadSize - margin;
            buttonRect[BUTTON_L] =
                new Rect(margin, shoulderTop, margin + shoulderwidth,
                        shoulderTop + shoulderheight);
            int rightX = parentWidth - shoulderwidth - margin;
            buttonRect[BUTTON_R] =
                new Rect(rightX, shoulderTop, shoulderwidth + rightX,
                         shoulderTop + shoulderheight);
        } else {
            buttonRect[BUTTON_L] = new Rect();
            buttonRect[BUTTON_R] = new Rect();
        }

        return parentHeight;
    }

    /** Computes the size of a button/element. */
    public static Rect computeButtonRect(int id, int buttonSize, float qualityScale, int flags) {
        // Common vars.
        boolean altLayout = (flags & FLAG_XY_BUTTONS) != 0;
        // Alt layout
        if (altLayout) {
            // Only FLAG_XY_BUTTONS affects the result; FLAG_SHOULDER_BUTTONS is not consulted, so
            // L and R get their table size even when the layout would leave them empty.
            return computeAltButtonSize(id, buttonSize, qualityScale);
        } else {
            return computeButtonSize(id, buttonSize, qualityScale);
        }
    }


    /** Computes the rect of the screen with the given graphics options.*/
    public static Rect computeScreenRect(int parentWidth, int parentHeight, float screenScale,
            int aspectRatio, int flags) {

        // The bitmap size comes from NesEngine with argument 1 when either the change-aspect or
        // the shrink flag is set, else 0.
        boolean changeAR = hasFlag(flags, FLAG_CHANGE_ASPECT);
        int shrink = hasFlag(flags, FLAG_SHRINK) ? 1 : 0;
        int screenWidth = NesEngine.getBitmapWidth(changeAR ? 1 : shrink);
        int screenHeight = NesEngine.getBitmapHeight(changeAR ? 1 : shrink);

        // aspectRatio 1 or 2 sets the width to 4:3 or 16:9 of the bitmap height, rounding down; a
        // height of 240 gives 320 or 426. Other values keep the bitmap's own width.
        switch (aspectRatio) {
            case 1:
                screenWidth = screenHeight * 4 / 3;
                break;
            case 2:
                screenWidth = screenHeight * 16 / 9;
                break;
            default:
                break;
        }

        //Auto scale
        if (screenScale == -1) {
            // swm is the height when the width fills the parent, shm the width when the height
            // fills it. Portrait fits the width unless that overflows the height; landscape fits
            // the height unless that overflows the width. A 256×240 picture in 1920×1080 gives shm
            // 1152 ≤ 1920, so 1152×1080.
            int swm = parentWidth * screenHeight / screenWidth;
            int shm = screenWidth * parentHeight / screenHeight;
            if (parentWidth < parentHeight) {
                if (swm <= parentHeight) {
                    screenWidth = parentWidth;
                    screenHeight = swm;
                } else {
                    screenWidth = shm;
                    screenHeight = parentHeight;
                }
            } else {
                if (shm > parentWidth) {
                    screenWidth = parentWidth;
                    screenHeight = swm;
                } else {
                    screenWidth = shm;
                    screenHeight = parentHeight;
                }
            }
        } else if (screenScale == -2) {
            // Fill the whole parent.
            screenWidth = parentWidth;
            screenHeight = parentHeight;
        } else if (screenScale == -3) {
            // Largest integer scale that fits the parent.
            int bestW = 1;
            int bestH = 1;
            // bestW is the largest multiple below 100 whose width fits, but at least 1 even if one
            // copy is already too wide; the second loop finds bestH the same way for height.
            for (int x = 1; x < 100; x++) {
                if (x * screenWidth > parentWidth) {
                    break;
                } else {
                    bestW = x;
                }
            }
            int tmpScreenWidth = bestW * screenWidth;
            int tmpScreenHeight = bestW * screenHeight;
            for (int x = 1; x < 100; x++) {
                if (x * screenHeight > parentHeight) {
                    break;
                } else {
                    bestH = x;
                }
            }
            int widthAtBestH = bestH * screenWidth;
            int heightAtBestH = bestH * screenHeight;

            // Portrait takes the width-limited scale if its height fits; landscape takes the
            // height-limited scale if its width fits. For 256×240 in 1920×1080, bestW is 7 and
            // bestH 4, and 1024 ≤ 1920, so the result is 1024×960.
            if (parentWidth < parentHeight) {
                if (tmpScreenHeight <= parentHeight) {
                    screenWidth = tmpScreenWidth;
                    screenHeight = tmpScreenHeight;
                } else {
                    screenWidth = widthAtBestH;
                    screenHeight = heightAtBestH;
                }
            } else {
                if (widthAtBestH > parentWidth) {
                    screenWidth = tmpScreenWidth;
                    screenHeight = tmpScreenHeight;
                } else {
                    screenWidth = widthAtBestH;
                    screenHeight = heightAtBestH;
                }
            }
        } else {
            // Any other value is a plain multiplier truncated to int; 1.5 turns 256×240 into
            // 384×360.
            screenWidth = (int)(screenWidth * screenScale);
            screenHeight = (int)(screenHeight * screenScale);
        }

        // The rect starts at the origin; layoutGameFrame adds the offsets.
        return new Rect(0, 0, screenWidth, screenHeight);
    }

    /** Sets out to a rect centered between r1 and r2, or empties it if either is empty. */
    public static void centerBetween(Rect r1, Rect r2, Rect out) {
        // Rect.isEmpty is true for zero or negative width or height; the layout methods depend on
        // this to keep YB empty when X/Y are off.
        if (r1.isEmpty() || r2.isEmpty()) {
            out.setEmpty();
            return;
        }

        // Centers and their average use integer division, so odd sums round toward zero; the size
        // is the average of both sizes spread evenly about the center, so an odd newWidth or
        // newHeight loses one pixel.
        int xAvg = ((r1.left + r1.right) / 2 + (r2.left + r2.right) / 2) / 2;
        int yAvg = ((r1.top + r1.bottom) / 2 + (r2.top + r2.bottom) / 2) / 2;
        int newWidth = (r1.width() + r2.width()) / 2;
        int newHeight = (r1.height() + r2.height()) / 2;
        out.left = xAvg - newWidth / 2;
        out.top = yAvg - newHeight / 2;
        out.right = xAvg + newWidth / 2;
        out.bottom = yAvg + newHeight / 2;

        // Fix if the new rect is mirroring on x
        if (out.left > out.right) {
            int tmpLeft = out.left;
            out.left = out.right;
            out.right = tmpLeft;
        }
        // Fix if the new rect is mirroring on y
        if (out.top > out.bottom) {
            int tmpTop = out.top;
            out.top = out.bottom;
            out.bottom = tmpTop;
        }
    }

    /**
     * Cuts width and height down to a multiple of gridSize, keeping left and top; a 128×42 rect on
     * a 16 grid becomes 128×32. Empty rects are left alone.
     */
    public static void snapSizeToGrid(Rect out, int gridSize) {
        if (out.isEmpty()) {
            return;
        }
        int width = out.width();
        int height = out.height();
        width = width - (width % gridSize);
        height = height - (height % gridSize);
        out.right = out.left + width;
        out.bottom = out.top + height;
    }

    /**
     * Moves left and top to the nearest multiple of gridSize, going up on a tie, and keeps the
     * size. With grid 16, left 1566 (remainder 14) moves up to 1568, while 1478 (remainder 6)
     * moves down to 1472. Java's % keeps the sign, so a left of -5 gives mod -5 and snaps to 0.
     */
    public static void snapPositionToGrid(Rect out, int gridSize) {
        if (out.isEmpty()) {
            return;
        }
        int width = out.width();
        int height = out.height();
        int mod = out.left % gridSize;
        int i = gridSize - mod;
        if (mod < i) {
            out.left = out.left - mod;
        } else {
            out.left += i;
        }
        mod = out.top % gridSize;
        i = gridSize - mod;
        if (mod < i) {
            out.top = out.top - mod;
        } else {
            out.top += i;
        }
        out.right = out.left + width;
        out.bottom = out.top + height;
    }

    /** Snap a rect to the given grid size, out is modified. */
    public static void snapToGrid(Rect out, int gridSize) {
        // Each step keeps what the other set, so the rect ends with left and top on the grid and
        // width and height multiples of it.
        ControlLayout.snapSizeToGrid(out, gridSize);
        ControlLayout.snapPositionToGrid(out, gridSize);
    }

    /** Snaps a rect to the given grid size, except for the frame buffer and menu buttons. */
    public static void snapToGridByType(Rect out, int gridSize, int id) {
        // Only the position of start, select and the shoulders snaps; truncating their size too
        // would change the 3:1 shape, e.g. a 42-high strip becomes 32 on a 16 grid.
        switch (id) {
            case BUTTON_START:
            case BUTTON_SELECT:
            case BUTTON_L:
            case BUTTON_R:
                snapPositionToGrid(out, gridSize);
                break;
            case BUTTON_MENU:
            case BUTTON_GAMESCREEN:
                break;
            default:
                snapToGrid(out, gridSize);
        }
    }

    /** Ensure that the control fits on the screen. rc is modified. */
    public static void clampToBounds(int maxX, int maxY, Rect rc) {
        if (rc.isEmpty()) {
            return;
        }
        // Clamp in X
        if (rc.width() <= maxX) {
            // A rect that fits is shifted just enough to bring it inside, keeping its size;
            // 1000–1144 within 1080 moves left by 64 to 936–1080.
            if (rc.right > maxX) {
                // Shift left
                int diff = rc.right - maxX;
                rc.left -= diff;
                rc.right -= diff;
            } else if (rc.left < 0) {
                // Shift right
                int diff = -rc.left;
                rc.left = 0;
                rc.right += diff;
            }
        } else {
            // Wider than the bounds
            if (rc.left > 0) {
                // A rect wider than the bound is shifted, size kept, so it covers the whole range:
                // its left goes to 0 if it was positive, or its right goes to maxX if it fell
                // short.
                int diff = rc.left;
                rc.left = 0;
                rc.right -= diff;
            } else if (rc.right < maxX) {
                int diff = rc.right - maxX;
                rc.left -= diff;
                rc.right -= diff;
            }
        }

        // Clamp in Y
        if (rc.height() <= maxY) {
            if (rc.bottom > maxY) {
                // Shift up
                int diff = rc.bottom - maxY;
                rc.top -= diff;
                rc.bottom -= diff;
            }
            // Unlike the X case this is a separate if; after an upward shift top is maxY minus the
            // height, which is not negative, so it only acts on rects that started with a negative
            // top.
            if (rc.top < 0) {
                // Shift down
                int diff = -rc.top;
                rc.top = 0;
                rc.bottom += diff;
            }
        } else {
            // Taller than the bounds
            if (rc.top > 0) {
                int diff = rc.top;
                rc.top = 0;
                rc.bottom -= diff;
            } else if (rc.bottom < maxY) {
                int diff = rc.bottom - maxY;
                rc.top -= diff;
                rc.bottom -= diff;
            }
        }
    }

    /**
     * Finds the vertical span of the non-empty controls, leaving out the menu and the game frame,
     * then moves rects with offsetTo, which keeps their size. The game frame moves with the
     * controls though it is not counted in the span; the menu never moves. If the span fits, a
     * negative top shifts everything down to 0, and a bottom beyond maxLayoutHeight shifts
     * everything up.
     */
    public static void fitRectsVertically(int maxLayoutHeight, int height,
                                          int menuY,
                                          Rect[] buttons) {
        // Ensure that on small screens everything fits.
        int minY = Integer.MAX_VALUE;
        int maxY = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (i == BUTTON_MENU || i == BUTTON_GAMESCREEN) {
                continue;
            }
            if (buttons[i] == null || buttons[i].isEmpty()) {
                continue;
            }
            if (buttons[i].top < minY) {
                minY = buttons[i].top;
            }
            if (buttons[i].bottom > maxY) {
                maxY = buttons[i].bottom;
            }
        }
        // maxDiff + heightDiff reduces to height - maxLayoutHeight, so every upward shift is that
        // amount; with height 1920 and maxLayoutHeight 1600 each moved rect rises by 320 whatever
        // its own position.
        final int heightDiff = height - maxY;
        final int minYDiff = 0 - minY;
        final int maxDiff = maxY - maxLayoutHeight;
        for (int i = 0; i < buttons.length; i++) {
            if (i == BUTTON_MENU) {
                continue;
            }
            if (buttons[i] == null || buttons[i].isEmpty()) {
                continue;
            }
            // When the span is taller than allowed, a rect moves only if its new top stays greater
            // than minY, so the topmost control and any rect that would pass it stay put.
            if (maxY - minY > maxLayoutHeight) {
                if (buttons[i].top - maxDiff - heightDiff > minY) {
                  buttons[i].offsetTo(buttons[i].left, buttons[i].top - maxDiff - heightDiff);
                }
            } else {
                if (minY < 0) {
                    buttons[i].offsetTo(buttons[i].left, buttons[i].top + minYDiff);
                } else if (maxY > maxLayoutHeight) {
                    buttons[i].offsetTo(buttons[i].left, buttons[i].top - maxDiff - heightDiff);
                }
            }
        }
    }

    /**
     * Horizontal twin of fitRectsVertically with left/right in place of top/bottom: the shift is
     * width - maxLayoutWidth applied to the left edge, and a negative minX moves everything right
     * by -minX.
     */
    public static void fitRectsHorizontally(int maxLayoutWidth, int width,
                                            int menuX,
                                            Rect[] buttons) {
        // Ensure that on small screens everything fits.
        int minX = Integer.MAX_VALUE;
        int maxX = 0;
        for (int i = 0; i < buttons.length; i++) {
            if (i == BUTTON_MENU || i == BUTTON_GAMESCREEN) {
                continue;
            }
            if (buttons[i] == null || buttons[i].isEmpty()) {
                continue;
            }
            if (buttons[i].left < minX) {
                minX = buttons[i].left;
            }
            if (buttons[i].right > maxX) {
                maxX = buttons[i].right;
            }
        }
        final int widthDiff = width - maxX;
        final int minXDiff = 0 - minX;
        final int maxDiff = maxX - maxLayoutWidth;
        for (int i = 0; i < buttons.length; i++) {
            if (i == BUTTON_MENU) {
                continue;
            }
            if (buttons[i] == null || buttons[i].isEmpty()) {
                continue;
            }
            // When the span is wider than allowed, only rects whose new left stays greater than
            // minX move.
            if (maxX - minX > maxLayoutWidth) {
                if (buttons[i].left - maxDiff - widthDiff > minX) {
                    buttons[i].offsetTo(buttons[i].left - maxDiff - widthDiff, buttons[i].top);
                }
            } else {
                if (minX < 0) {
                    buttons[i].offsetTo(buttons[i].left + minXDiff, buttons[i].top);
                } else if (maxX > maxLayoutWidth) {
                    buttons[i].offsetTo(buttons[i].left - maxDiff - widthDiff, buttons[i].top);
                }
            }
        }
    }

    /**
     * True when any bit of flag is set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }
}

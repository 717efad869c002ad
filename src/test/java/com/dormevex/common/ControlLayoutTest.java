/*
 * Runs under Robolectric, calling ControlLayout's static helpers on fixed rectangles and checking
 * exact results. The last case persists an edited LayoutConfig and reads it back through a second
 * one, to show it returns only for the same screen size.
 */
package com.dormevex.common;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The geometry rules that the pad, the editor and the picture rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {

    @Test
    public void clampingKeepsAControlOnScreen() {
        Rect rc = new Rect(90, -10, 130, 30);
        ControlLayout.clampToBounds(100, 100, rc);
        // An overhang of 30 to the right and 10 upward is shifted back inside, so (90,-10,130,30)
        // becomes (60,0,100,40) and keeps its 40x40 size.
        assertEquals(new Rect(60, 0, 100, 40), rc);
        Rect wide = new Rect(20, 0, 180, 10);
        ControlLayout.clampToBounds(100, 100, wide);
        // A 160-wide rect on a 100-wide screen is pinned to the left edge and keeps its width. An
        // empty rect stays where it is, even off screen.
        assertEquals(new Rect(0, 0, 160, 10), wide);
        Rect empty = new Rect(200, 200, 200, 200);
        ControlLayout.clampToBounds(100, 100, empty);
        assertEquals(new Rect(200, 200, 200, 200), empty);
    }

    @Test
    public void snappingRoundsToTheGridButLeavesTheFrameAndMenu() {
        Rect rc = new Rect(12, 3, 87, 51);
        ControlLayout.snapToGridByType(rc, 8, 1);
        // Type 1 on a grid of 8 rounds each edge to the nearest multiple: 12 to 16, 3 to 0, 87 to
        // 88 and 51 to 48.
        assertEquals(new Rect(16, 0, 88, 48), rc);
        Rect start = new Rect(12, 3, 75, 24);
        ControlLayout.snapToGridByType(start, 8, 3);
        // Type 3 shifts the rect by its top-left rounding (+4, -3) and keeps its 63x21 size.
        assertEquals(new Rect(16, 0, 79, 21), start);
        Rect frame = new Rect(12, 3, 87, 51);
        ControlLayout.snapToGridByType(frame, 8, 9);
        // Type 9 is left unsnapped.
        assertEquals(new Rect(12, 3, 87, 51), frame);
    }

    @Test
    public void theAbButtonSitsBetweenAAndBOrIsEmpty() {
        Rect out = new Rect();
        ControlLayout.centerBetween(new Rect(0, 0, 10, 10), new Rect(20, 0, 30, 10), out);
        // The result fills the gap between the two rects, and an empty first rect gives an empty
        // result.
        assertEquals(new Rect(10, 0, 20, 10), out);
        ControlLayout.centerBetween(new Rect(), new Rect(20, 0, 30, 10), out);
        assertTrue(out.isEmpty());
    }

    @Test
    public void thePictureFitsTheScreen() {
        assertEquals(new Rect(0, 0, 1152, 1080), ControlLayout.computeScreenRect(1920, 1080, -1, 0, 0));
        // Trace: on 1920x1080, -1 uses the full 1080 height at 1152 wide, and -3 gives 1024x960,
        // four times 256x240. The arguments 1, 1 give 320x240. On portrait 720x1280 the width
        // limits the picture, and the 16:15 shape gives 720x675.
        assertEquals(new Rect(0, 0, 1024, 960), ControlLayout.computeScreenRect(1920, 1080, -3, 0, 0));
        assertEquals(new Rect(0, 0, 320, 240), ControlLayout.computeScreenRect(1920, 1080, 1, 1, 0));
        assertEquals(new Rect(0, 0, 720, 675), ControlLayout.computeScreenRect(720, 1280, -1, 0, 0));
    }

    @Test
    public void aSavedLayoutBelongsToItsScreenSize() {
        LayoutConfig editor = new LayoutConfig(RuntimeEnvironment.getApplication(), 1);
        editor.setScreenSize(RuntimeEnvironment.getApplication(), 720, 1280);
        // This copy is needed because getButtonRect returns the live rect that the next line
        // moves.
        Rect defaultB = new Rect(editor.getButtonRect(2));
        editor.getButtonRect(2).offset(-100, -400);
        editor.setButtonSizeStep(1, 2);
        editor.persist(RuntimeEnvironment.getApplication());

        LayoutConfig game = new LayoutConfig(RuntimeEnvironment.getApplication(), 1);
        game.setScreenSize(RuntimeEnvironment.getApplication(), 720, 1280);
        // A fresh config at the same 720x1280 size reads back the moved button 2, along with
        // buttons 1 and 7.
        assertEquals(editor.getButtonRect(2), game.getButtonRect(2));
        assertEquals(editor.getButtonRect(1), game.getButtonRect(1));
        assertEquals(editor.getButtonRect(7), game.getButtonRect(7));
        game.setScreenSize(RuntimeEnvironment.getApplication(), 1280, 720);
        // At the rotated 1280x720 size, button 2 no longer sits at the moved top.
        assertNotEquals(defaultB.top - 400, game.getButtonRect(2).top);
    }
}

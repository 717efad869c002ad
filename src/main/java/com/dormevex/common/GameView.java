/*
 * Draws the engine's picture and the virtual pad, and turns touches into key bits. On the
 * emulation thread, onFrameUpdated copies texBuf's ints into pixels and then into the frame
 * bitmap, and asks the handler for a redraw; onDraw passes frame to VideoRenderer and draws each
 * shown button over it. Locks on texBuf and frame keep that copy from overlapping a draw or a
 * capture. updateLayout rebuilds LayoutConfig for the frame layout's size and lays the menu view
 * over the menu button. initSurface must run before any picture appears, since texBuf starts null.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.engine.NesEngine;
import com.visualboy.advanced.nes.emulator.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The game screen: the picture the engine writes into the texture buffer, and the virtual pad
 * where LayoutConfig places it. Pad touches become key bits; the menu, quick save, quick load and
 * fast forward buttons send MainActivity's messages.
 */
public class GameView extends View {

    /**
     * Sent when the view's size changes.
     */
    private static final int kMessageDisplayUpdate      = 2;
    /**
     * Sent after each new picture.
     */
    private static final int kMessageRequestRender      = 4;
    /**
     * Values 101 to 103 follow the order of the quick save, quick load and fast forward ids,
     * because onTouchEvent adds an id's offset from BUTTON_QUICK_SAVE to kMessageQuickSave.
     */
    private static final int kMessageQuickSave          = 101;
    private static final int kMessageQuickLoad          = 102;
    private static final int kMessageToggleFastForward  = 103;
    private static final int kMessageGameMenu           = 104;


    /** Normal and pressed images by button id; 0 where there is none. */
    private static final int[][] DRAWABLES = {
        { R.drawable.dpad, R.drawable.dpad2 },
        { R.drawable.a_button, R.drawable.a_button2 },
        { R.drawable.b_button, R.drawable.b_button2 },
        { R.drawable.start, R.drawable.start2 },
        { R.drawable.select, R.drawable.select2 },
        { R.drawable.l_button, R.drawable.l_button2 },
        { R.drawable.r_button, R.drawable.r_button2 },
        { 0, 0 },
        { R.drawable.menu, R.drawable.menu2 },
        { 0, 0 },
        { R.drawable.save_button, 0 },
        { R.drawable.load_button, 0 },
        { R.drawable.ff_button, 0 },
        { R.drawable.x_button, R.drawable.x_button2 },
        { R.drawable.y_button, R.drawable.y_button2 },
        { 0, 0 },
    };

    private final FrameLayout frameLayout;
    private final Handler handler;
    private final VideoRenderer videoRenderer;
    private final Bitmap frame;
    /**
     * Indexed [id][0 normal, 1 pressed]; null where DRAWABLES has 0, and a button whose normal
     * image is null is never drawn.
     */
    private final Bitmap[][] images = new Bitmap[DRAWABLES.length][2];
    private final Paint padPaint = new Paint();
    private final View menuButton;
    private LayoutConfig layoutConfig;
    /**
     * Scratch array of width * height ints, reused on every frame.
     */
    private final int[] pixels;
    private ByteBuffer texBuf = null;
    /**
     * volatile, so a read on another thread sees the latest touch state.
     */
    private volatile int padKeys = 0;
    /**
     * One bit per button id, 1 << id, used to pick the pressed images.
     */
    private int pressedButtons = 0;
    private boolean vPadEnabled = true;
    private int turbo = 0;
    /**
     * Grows by one on each getKeyState call and drives the turbo phase.
     */
    private int turboCount = 0;
    private boolean enableToggleLR = false;
    private boolean pad2Enabled = false;

    /** With useDialogMenu there is no menu button, and the game menu is the options menu. */
    public GameView(Context context, FrameLayout frameLayout, Handler handler,
            VideoRenderer videoRenderer, boolean useDialogMenu) {
        super(context);
        this.frameLayout = frameLayout;
        this.handler = handler;
        this.videoRenderer = videoRenderer;
        // Size comes from the engine, and texBuf and pixels are sized from this bitmap.
        frame = Bitmap.createBitmap(NesEngine.getBitmapWidth(0), NesEngine.getBitmapHeight(0),
                Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        pixels = new int[frame.getWidth() * frame.getHeight()];
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the images at their pixel size; they are scaled when drawn into each button's
        // rect.
        options.inScaled = false;
        for (int i = 0; i < DRAWABLES.length; i++) {
            for (int j = 0; j < 2; j++) {
                if (DRAWABLES[i][j] != 0) {
                    images[i][j] = BitmapFactory.decodeResource(getResources(), DRAWABLES[i][j], options);
                }
            }
        }
        padPaint.setFilterBitmap(true);
        // Its rects stay empty until updateLayout gives a screen size, so isButtonShown is false
        // and nothing is drawn or hit before then.
        layoutConfig = new LayoutConfig(context, 1);
        frameLayout.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (useDialogMenu) {
            menuButton = null;
        } else {
            menuButton = new View(context);
            // Has size 0 x 0 until updateLayout moves it over the menu button's rect.
            frameLayout.addView(menuButton, new FrameLayout.LayoutParams(0, 0));
        }
    }

    public ByteBuffer getTexBuf() {
        return texBuf;
    }

    public void initSurface(Activity activity) {
        if (texBuf == null) {
            // 4 bytes per ARGB pixel, in native order so asIntBuffer reads ints as they were
            // written; a second call keeps the existing buffer.
            texBuf = ByteBuffer.allocateDirect(frame.getWidth() * frame.getHeight() * 4)
                    .order(ByteOrder.nativeOrder());
        }
    }

    public void releaseSurface() {
        texBuf = null;
    }

    /**
     * Called on the emulation thread after the engine wrote a picture: ARGB ints in native byte
     * order.
     */
    public void onFrameUpdated() {
        // Local copy, since releaseSurface may set the field to null while this runs.
        ByteBuffer buf = texBuf;
        if (buf == null) {
            return;
        }
        // Lock order is texBuf, then frame; onDraw and captureScreen take only frame.
        synchronized (buf) {
            buf.asIntBuffer().get(pixels);
            synchronized (frame) {
                frame.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            }
        }
        // invalidate may only be called on the UI thread, so the redraw is asked for through the
        // handler.
        handler.sendEmptyMessage(kMessageRequestRender);
    }

    public void requestRender() {
        invalidate();
    }

    /** Draws the current picture and pad again, from any thread. */
    public void refresh() {
        postInvalidate();
    }

    public Bitmap captureScreen() {
        synchronized (frame) {
            // Copying under the lock means a capture never holds a half-written picture.
            return frame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** Lays the pad out from the saved layout for the current size. */
    public void updateLayout() {
        // A new LayoutConfig reads the saved layout again, so changes persisted elsewhere take
        // effect here.
        layoutConfig = new LayoutConfig(getContext(), 1);
        // Density must be set before setScreenSize, because the default rects are computed from
        // it.
        layoutConfig.setDensity(getResources().getDisplayMetrics().density);
        layoutConfig.setScreenSize(getContext(), frameLayout.getWidth(), frameLayout.getHeight());
        // Opacity runs from 0 to 255; 192 is the default.
        padPaint.setAlpha(PrefUtils.getInt(getContext(), R.string.pref_key_input_vpad_opacity, 192));
        if (menuButton != null) {
            Rect rect = layoutConfig.getButtonRect(ControlLayout.BUTTON_MENU);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            menuButton.setLayoutParams(params);
        }
        invalidate();
    }

    public View getMenuButton() {
        return menuButton;
    }

    public void onPause() {
        // Drops all held touches, so no key stays pressed after the game comes back.
        resetState();
    }

    public void onResume() {
        invalidate();
    }

    public void resetState() {
        padKeys = 0;
        pressedButtons = 0;
        postInvalidate();
    }

    public void setVPadEnabled(boolean enabled) {
        vPadEnabled = enabled;
        // Releases keys that were held on a pad that may now be hidden.
        resetState();
    }

    public void setTurbo(int nFrames) {
        turbo = nFrames;
    }

    /** The NES pad has no L or R button, so this only matters for layouts with shoulder buttons. */
    public void setEnableToggleLR(boolean enabled) {
        enableToggleLR = enabled;
    }

    /** The virtual pad plays player 2. */
    public void setPad2Enabled(boolean enabled) {
        pad2Enabled = enabled;
    }

    public int getKeyState() {
        // With turbo 2, counts 0 and 1 keep A and B and counts 2 and 3 drop them, and so on.
        int keys = InputHandler.applyTurbo(padKeys, turbo, turboCount++);
        if (pad2Enabled) {
            // Moves every bit out of player 1's range: A and B (0x03) go to bits 8 and 9, Select
            // and Start (0x0c) to bits 16 and 17, the directions (0xf0) to bits 12 to 15; for
            // example Up 0x10 becomes 0x1000.
            keys = ((keys & 0x03) << 8) | ((keys & 0x0c) << 14) | ((keys & 0xf0) << 8);
        }
        return keys;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        handler.sendEmptyMessage(kMessageDisplayUpdate);
    }

    private boolean isButtonShown(int id) {
        // The game's own buttons lie outside the menu to fast forward range; those four stay
        // visible when the virtual pad is off.
        boolean padButton = id < ControlLayout.BUTTON_MENU || id > ControlLayout.BUTTON_FAST_FORWARD;
        // An empty rect hides the button, as happens before the first updateLayout.
        return layoutConfig.isButtonVisible(id) && (vPadEnabled || !padButton)
                && !layoutConfig.getButtonRect(id).isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        synchronized (frame) {
            videoRenderer.draw(canvas, frame);
        }
        for (int id = 0; id < images.length; id++) {
            if (images[id][0] != null && isButtonShown(id)) {
                // Falls back to the normal image where there is no pressed one, as for quick save,
                // quick load and fast forward.
                boolean pressed = (pressedButtons & (1 << id)) != 0 && images[id][1] != null;
                canvas.drawBitmap(images[id][pressed ? 1 : 0], null, layoutConfig.getButtonRect(id), padPaint);
            }
        }
    }

    /** Key bits of a touch on a pad button. */
    private int getKeys(int id, Rect rect, int x, int y) {
        switch (id) {
            case ControlLayout.BUTTON_DPAD:
                int keys = 0;
                // For a pad 192 pixels wide the dead zone is 32, so a touch within 32 of the
                // centre on an axis adds no key on it, and a corner touch gives a diagonal such as
                // up and left.
                int deadZone = rect.width() / 6;
                if (x < rect.centerX() - deadZone) keys |= InputHandler.KEY_LEFT;
                if (x > rect.centerX() + deadZone) keys |= InputHandler.KEY_RIGHT;
                if (y < rect.centerY() - deadZone) keys |= InputHandler.KEY_UP;
                if (y > rect.centerY() + deadZone) keys |= InputHandler.KEY_DOWN;
                return keys;
            case ControlLayout.BUTTON_A:
                return InputHandler.KEY_A;
            case ControlLayout.BUTTON_B:
                return InputHandler.KEY_B;
            case ControlLayout.BUTTON_AB:
                return InputHandler.KEY_A | InputHandler.KEY_B;
            case ControlLayout.BUTTON_START:
                return InputHandler.KEY_START;
            case ControlLayout.BUTTON_SELECT:
                return InputHandler.KEY_SELECT;
            default:
                return 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int keys = 0;
        int pressed = 0;
        // On ACTION_CANCEL the loop does not run, so every key and button is released.
        for (int p = 0; p < event.getPointerCount() && action != MotionEvent.ACTION_CANCEL; p++) {
            // The lifting pointer is still listed in this event; skipping it makes its button read
            // as released.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                    && p == event.getActionIndex()) {
                continue;
            }
            int x = (int) event.getX(p);
            int y = (int) event.getY(p);
            for (int id = 0; id < images.length; id++) {
                Rect rect = layoutConfig.getButtonRect(id);
                // The game screen's rect is skipped, so a touch on the picture presses nothing.
                if (id != ControlLayout.BUTTON_GAMESCREEN && isButtonShown(id) && rect.contains(x, y)) {
                    pressed |= 1 << id;
                    keys |= getKeys(id, rect, x, y);
                    // Only the pointer that has just gone down sends a message, so a finger held
                    // on a button does not send it again on later moves.
                    boolean newTouch = p == event.getActionIndex() && (action == MotionEvent.ACTION_DOWN
                            || action == MotionEvent.ACTION_POINTER_DOWN);
                    if (newTouch && id >= ControlLayout.BUTTON_MENU && id <= ControlLayout.BUTTON_FAST_FORWARD) {
                        // Menu 104, quick save 101, quick load 102, fast forward 103
                        handler.sendEmptyMessage(id == ControlLayout.BUTTON_MENU ? kMessageGameMenu
                                : kMessageQuickSave + id - ControlLayout.BUTTON_QUICK_SAVE);
                    }
                }
            }
        }
        // Both masks are rebuilt from all current pointers on each event, not added to the old
        // ones.
        padKeys = keys;
        pressedButtons = pressed;
        invalidate();
        return true;
    }

    public static void setDefaultPreferences(Context context) {
        PrefUtils.setInt(context, R.string.pref_key_input_vpad_opacity, 192);
    }
}

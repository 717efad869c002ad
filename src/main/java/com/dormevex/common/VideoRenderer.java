package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.visualboy.advanced.nes.emulator.R;

/**
 * Where and how large the game picture is drawn: the game frame of the saved layout, or
 * ControlLayout's default for the screen, and whether it is smoothed.
 */
public class VideoRenderer {


    private final int flags;
    private final Paint paint = new Paint();
    private final Rect screenRect = new Rect();
    private float density = 1.0f;
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    public VideoRenderer(Context context, int flags) {
        this.flags = flags;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void layout(Context context, int width, int height) {
        LayoutConfig config = new LayoutConfig(context, flags);
        config.setDensity(density);
        config.setScreenSize(context, width, height);
        screenRect.set(config.getButtonRect(ControlLayout.BUTTON_GAMESCREEN));
        paint.setFilterBitmap(PrefUtils.getBoolean(context, R.string.pref_key_video_filter, true));
        layoutWidth = width;
        layoutHeight = height;
    }

    public boolean isLayoutChanged(FrameLayout frameLayout) {
        return frameLayout.getWidth() != layoutWidth || frameLayout.getHeight() != layoutHeight;
    }

    public void release() {
        layoutWidth = -1;
        layoutHeight = -1;
    }

    /** Draws the picture where the layout puts it. */
    public void draw(Canvas canvas, Bitmap frame) {
        canvas.drawBitmap(frame, null, screenRect, paint);
    }

    public static void setDefaultPreferences(Context context) {
        PrefUtils.setBoolean(context, R.string.pref_key_video_filter, true);
    }
}

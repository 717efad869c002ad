package com.dormevex.common;

import android.content.Context;
import android.widget.FrameLayout;

import com.visualboy.advanced.nes.emulator.R;

/**
 * Paces frames at 60 per second times the speed, and says which frames are drawn and heard: with
 * frame skip n every (n + 1)th frame is drawn, and sound is played at normal speed only.
 */
public class SpeedController {

    private static final long FRAME_NANOS = 1000000000L / 60;

    private float speed = 1.0f;
    private int frameSkip = 0;
    private long frameIndex = 0;
    private long nextFrameTime = 0;
    private AudioSink audioSink = null;

    public SpeedController(Context context, FrameLayout frameLayout) {
    }

    public void open(Context context, AudioSink audioSink) {
        this.audioSink = audioSink;
        frameSkip = PrefUtils.getInt(context, R.string.pref_key_video_frameskip, 0);
        resetTiming();
    }

    public void close() {
        audioSink = null;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        resetTiming();
    }

    public float getSpeed() {
        return speed;
    }

    public void beginFrame() {
        if (nextFrameTime == 0) {
            nextFrameTime = System.nanoTime();
        }
    }

    public void endFrame() {
        frameIndex++;
        nextFrameTime += (long) (FRAME_NANOS / speed);
        long wait = nextFrameTime - System.nanoTime();
        if (wait > 0) {
            sleepNanos(wait);
        } else if (wait < -FRAME_NANOS * 10) {
            // Too far behind to catch up: start counting again from now
            nextFrameTime = 0;
        }
    }

    public void sleep(long millis) {
        sleepNanos(millis * 1000000L);
    }

    private void sleepNanos(long nanos) {
        try {
            Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    public void resetTiming() {
        nextFrameTime = 0;
    }

    public boolean isRenderFrame() {
        return frameIndex % (frameSkip + 1) == 0;
    }

    public boolean isSoundFrame() {
        return speed == 1.0f && audioSink != null;
    }

    /** After the screen was laid out again, pacing starts anew instead of catching up. */
    public void refresh() {
        resetTiming();
    }

    public static void setDefaultPreferences(Context context) {
        PrefUtils.setInt(context, R.string.pref_key_video_frameskip, 0);
    }
}

/*
 * Plays the engine's sound through an AudioTrack as 16-bit mono PCM at 44100 Hz, one sixtieth of a
 * second per writeFrame call. open builds and starts a track only when the sound preference is on,
 * so every other method does nothing until a track exists. writeFrame reads the slot at position,
 * from the byte array or, from API 21, from the direct buffer, and then moves to the next of four
 * slots. The engine is expected to fill the slot at getBufferPosition before each writeFrame.
 */
package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.visualboy.advanced.nes.emulator.R;

import java.nio.ByteBuffer;

/**
 * Plays the engine's sound through an AudioTrack. The engine writes one frame of 16-bit mono
 * samples at the buffer position; writeFrame plays it and moves to the next of a ring of frames.
 */
public class AudioSink {

    private static final int SAMPLE_RATE = 44100;
    /**
     * 44100 / 60 = 735 samples per frame, times 2 bytes each, gives 1470 bytes.
     */
    private static final int FRAME_BYTES = SAMPLE_RATE / 60 * 2;
    /**
     * Four slots of 1470 bytes make both buffers 5880 bytes long.
     */
    private static final int FRAMES = 4;

    private final byte[] buffer = new byte[FRAME_BYTES * FRAMES];
    private final ByteBuffer directBuffer = ByteBuffer.allocateDirect(FRAME_BYTES * FRAMES);
    /**
     * AudioTrack.write with a ByteBuffer exists from API 21; this choice decides which of the two
     * buffers writeFrame reads.
     */
    private final boolean directMode = Build.VERSION.SDK_INT >= 21;
    private AudioTrack track = null;
    private int position = 0;

    public AudioSink(Context context) {
    }

    public void open(Context context) {
        // Releases any earlier track first, so calling open twice leaves only one track alive.
        close();
        if (!PrefUtils.getBoolean(context, R.string.pref_key_sound_enabled, true)) {
            return;
        }
        // The track's buffer holds at least the whole ring, 5880 bytes, or the platform minimum
        // when that is larger.
        int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * FRAMES);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        position = 0;
        track.play();
    }

    public void close() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    public void pause() {
        if (track != null) {
            track.pause();
        }
    }

    public void resume() {
        if (track != null) {
            track.play();
        }
    }

    public void reset() {
        if (track != null) {
            track.flush();
        }
        position = 0;
    }

    public boolean isReady() {
        return track != null;
    }

    public boolean isDirectMode() {
        return directMode;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public ByteBuffer getDirectBuffer() {
        return directBuffer;
    }

    public int getBufferPosition() {
        return position;
    }

    /** Plays the frame the engine has just written at the buffer position. */
    public void writeFrame() {
        // Reads the field once, so the null check and the write act on the same track.
        AudioTrack t = track;
        if (t == null) {
            return;
        }
        if (directMode) {
            // The duplicate shares the bytes but has its own position and limit, so directBuffer's
            // own markers are never moved.
            ByteBuffer frame = directBuffer.duplicate();
            frame.limit(position + FRAME_BYTES).position(position);
            t.write(frame, FRAME_BYTES, AudioTrack.WRITE_NON_BLOCKING);
        } else {
            t.write(buffer, position, FRAME_BYTES);
        }
        // The last slot wraps back to the first: 4410 + 1470 = 5880, and 5880 % 5880 = 0.
        position = (position + FRAME_BYTES) % buffer.length;
    }

    public static void setDefaultPreferences(Context context) {
        PrefUtils.setBoolean(context, R.string.pref_key_sound_enabled, true);
    }
}

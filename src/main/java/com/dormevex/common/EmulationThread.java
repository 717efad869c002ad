package com.dormevex.common;

/**
 * Calls the callback's onFrame on a thread of its own until the loop is stopped or onFrame
 * returns false.
 */
public class EmulationThread implements Runnable {

    public interface EmulationCallback {
        /** Called on the emulation thread before the first frame. */
        void onEmulationStart();

        /** Called on the emulation thread once a pass; false ends the loop. */
        boolean onFrame();

        /** Called on the emulation thread after the last frame. */
        void onFrameReleased();
    }

    private final EmulationCallback callback;
    private Thread thread = null;
    private volatile boolean looping = false;

    public EmulationThread(EmulationCallback callback) {
        this.callback = callback;
    }

    public synchronized void startLoop() {
        if (thread == null) {
            looping = true;
            thread = new Thread(this, "Emulation");
            thread.start();
        }
    }

    /** Ends the loop and waits until the thread has finished. */
    public synchronized void stopLoop() {
        if (thread != null) {
            looping = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Ignore
            }
            thread = null;
        }
    }

    public synchronized boolean isStarted() {
        return thread != null;
    }

    public boolean isLooping() {
        return looping;
    }

    @Override
    public void run() {
        callback.onEmulationStart();
        while (looping && callback.onFrame()) {
            // One frame per pass
        }
        looping = false;
        callback.onFrameReleased();
    }
}

/*
 * Runs as player 2 in a separate process started by NetPlayTest and reports through "key value"
 * lines written to the file named by peer.out, which the host polls. It opens the ROM named by
 * peer.rom, joins, and waits until it is connected and player 1's square has left P1_X. It then
 * reports that square's column and a CRC32 of the received sync state. Next it holds Left until
 * the host disconnects, then reports the toast with newlines turned into "|" and whether frames
 * still run.
 */
package com.dormevex.common;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Player 2 of NetPlayTest, run in a process of its own: joins, reports the state it received,
 * holds Left, and reports the message it shows when player 1 disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetPlayPeer extends GameTestBase {

    /**
     * Colour of player 2's square, also searched for by NetPlayTest.
     */
    static final int P2_BLUE = 0xff2040ff;

    @Test
    public void join() throws Exception {
        try (PrintWriter out = new PrintWriter(System.getProperty("peer.out"))) {
            start(new File(System.getProperty("peer.rom")));
            runFrames(activity, 2);
            startNetPlay(1);
            long end = System.currentTimeMillis() + 60000;
            while (!(isConnected() && findSquare(P1_RED) != P1_X) && System.currentTimeMillis() < end) {
                pump(50);
            }
            pump(500);
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(activity.getCacheDir(), "NetPlay/sync.state").toPath()));
            out.println("synced " + findSquare(P1_RED) + " " + crc.getValue());
            // Flushed at once so the host can read the line while this process keeps running.
            out.flush();

            activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            end = System.currentTimeMillis() + 60000;
            while (isConnected() && System.currentTimeMillis() < end) {
                pump(50);
            }
            pump(500);
            out.println("toast " + String.valueOf(ShadowToast.getTextOfLatestToast()).replace('\n', '|'));
            long frames = activity.frameCount;
            pump(500);
            out.println("runs " + (activity.frameCount > frames && !activity.isFinishing()));
        }
    }
}

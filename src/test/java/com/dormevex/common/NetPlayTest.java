/*
 * Tests net play between this JVM as player 1 and NetPlayPeer in a child JVM as player 2, plus
 * single-process cases for a joiner that meets only a mismatched host and for a missing network
 * address. The peer writes "key value" lines to a file. peerLine polls that file while pump keeps
 * this process's looper and window focus going. The lockstep test checks that both sides hold the
 * same sync state, that player 2's input moves only player 2's square, and that both games keep
 * running after a disconnect.
 */
package com.dormevex.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.dormevex.engine.NesEngine;
import com.dormevex.netplay.NetConnector;
import com.visualboy.advanced.nes.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Net play on a wlan interface (.ci/test runs the tests in a namespace that has one): this
 * process is player 1, NetPlayPeer in a second process is player 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetPlayTest extends GameTestBase {

    /**
     * Launches a new JVM on the same class path that runs NetPlayPeer through JUnitCore, passing
     * the ROM and report paths as system properties. The surefire class path is used when set,
     * else java.class.path, and all child output goes to a .log file beside the report.
     */
    private Process startPeer(File rom, File out) throws Exception {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Dpeer.rom=" + rom, "-Dpeer.out=" + out, "-cp", classPath,
                "org.junit.runner.JUnitCore", NetPlayPeer.class.getName());
        builder.redirectErrorStream(true).redirectOutput(new File(out.getPath() + ".log"));
        return builder.start();
    }

    /**
     * Rereads the whole report until a line starts with the key and a space, and returns the rest;
     * key "synced" on "synced 104 12345" gives "104 12345". It pumps 100 ms between reads and
     * fails after 90 seconds.
     */
    private String peerLine(File out, String key) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            if (out.exists()) {
                for (String line : Files.readAllLines(out.toPath())) {
                    if (line.startsWith(key + " ")) {
                        return line.substring(key.length() + 1);
                    }
                }
            }
            pump(100);
        }
        throw new AssertionError("player 2 did not report " + key);
    }

    @Test
    public void twoPlayersShareTheGameInLockstep() throws Exception {
        File rom = makeRom("game.nes");
        File out = new File(tmp.getRoot(), "peer.txt");
        start(rom);
        // Player 1 moves before the peer exists, so the peer can only report the same column if it
        // received the moved state.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 10);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        runFrames(activity, 2);
        int hostX = findSquare(P1_RED);

        Process peer = startPeer(rom, out);
        try {
            // The host sends one hello a try; it tries again until player 2 listens
            long end = System.currentTimeMillis() + 60000;
            while (!isConnected() && System.currentTimeMillis() < end) {
                startNetPlay(0);
                pump(1000);
            }
            assertTrue(isConnected());

            // The report holds the peer's square column, then the CRC32 of its sync.state; both
            // must match the host's own file and column.
            String[] synced = peerLine(out, "synced").split(" ");
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(activity.getCacheDir(), "NetPlay/sync.state").toPath()));
            assertEquals(String.valueOf(crc.getValue()), synced[1]);
            assertEquals(hostX, Integer.parseInt(synced[0]));

            // Player 2 holds Left: player 2's square leaves its start on this side
            end = System.currentTimeMillis() + 20000;
            while (findSquare(NetPlayPeer.P2_BLUE) == 176 && System.currentTimeMillis() < end) {
                pump(50);
            }
            int p2 = findSquare(NetPlayPeer.P2_BLUE);
            assertTrue("player 2 at " + p2, p2 >= 0 && p2 < 176);
            // Player 1's square must stay put while player 2 holds Left.
            assertEquals(hostX, findSquare(P1_RED));

            // A speed change is refused while connected
            activity.setSpeed(2.0f);
            assertEquals(activity.getString(R.string.msg_net_set_speed), ShadowToast.getTextOfLatestToast());

            // Disconnecting from the host shows the peer two messages, joined by "|" in its
            // report, and the peer must keep running frames.
            shadowOf(activity).clickMenuItem(R.id.menu_main_netdisconnect);
            assertEquals(activity.getString(R.string.msg_net_disconnected) + "|"
                    + activity.getString(R.string.msg_net_error_disconnected_by_peer), peerLine(out, "toast"));
            assertEquals("true", peerLine(out, "runs"));
            // Once the peer process has exited, the host must be unconnected and its frame counter
            // still rising.
            assertTrue(peer.waitFor(30, TimeUnit.SECONDS));
            long frames = activity.frameCount;
            pump(300);
            assertFalse(isConnected());
            assertTrue(activity.frameCount > frames);
        } finally {
            // Kills the child even when an assertion fails, so it cannot outlive the test.
            peer.destroyForcibly();
        }
    }

    @Test
    public void aJoinerNeverConnectsToAnotherGameAndCancelEndsItsWait() throws Exception {
        start(makeRom("game.nes"));
        startNetPlay(1);
        // The wait dialog shown while joining.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        // A second connector hosts three times with the ROM CRC plus one, a different game. The
        // joiner must stay unconnected with its wait dialog still up.
        NetConnector other = new NetConnector(activity, new Handler(), "Pixel Arcade");
        for (int i = 0; i < 3; i++) {
            other.startHosting(NesEngine.getROMCRC() + 1);
            pump(700);
            other.closeSockets();
        }
        assertFalse(isConnected());
        assertTrue(waiting.isShowing());

        ShadowToast.reset();
        // Cancel on the wait dialog must close it without a toast; the reset just before makes any
        // new toast visible.
        waiting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(1000);
        assertFalse(waiting.isShowing());
        assertFalse(isConnected());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Takes away or gives back the address that .ci/test gives wlan0. */
    private static void wlanAddress(String verb) throws Exception {
        // Runs ip on wlan0 and waits for it to finish before the test goes on.
        new ProcessBuilder("ip", "addr", verb, "10.77.0.1/24", "brd", "+", "dev", "wlan0").inheritIO().start().waitFor();
    }

    @Test
    public void withoutAnAddressHostingAndJoiningFailAndEndTheirWait() throws Exception {
        start(makeRom("game.nes"));
        wlanAddress("del");
        try {
            // With the address removed, hosting (0) and joining (1) must each fail with the
            // connection-fail toast and close their dialog. The finally block restores the address
            // even when an assertion fails.
            for (int player = 0; player < 2; player++) {
                ShadowToast.reset();
                startNetPlay(player);
                waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(activity.getString(R.string.msg_net_connection_fail), ShadowToast.getTextOfLatestToast());
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        } finally {
            wlanAddress("add");
        }
    }
}

/*
 * Tests that pair a host and a joiner NetPlaySession over loopback. They check how inputs merge
 * per frame, how states cross over, which error codes a start request or another game name leaves,
 * and how a state file is sent. Each test calls connect first, and tearDown aborts both sessions.
 * nextCommand drops repeated frame syncs.
 */
package com.dormevex.netplay;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Two sessions talking over loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetPlaySessionTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private NetPlaySession host;
    private NetPlaySession joiner;

    private void connect(String joinerGame) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Each input socket binds an ephemeral port, and each session gets the other's port as its
        // peer, so the two sockets cross over.
        MulticastSocket hostIn = new MulticastSocket(0);
        MulticastSocket joinerIn = new MulticastSocket(0);
        host = new NetPlaySession(activity, "Pixel Arcade");
        joiner = new NetPlaySession(activity, joinerGame);
        assertTrue(host.start(true, hostIn, new MulticastSocket(), loopback, loopback, joinerIn.getLocalPort(), 5));
        assertTrue(joiner.start(false, joinerIn, new MulticastSocket(), loopback, loopback, hostIn.getLocalPort(), 5));
        host.resetSyncEntries();
        joiner.resetSyncEntries();
    }

    /** The next command other than the frame syncs, which are sent three times. */
    private static int nextCommand(NetPlaySession session) {
        int cmd;
        // Command 3 is the frame sync, so reading repeats until any other command arrives.
        while ((cmd = session.receiveCommandInRun()) == 3) {
            // Skip
        }
        return cmd;
    }

    @After
    public void tearDown() {
        host.abort();
        joiner.abort();
    }

    @Test
    public void eachFrameCombinesBothInputsWithTheJoinerAsPlayerTwo() throws Exception {
        connect("Pixel Arcade");
        assertTrue(host.sendInput(0x01));
        assertTrue(joiner.sendInput(0x41));
        assertEquals(3, host.receiveCommandInRun());
        assertEquals(3, joiner.receiveCommandInRun());
        // The joiner sent 0x41, A in bit 0 and Left in bit 6; as player two these move up eight
        // bits to 8 and 14, so with the host's 0x01 both read 0x4101.
        assertEquals(0x01 | (1 << 8) | (1 << 14), host.getCurrentInput());
        assertEquals(host.getCurrentInput(), joiner.getCurrentInput());
        assertEquals(host.getLatestSentFrame(), host.getLatestReceivedFrame());

        // A pause on one side shows on the other
        assertTrue(host.setState(1, true));
        assertEquals(1, nextCommand(joiner));
        assertEquals(1, joiner.getRemoteState());
        assertTrue(joiner.setState(1, true));
        assertEquals(1, nextCommand(host));
        assertEquals(1, host.getDisplayState());
        assertTrue(joiner.setState(0, true));
        assertEquals(1, nextCommand(host));
        assertEquals(0, host.getDisplayState());

        // A start request ends the session on the other side
        assertTrue(host.sendStartCommand());
        assertEquals(2, nextCommand(joiner));
        // After the host's start request the joiner's error code is 3.
        assertEquals(3, joiner.getErrorCode());
    }

    @Test
    public void anotherGameIsAMismatch() throws Exception {
        connect("Other Game");
        assertTrue(host.setState(1, true));
        // A game name other than the host's makes the receive return -1 and leaves error code 4.
        assertEquals(-1, joiner.receiveCommandInPause());
        assertEquals(4, joiner.getErrorCode());
    }

    @Test
    public void aStateFileCrossesInPiecesAndStopAbortsAWait() throws Exception {
        connect("Pixel Arcade");
        byte[] state = new byte[10000];
        // A fixed seed gives the same 10000 bytes on every run.
        new Random(1).nextBytes(state);
        String sent = activity.getCacheDir() + "/sent.state";
        Files.write(Paths.get(sent), state);
        host.setState(2, false);
        // Sending runs on a pool thread while the test thread receives, so both ends progress
        // together.
        CompletableFuture<Boolean> sending = CompletableFuture.supplyAsync(() -> host.sendFile(sent));
        assertTrue(joiner.receiveFile(joiner.getSyncFile()));
        assertTrue(sending.get(10, TimeUnit.SECONDS));
        assertArrayEquals(state, Files.readAllBytes(Paths.get(joiner.getSyncFile())));

        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> joiner.receiveFile(joiner.getSyncFile()));
        // With no sender this receive waits; stop() must make it return false within two seconds.
        Thread.sleep(200);
        joiner.stop();
        assertFalse(waiting.get(2, TimeUnit.SECONDS));
    }
}

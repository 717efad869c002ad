/*
 * Finds a peer on the local Wi-Fi network over UDP and hands back the sockets and addresses a
 * session needs. startHosting or startJoining runs one attempt on a worker thread. The host
 * broadcasts a 512-byte hello to port 44832 from its discovery port. The joiner, listening on
 * 44832, answers with an invite sent straight to that port. Each packet carries the sender's
 * discovery port as its session id, plus a name and match value that both sides must share. The
 * worker posts 20102 once a local address is found. It posts 20100 or 20101 at the end through
 * resultHandler, which joins the thread before forwarding the code to the UI handler.
 */
package com.dormevex.netplay;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Iterator;

public class NetConnector
{

    /**
     * Written into every outgoing packet and compared against the name in every received one; it
     * must fit the 32 bytes the packet reserves for it.
     */
    private String networkName = null;
    private SyncPacket recvPacket = null;
    private SyncPacket sendPacket = null;
    private MulticastSocket syncSocket = null;
    /**
     * Set by startHosting or startJoining before the worker starts; parse rejects packets whose
     * match value differs, so only peers started with the same value find each other.
     */
    private int matchValue = 0;
    /**
     * Created in the constructor, so it is bound to the constructing thread's looper; worker
     * results pass through it so the worker can be joined on that thread.
     */
    private Handler resultHandler = null;
    /**
     * Set by the worker and cleared by closeSockets; null until an IPv4 address is found on the
     * chosen interface.
     */
    private InetAddress localAddress = null;
    private Activity activity = null;
    private Handler uiHandler = null;
    /**
     * Bound to a system-chosen port, which is the session id each side advertises; the host
     * receives the invite on it, and on success it stays open for the session.
     */
    private MulticastSocket discoverySocket = null;
    /**
     * Taken from the last packet that passed parse; peerPort is the peer's advertised discovery
     * port, not the UDP source port of that packet.
     */
    private InetAddress peerAddress = null;
    private int peerPort = 0;
    private MulticastSocket broadcastSocket = null;
    private boolean hosting = false;
    /**
     * Non-null from startWorker until resultHandler has joined it, which keeps a second attempt
     * from starting meanwhile.
     */
    private Thread worker = null;
    /**
     * Volatile because cancel sets it on the caller's thread while the worker thread reads it.
     */
    private volatile boolean cancelled = false;

    public NetConnector(Activity activity, Handler uiHandler, String name)
    {
        this.activity = activity;
        this.uiHandler = uiHandler;
        networkName = name;
        macAddress = getWifiMacAddress();
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // the join and the forwarding happen there after the worker has posted its last message.
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                if (worker != null) {
                    try {
                        // The worker posts its result right before returning, so this join waits
                        // only for that return; clearing worker afterwards lets startWorker run a
                        // new attempt.
                        worker.join();
                    } catch (InterruptedException ex) {
                    }
                    worker = null;
                }
                NetConnector.this.uiHandler.sendEmptyMessage(msg.what);
            }
        };
    }

    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    public InetAddress getPeerAddress()
    {
        return peerAddress;
    }

    public int getPeerPort()
    {
        return peerPort;
    }

    public MulticastSocket getBroadcastSocket()
    {
        return broadcastSocket;
    }

    public MulticastSocket getDiscoverySocket()
    {
        return discoverySocket;
    }

    public boolean isHosting()
    {
        return hosting;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Closes only the two discovery-phase sockets; the sync socket is closed by closeSyncSocket.
     * After a successful attempt these stay open for the session's use and are closed only here.
     */
    public void closeSockets()
    {
        if (broadcastSocket != null) {
            broadcastSocket.close();
            broadcastSocket = null;
        }
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
        localAddress = null;
        peerAddress = null;
    }

    private void startWorker(Runnable runner)
    {
        // A call while a worker is alive or not yet joined is ignored, though the public callers
        // have already overwritten matchValue and hosting by then.
        if (worker == null) {
            cancelled = false;
            worker = new Thread(runner);
            worker.start();
        }
    }

    public void startHosting(final int matchValue)
    {
        this.matchValue = matchValue;
        hosting = true;
        startWorker(new Runnable() {
            @Override
            public void run()
            {
                boolean result = false;
                // Steps run in order: local address, discovery sockets, broadcast sync socket, one
                // hello, one invite wait. Any failed step closes whatever was opened and reports
                // 20101.
                localAddress = findLocalAddress();
                if (localAddress != null) {
                    // Goes straight to the UI handler; through resultHandler it would join the
                    // still-running worker and block that thread until the attempt ends.
                    uiHandler.sendEmptyMessage(20102);
                    if (!openDiscoverySockets()) {
                        closeSyncSocket();
                        closeSockets();
                        resultHandler.sendEmptyMessage(20101);
                        return;
                    }
                    if (openSendSocket()) {
                        if (!cancelled) {
                            try {
                                // The hello is sent once, and receiveInvite does a single receive
                                // on discoverySocket, so the invite must arrive within its 500 ms
                                // timeout or the attempt ends with 20101.
                                result = sendHello() && receiveInvite();
                            } finally {
                                // The finally block still closes the sync socket and reports a
                                // result if either step throws; on success the discovery sockets
                                // are left open.
                                closeSyncSocket();
                                if (!result)
                                    closeSockets();
                                resultHandler.sendEmptyMessage(result ? 20100
                                        : 20101);
                            }
                            return;
                        } else {
                            closeSyncSocket();
                            closeSockets();
                            resultHandler.sendEmptyMessage(20101);
                            return;
                        }
                    } else {
                        closeSyncSocket();
                        closeSockets();
                        resultHandler.sendEmptyMessage(20101);
                        return;
                    }
                } else {
                    resultHandler.sendEmptyMessage(20101);
                    return;
                }
            }

        });
    }

    public void startJoining(final int matchValue)
    {
        this.matchValue = matchValue;
        hosting = false;
        startWorker(new Runnable() {
            @Override
            public void run()
            {
                localAddress = findLocalAddress();
                if (localAddress != null) {
                    uiHandler.sendEmptyMessage(20102);
                    if (!openDiscoverySockets()) {
                        closeSyncSocket();
                        closeSockets();
                        resultHandler.sendEmptyMessage(20101);
                        return;
                    }
                    // Binds the fixed port 44832 that hosts broadcast their hello to; if the bind
                    // fails, the attempt ends.
                    if (openSyncListenSocket()) {
                        // Each receive times out after 500 ms, so cancelled is checked at least
                        // that often; a timeout or a packet that fails parse just loops again.
                        do {
                            if (cancelled) {
                                break;
                            }
                            if (receiveHello()) {
                                boolean result = false;
                                try {
                                    // Releases port 44832 and the receive packet before answering,
                                    // since the invite goes out on broadcastSocket.
                                    closeSyncSocket();
                                    result = sendInvite();
                                } finally {
                                    closeSyncSocket();
                                    if (!result)
                                        closeSockets();
                                    resultHandler.sendEmptyMessage(result ? 20100
                                            : 20101);
                                }
                                return;
                            }
                        } while (true);
                        closeSyncSocket();
                        closeSockets();
                        resultHandler.sendEmptyMessage(20101);
                    } else {
                        closeSyncSocket();
                        closeSockets();
                        resultHandler.sendEmptyMessage(20101);
                        return;
                    }
                } else {
                    resultHandler.sendEmptyMessage(20101);
                    return;
                }
            }
        });
    }

    private boolean openDiscoverySockets()
    {
        boolean result = true;
        try {
            // Port 0 lets the system pick a free port; the 500 ms timeout bounds every receive on
            // it.
            discoverySocket = new MulticastSocket(0);
            discoverySocket.setSoTimeout(500);
            // If this throws after discoverySocket opened, that socket stays assigned, and the
            // caller's closeSockets closes it.
            broadcastSocket = new MulticastSocket();
            broadcastSocket.setBroadcast(true);
            broadcastSocket.setTimeToLive(32);
            broadcastSocket.setTrafficClass(4);
            return result;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    private boolean openSendSocket()
    {
        boolean result = true;
        // The hello goes to the first broadcast address of the chosen interface; with none,
        // hosting cannot start.
        InetAddress addr = findBroadcastAddress();
        if (addr == null)
            return false;
        try {
            syncSocket = new MulticastSocket();
            syncSocket.setBroadcast(true);
            syncSocket.setTimeToLive(32);
            syncSocket.setTrafficClass(4);
            // The session id is the discovery port, so the joiner learns where to send its invite;
            // 44832 is the port joiners listen on.
            sendPacket = new SyncPacket(discoverySocket.getLocalPort(), 44832,
                    addr);
            return result;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    private void closeSyncSocket()
    {
        if (syncSocket != null) {
            syncSocket.close();
            syncSocket = null;
        }
        // Clearing both packets makes the next send or receive build fresh ones.
        sendPacket = null;
        recvPacket = null;
    }

    private boolean sendHello()
    {
        boolean result = true;
        if (sendPacket == null)
            return false;
        try {
            syncSocket.send(sendPacket.getDatagram());
            return result;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private boolean openSyncListenSocket()
    {
        boolean result = true;
        try {
            syncSocket = new MulticastSocket(44832);
            syncSocket.setSoTimeout(500);
            recvPacket = new SyncPacket();
            return result;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Copies the host's address and advertised discovery port only after parse accepts the packet;
     * a timeout surfaces as an exception and returns false.
     */
    private boolean receiveHello()
    {
        boolean result = true;
        if (recvPacket == null)
            return false;
        try {
            syncSocket.receive(recvPacket.getDatagram());
            if (recvPacket.parse()) {
                peerAddress = recvPacket.getSourceAddress();
                peerPort = recvPacket.getSessionId();
                return result;
            }

            result = false;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    public void cancel()
    {
        if (worker != null) {
            cancelled = true;
            worker.interrupt();
        }
    }

    private boolean sendInvite()
    {
        boolean result = true;
        // Addressed to the port the host advertised in its hello, and carries this side's
        // discovery port as session id so the host learns where the joiner listens.
        sendPacket = new SyncPacket(discoverySocket.getLocalPort(), peerPort,
                peerAddress);
        try {
            broadcastSocket.send(sendPacket.getDatagram());
            return result;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    private boolean receiveInvite()
    {
        // On the host path openSendSocket leaves recvPacket null, so a new receive packet is made
        // here.
        boolean result = true;
        if (recvPacket == null)
            recvPacket = new SyncPacket();
        try {
            discoverySocket.receive(recvPacket.getDatagram());
            if (recvPacket.parse()) {
                peerAddress = recvPacket.getSourceAddress();
                peerPort = recvPacket.getSessionId();
                return result;
            }

            result = false;
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the first IPv4 address on the interface that is not loopback; IPv6 addresses are
     * skipped, and finding no match gives null.
     */
    private InetAddress findLocalAddress()
    {
        NetworkInterface nif = findNetworkInterface();
        if (nif == null)
            return null;
        Enumeration<InetAddress> e = nif.getInetAddresses();
        do {
            if (!e.hasMoreElements())
                break;
            InetAddress inetaddress = e.nextElement();
            if (!inetaddress.isLoopbackAddress()
                    && (inetaddress instanceof Inet4Address))
                return inetaddress;
        } while (true);
        return null;
    }

    private InetAddress findBroadcastAddress()
    {
        NetworkInterface nif = findNetworkInterface();
        if (nif == null)
            return null;
        Iterator<InterfaceAddress> i = nif.getInterfaceAddresses().iterator();

        do {
            if (!i.hasNext())
                break;
            InterfaceAddress addr = i.next();
            // Only IPv4 entries carry a broadcast address, so IPv6 entries return null here and
            // are passed over.
            if (addr.getBroadcast() != null)
                return addr.getBroadcast();
        } while (true);
        return null;
    }

    /**
     * From API level 23 on this returns null, which makes findNetworkInterface take the first
     * interface whose name starts with wlan instead of matching a hardware address.
     */
    private String getWifiMacAddress()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return null;
        }
        String address = null;
        Context appCtx = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        address = wifiInfo.getMacAddress();
        // Upper-cased so it compares equal to the %02X form built in findNetworkInterface.
        return address == null ? null : address.toUpperCase();
    }

    private NetworkInterface findNetworkInterface()
    {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            do
            {
                if (!e.hasMoreElements()) {
                    break;
                }
                NetworkInterface nif = e.nextElement();
                // With a known MAC, each interface's hardware address is formatted as upper-case
                // hex pairs joined by colons; %02X prints a negative byte as its unsigned value,
                // so -1 becomes FF.
                if (macAddress != null) {
                    byte data[] = nif.getHardwareAddress();
                    if (data != null) {
                        String sAddr = "";
                        for (int b = 0; b < data.length; b++) {
                            if (b != 0) sAddr += ":";
                            sAddr += String.format("%02X", data[b]);
                        }
                        if (macAddress.equals(sAddr)) return nif;
                    }
                } else if (nif.getName().startsWith("wlan")) {
                    return nif;
                }
            } while (true);
        } catch (SocketException _ex) {
            // A failed interface enumeration is treated like finding no interface.
            ;
        }
        return null;
    }

    /**
     * One 512-byte big-endian datagram laid out as: an int constant at 0, the int 1 at 4, session
     * id at 8, name bytes from 12 to 43, and match value at 44. As an inner class it reads
     * networkName and matchValue from NetConnector when a packet is built and when it is parsed.
     */
    private class SyncPacket {

        private ByteBuffer buffer;
        private DatagramPacket datagram;
        private int sessionId;
        private InetAddress sourceAddress;

        private DatagramPacket getDatagram()
        {
            return datagram;
        }

        private int getSessionId()
        {
            return sessionId;
        }

        private InetAddress getSourceAddress()
        {
            return sourceAddress;
        }

        /**
         * Receive form: the datagram wraps the buffer's backing array, so a receive fills the
         * buffer that parse reads.
         */
        private SyncPacket() {
            buffer = ByteBuffer.allocate(512);
            buffer.order(ByteOrder.BIG_ENDIAN);
            datagram = new DatagramPacket(buffer.array(), buffer.capacity());
        }

        private SyncPacket(int port, int remotePort, InetAddress address) {
            sessionId = port;
            buffer = ByteBuffer.allocate(512);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(0, 0x7e1855e4);
            buffer.putInt(4, 1);
            buffer.putInt(8, sessionId);
            ((Buffer) buffer).position(12);
            // Name bytes start at offset 12 in the platform's default charset; unused bytes stay
            // zero, and the trim in parse removes them.
            buffer.put(networkName.getBytes());
            // Written after the name, so the match value lands at offset 44 whatever the name
            // length.
            buffer.putInt(44, matchValue);
            // The full 512-byte capacity is always sent, which is the length parse requires.
            datagram = new DatagramPacket(buffer.array(), buffer.capacity(),
                    address, remotePort);
        }

        private boolean parse()
        {
            // After a receive, the datagram length is the received size, so anything shorter than
            // 512 bytes is dropped.
            if (datagram.getLength() < 512) {
                return false;
            }
            try {
                ((Buffer) buffer).position(0);
                if (buffer.getInt() != 0x7e1855e4) {
                    return false;
                }
                if (buffer.getInt() != 1) {
                    return false;
                }
                ((Buffer) buffer).position(8);
                int id = buffer.getInt();
                ((Buffer) buffer).position(12);
                // Reads the whole 32-byte name field; String.trim strips the trailing zero bytes
                // because they count as characters at or below a space.
                String name = new String(buffer.array(), 12, 32).trim();
                if (!networkName.equals(name)) {
                    return false;
                }
                ((Buffer) buffer).position(44);
                if (matchValue != buffer.getInt()) {
                    return false;
                }
                // sessionId and sourceAddress change only after every check passes, so a rejected
                // packet leaves the previous values in place.
                sessionId = id;
                // The address comes from the UDP sender, not from the payload.
                sourceAddress = ((InetSocketAddress) datagram.getSocketAddress()).getAddress();
            } catch (Exception ex) {
                return false;
            }
            return true;
        }

    }

    private String macAddress;

}

package com.dormevex.netplay;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class NetPlaySession {

	// completion code
	////////////////////////////////////////////////
	// normal ended
	public final static int CMP_NORMAL = 0;
	// invalid sync code received
	final private static int CMP_BADPACKET = 2;
	// start request received
	final private static int CMP_STARTREQ = 3;
	// version or game name unmatched
	final private static int CMP_MISMATCH = 4;
	// network error
	final private static int CMP_NETERROR = 5;

	// number of sync entries, common to server and client
	final private static int FRAMECNT = 4;

	// Message (first 4byte)
	final private static int SYNCODE = 0xff1855e4;

	private static final long SYNC_TIMEOUT = 32; // wait for 32ms

	// local and remote state values
	private final static int STATE_PAUSE = 0;
	private final static int STATE_RUN = 1;

	// Command ID
	////////////////////////////////////////////////
	// error
	private final static int CMD_ID_ERROR = -1;
	// null command
	private final static int CMD_ID_NULL = 0;
	// State notice
	private final static int CMD_ID_NOTIFYSTATE = 1;
	// Start request
	private final static int CMD_ID_STARTREQ = 2;
	// The data sent/received at each frame
	private final static int CMD_ID_FRAMESYNC = 3;
	// A piece of the state file
	private final static int CMD_ID_DATA = 4;
	// A piece of the state file received
	private final static int CMD_ID_DATAACK = 5;

	// state file piece size, and how long a transfer may take
	private static final int DATA_SIZE = 1024;
	private static final long TRANSFER_TIMEOUT = 10000;

	////////////////////////////////////////////////
	private boolean active = false;
	private AbortFlag abortFlag = null;
	private boolean isServer = false;

	private int errorCode = CMP_NORMAL;
	// network
	private InetAddress hostAddress = null;

	////////////////////////////////////////////////
	// input/output data in core
	// frame count
	private int frameCount = 0;
	// entries sent recently
	private SyncEntry sentEntries[] = new SyncEntry[FRAMECNT];
	// local state
	private int state = STATE_PAUSE;

	private Activity activity = null;
	private String gameName = null;
	private String cacheDir = null;

	////////////////////////////////////////////////
	// network data
	private Receiver receiver = new Receiver();
	private InetAddress peerAddress = null;

	////////////////////////////////////////////////
	// core input/output data
	// received data
	private SyncEntry[] receivedEntries = new SyncEntry[FRAMECNT];
	private int remoteState = STATE_PAUSE;

	private boolean waiting = false;

	// sender
	private Sender sender = new Sender();
	private boolean closed = false;
	private String lastError = null;
	// true if stop method of netplaysession has been invoked
	private boolean stopped = false;

	/**
	 * Sync frame index, wraps at the synchronization frequency.
	 */
	private int syncIndex = 0;
	/**
	 * Synchronization frequency. Default value is 5.
	 */
	private int syncFreq = 5;
	private int versionCode = 0;

	public NetPlaySession(Activity activity, String gameName) {
		super();
		this.activity = activity;
		this.gameName = gameName;
		this.cacheDir = activity.getCacheDir().getPath() + "/NetPlay";
		(new File(this.cacheDir)).mkdirs();

		// peers must run the same version code
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			for (int i = 0; i < sentEntries.length; i++) {
				sentEntries[i] = new SyncEntry();
				receivedEntries[i] = new SyncEntry();
			}
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
	}

	/////////////////////////////////////////////////////////////
	//
	// Status
	//
	/////////////////////////////////////////////////////////////
	/**
	 * @return true is its session is as server
	 */
	public boolean isServer() {
		return this.isServer;
	}

	/**
	 * @return error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return true if connected. otherwise false.
	 */
	public boolean isConnected() {
		return sender.socket != null;
	}

	/**
	 * @return remote core state
	 */
	public int getRemoteState() {
		return remoteState;
	}

	/**
	 * @return synchronization frequency
	 */
	public int getSyncFreq() {
		return syncFreq;
	}

	/**
	 * @return host (self) address
	 */
	public InetAddress getHostAddress() {
		return hostAddress;
	}

	/**
	 * @return peer (opponent) address
	 */
	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	/**
	 * @return current sent input data
	 */
	public int getCurrentInput() {
		SyncEntry entry = findLatest(sentEntries);
		if (entry == null) {
			return 0;
		}

		for (int i = 0; i < receivedEntries.length; i++) {
			if (entry.frameNo == receivedEntries[i].frameNo) {
				return entry.input | receivedEntries[i].input;
			}
		}
		return 0;
	}

	/**
	 * @return latest snet frame number
	 */
	public int getLatestSentFrame() {
		SyncEntry entry  = findLatest(sentEntries);
		if (entry == null) {
			return -1;
		}

		return entry.frameNo;
	}

	/**
	 * @return latest receive frame number
	 */
	public int getLatestReceivedFrame() {
		SyncEntry entry = findLatest(receivedEntries);
		if (entry == null) {
			return -1;
		}

		return entry.frameNo;
	}

	/**
	 * @return state to display
	 */
	public int getDisplayState() {
		if (state != STATE_RUN) {
			return state;
		} else if (remoteState == STATE_PAUSE) {
			return STATE_PAUSE;
		} else {
			return STATE_RUN;
		}
	}

	/**
	 * Sets synchronization frequency. Ignored while connected as client.
	 * @param target Synchronization frequency
	 */
	public void setSyncFreq(int target) {
		if (isConnected() && !isServer) {
			return;
		}
		syncFreq = target;
		if (syncFreq == 0) {
			syncFreq = 1;
		}
		log("[setSyncFreq] change server Synchronization frequency=" + syncFreq);
	}

	/**
	 * Sets local core state.
	 * @param target Core State
	 */
	public boolean setState(int target, boolean isSendCommand) {
		if (state == target) {
			return true;
		}
		state = target;
		log("[setState] new state=" + state);
		if (isSendCommand) {
			return sendNotifyState();
		}
		return true;
	}

	/**
	 * @return the syncIndex
	 */
	public int getSyncIndex() {
		return syncIndex;
	}

	/**
	 * Advances sync index;
	 */
	public void advanceSyncIndex() {
		syncIndex = (syncIndex + 1) % syncFreq;
		frameCount++;
	}

	/**
	 * Marks the session as stopped.
	 */
	public void stop() {
		this.stopped = true;
		if (this.abortFlag != null) {
			this.abortFlag.abort();
		}
	}

	/**
	 * Closes network sockets.
	 */
	private void closeSockets() {
		this.receiver.close();
		this.sender.close();
	}

	/**
	 * Deletes all files in {@link #cacheDir}.
	 */
	private void clearCacheFiles() {
		File dir = new File(cacheDir);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/////////////////////////////////////////////////////////////
	//
	// Session
	//
	////////////////////////////////////////////////
	/**
	 * Resets the session state and opens the sockets.
	 */
	public boolean start(boolean server, MulticastSocket rs, MulticastSocket es, InetAddress self, InetAddress opponent, int port, int syncFreq) {
		this.stopped = false;
		this.isServer = server;
		this.errorCode = CMP_NORMAL;
		// status
		this.state = STATE_PAUSE;
		this.remoteState = STATE_PAUSE;

		hostAddress = self;
		peerAddress = opponent;

		if (!receiver.open(rs)) {
			abort();
			return false;
		}
		if (!sender.open(es, opponent, port)) {
			abort();
			return false;
		}
		setSyncFreq(syncFreq);
		return true;
	}

	/**
	 * Does emergency stop and close sockets.
	 */
	public void abort() {
		// stop now
		stop();
		// close socket
		closeSockets();
	}

	public int receiveCommandInPause() {
		int cmd = receiver.receiveCommand();
		switch (cmd) {
		case CMD_ID_NULL:
			break;

		case CMD_ID_ERROR:
			log("[receiveCommandInPause] CMD_ID_ERROR code=" + this.errorCode);
			break;

		case CMD_ID_NOTIFYSTATE:
		{
			boolean result = receiver.receiveNotifyState();
			if (result) {
				log("[receiveCommandInPause] CMD_ID_NOTIFYSTATE state=" + this.remoteState);
			} else {
				log("[receiveCommandInPause] CMD_ID_NOTIFYSTATE failed code=" + this.errorCode);
				cmd = -1;
			}
		}
		break;

		case CMD_ID_FRAMESYNC:
			log("[receiveCommandInPause] CMD_ID_FRAMESYNC");
			receiver.receiveFrameSync();
			break;

		case CMD_ID_STARTREQ:
			setErrorCode(CMP_STARTREQ);
			break;

		default:
			log("[receiveCommandInPause] invalid command, " + cmd);
			cmd = CMD_ID_NULL;
			break;
		}
		return cmd;
	}

	public int receiveCommandInRun() {
		int cmd = receiver.receiveCommand();
		switch (cmd) {
		case CMD_ID_NULL:
			break;
		case CMD_ID_ERROR:
			log("[receiveCommandInRun] CMD_ID_ERROR code=" + this.errorCode);
			break;

		case CMD_ID_NOTIFYSTATE:
		{
			boolean result = receiver.receiveNotifyState();
			if (result) {
				log("[receiveCommandInRun] CMD_ID_NOTIFYSTATE state=" + this.remoteState);
			} else {
				log("[receiveCommandInRun] CMD_ID_NOTIFYSTATE failed code=" + this.errorCode);
				cmd = -1;
			}
		}
		break;

		case CMD_ID_FRAMESYNC:
			log("[receiveCommandInRun] CMD_ID_FRAMESYNC");
			receiver.receiveFrameSync();
			break;

		case CMD_ID_STARTREQ:
			setErrorCode(CMP_STARTREQ);
			break;

		default:
			log("[receiveCommandInRun] invalid command, " + cmd);
			cmd = CMD_ID_NULL;
			break;
		}
		return cmd;
	}

	/**
	 * Sends a start request to the peer.
	 */
	public boolean sendStartCommand() {
		if (sender.sendEmptyCommand(CMD_ID_STARTREQ) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the local input of the current frame and sends the sync entries.
	 * @param localInput : local input
	 * @return true if sent, false on network error
	 */
	public boolean sendInput(int localInput) {
		localInput = remapInputBits(localInput);
		// look for the entry with same frame number
		int index = -1;
		for (int i = 0; i < sentEntries.length; i++) {
			if (sentEntries[i].frameNo == -1) {
				// sendEntry of uninitialize
				continue;
			}
			if (sentEntries[i].frameNo == frameCount) {
				log("[sendFrameSync] already sent, " + this.frameCount);
				return sender.sendFrameSync(sentEntries);
			}
		}
		// look for and use the oldest entry in order to send
		int oldest = Integer.MAX_VALUE;
		for (int i = 0; i < sentEntries.length; i++) {
			if (sentEntries[i].frameNo < oldest) {
				oldest = sentEntries[i].frameNo;
				index = i;
			}
		}

		// change index to send
		sentEntries[index].frameNo = frameCount;
		sentEntries[index].input = localInput;
		return sender.sendFrameSync(sentEntries);
	}

	public boolean sendSyncFrames() {
		return sender.sendFrameSync(sentEntries);
	}

	/**
	 * Transmits status changed notice.
	 */
	public boolean sendNotifyState() {
		if (sender.sendNotifyState(state) == false) {
			return false;
		}
		return true;
	}

	/////////////////////////////////////////////////////////////
	//
	// State transfer
	//
	////////////////////////////////////////////////
	/**
	 * @return the file that a transferred state is kept in
	 */
	public String getSyncFile() {
		return cacheDir + "/sync.state";
	}

	/**
	 * Sends a file in pieces, each sent again until the peer acknowledges it. The state notice
	 * goes with the first piece, so that a peer not receiving yet starts to. stop() aborts it.
	 */
	public boolean sendFile(String path) {
		abortFlag = new AbortFlag();
		MulticastSocket socket = receiver.socket;
		try {
			byte[] data = Files.readAllBytes(new File(path).toPath());
			int count = Math.max(1, (data.length + DATA_SIZE - 1) / DATA_SIZE);
			ByteBuffer out = ByteBuffer.allocate(DATA_SIZE + 20);
			ByteBuffer in = ByteBuffer.allocate(DATA_SIZE + 20);
			DatagramPacket reply = new DatagramPacket(in.array(), in.capacity());
			long deadline = System.currentTimeMillis() + TRANSFER_TIMEOUT;
			for (int i = 0; i < count; i++) {
				int length = Math.min(DATA_SIZE, data.length - i * DATA_SIZE);
				out.clear();
				out.putInt(SYNCODE).putInt(CMD_ID_DATA).putInt(i).putInt(count).putInt(length);
				out.put(data, i * DATA_SIZE, length);
				do {
					if (stopped || abortFlag.isAborted() || System.currentTimeMillis() > deadline
							|| (i == 0 && !sendNotifyState())) {
						setErrorCode(CMP_NETERROR);
						return false;
					}
					sendTransfer(out);
				} while (receiveTransfer(socket, reply, in) != CMD_ID_DATAACK || in.getInt() != i);
			}
			return true;
		} catch (IOException e) {
			log("[sendFile] Exception, " + e.getMessage());
			setErrorCode(CMP_NETERROR);
			return false;
		} finally {
			abortFlag = null;
		}
	}

	/**
	 * Receives a file that the peer sends with sendFile, acknowledging each piece.
	 */
	public boolean receiveFile(String path) {
		abortFlag = new AbortFlag();
		MulticastSocket socket = receiver.socket;
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ByteBuffer in = ByteBuffer.allocate(DATA_SIZE + 20);
			ByteBuffer ack = ByteBuffer.allocate(12);
			DatagramPacket packet = new DatagramPacket(in.array(), in.capacity());
			long deadline = System.currentTimeMillis() + TRANSFER_TIMEOUT;
			int expected = 0;
			int count = 1;
			while (expected < count) {
				if (stopped || abortFlag.isAborted() || System.currentTimeMillis() > deadline) {
					setErrorCode(CMP_NETERROR);
					return false;
				}
				if (receiveTransfer(socket, packet, in) != CMD_ID_DATA) {
					continue;
				}
				int index = in.getInt();
				if (index == expected) {
					count = in.getInt();
					int length = in.getInt();
					data.write(in.array(), in.position(), length);
					expected++;
				}
				if (index < expected) {
					ack.clear();
					ack.putInt(SYNCODE).putInt(CMD_ID_DATAACK).putInt(index);
					sendTransfer(ack);
				}
			}
			Files.write(new File(path).toPath(), data.toByteArray());
			return true;
		} catch (IOException e) {
			log("[receiveFile] Exception, " + e.getMessage());
			setErrorCode(CMP_NETERROR);
			return false;
		} finally {
			abortFlag = null;
		}
	}

	private void sendTransfer(ByteBuffer data) throws IOException {
		sender.socket.send(new DatagramPacket(data.array(), data.position(), sender.packet.getSocketAddress()));
	}

	/**
	 * @return the command of the next packet, with in positioned after it, or CMD_ID_NULL on timeout
	 */
	private int receiveTransfer(MulticastSocket socket, DatagramPacket packet, ByteBuffer in) throws IOException {
		try {
			packet.setLength(in.capacity());
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return CMD_ID_NULL;
		}
		in.clear();
		if (packet.getLength() < 12 || in.getInt() != SYNCODE) {
			return CMD_ID_ERROR;
		}
		return in.getInt();
	}

	// moves the input to player 1's bits on the server and to player 2's bits on the client
	private int remapInputBits(int inputBits) {
		final int[] player1Bits = {
			(1 << 6),
			(1 << 7),
			(1 << 4),
			(1 << 5),
			(1 << 0),
			(1 << 1),
			(1 << 2),
			(1 << 3),
			(0),
			(0),
			(0),
			(0),
		};

		final int[] player2Bits = {
			(1 << 14),
			(1 << 15),
			(1 << 12),
			(1 << 13),
			(1 << 8),
			(1 << 9),
			(1 << 16),
			(1 << 17),
			(0),
			(0),
			(0),
			(0),
		};

		if (isServer) {
			for (int i = 0; i < player2Bits.length; i++) {
				if ((inputBits & player2Bits[i]) != 0) {
					inputBits &= ~player2Bits[i];
					inputBits |= player1Bits[i];
				}
			}
		} else {
			for (int i = 0; i < player1Bits.length; i++) {
				if ((inputBits & player1Bits[i]) != 0) {
					inputBits &= ~player1Bits[i];
					inputBits |= player2Bits[i];
				}
			}
		}
		return inputBits;
	}

	/**
	 * Receives data packet for each frame.
	 */
	public class Receiver {
		private ByteBuffer buffer = null;
		private DatagramPacket packet = null;
		private MulticastSocket socket = null;

		private boolean open(MulticastSocket sk) {
			socket = sk;
			try {
				socket.setSoTimeout((int) NetPlaySession.SYNC_TIMEOUT);

				buffer = ByteBuffer.allocate(128);
				buffer.order(ByteOrder.BIG_ENDIAN);
				packet = new DatagramPacket(buffer.array(), buffer.capacity());
				return true;
			} catch (SocketException e) {
			}
			return false;
		}

		private synchronized void close() {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			clearCacheFiles();
		}

		public int receiveCommand() {
			try {
				socket.receive(packet);
				buffer.position(0);
				int syncode = buffer.getInt();
				if (syncode != NetPlaySession.SYNCODE) {
					setErrorCode(NetPlaySession.CMP_BADPACKET);
					log("[EmuInputStream.getCommand] invalid syncode=" + syncode);
					return CMD_ID_ERROR;
				}
				return buffer.getInt();

			} catch (SocketTimeoutException e) {
				return CMD_ID_NULL;
			} catch (Exception e) {
				log("[getCommand] Exception, " + e.getMessage());
				setErrorCode(NetPlaySession.CMP_NETERROR);
				return CMD_ID_ERROR;
			}
		}

		public boolean receiveNotifyState() {
			int value = buffer.getInt(); // version
			if (value != versionCode) {
				setErrorCode(NetPlaySession.CMP_MISMATCH);
				return false;
			}
			remoteState = buffer.getInt(); // state
			int freq = buffer.getInt(); // frequency
			if (!isServer) {
				if (syncFreq != freq) {
					syncFreq = freq;
					log("[receiveNotifyState] change client Synchronization frequency=" + syncFreq);
				}
			}

			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining()) {
				setErrorCode(NetPlaySession.CMP_MISMATCH);
				return false;
			}
			String target = new String(buffer.array(), buffer.position(), length);
			if (gameName.equals(target) == false) {
				// If game data is not same, status is error
				setErrorCode(NetPlaySession.CMP_MISMATCH);
				return false;
			}
			return true;
		}

		public void receiveFrameSync() {
			int entryNo = Math.min(buffer.getInt(), receivedEntries.length);
			for (int i = 0; i < entryNo; i++) {
				receivedEntries[i].frameNo = buffer.getInt();
				receivedEntries[i].input = buffer.getInt();
				log("[receiveFrameSync] receive, " + receivedEntries[i].frameNo + " / " + receivedEntries[i].input);
			}
		}
	};

	/**
	 * Sends data packet for each frame.
	 */
	public class Sender {
		private ByteBuffer buffer = null;
		private DatagramPacket packet = null;
		private MulticastSocket socket = null;

		private boolean open(MulticastSocket serverSocket, InetAddress address, int port) {
			socket = serverSocket;
			try {
				socket.setTrafficClass(0x14);
			} catch (SocketException e) {
			}
			this.buffer = ByteBuffer.allocate(128);
			buffer.order(ByteOrder.BIG_ENDIAN);
			this.packet = new DatagramPacket(buffer.array(), buffer.capacity(), address, port);
			return true;
		}

		private void close() {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

		private void send() throws IOException {
			socket.send(packet);
		}

		/**
		 * Sends version, state, synchronization frequency and game name to the peer.
		 */
		private boolean sendNotifyState(int syncState) {
			try {
				byte[] nameBytes = gameName.getBytes();
				buffer.position(0);
				buffer.putInt(NetPlaySession.SYNCODE);
				buffer.putInt(NetPlaySession.CMD_ID_NOTIFYSTATE);
				buffer.putInt(versionCode);
				buffer.putInt(syncState);
				buffer.putInt(syncFreq);
				buffer.putInt(nameBytes.length);
				buffer.put(nameBytes, 0, nameBytes.length);
				send();
				log("[sendNotifyState] send, state=" + syncState);
				return true;
			} catch (Exception e) {
				log("[sendNotifyState] Exception, " + e.getMessage());
				setErrorCode(CMP_NETERROR);
				return false;
			}
		}

		private boolean sendFrameSync(SyncEntry[] entries) {
			try {
				buffer.position(0);
				buffer.putInt(NetPlaySession.SYNCODE);
				buffer.putInt(NetPlaySession.CMD_ID_FRAMESYNC);
				buffer.putInt(entries.length);
				for (int i = 0; i < entries.length; i++) {
					buffer.putInt(entries[i].frameNo);
					buffer.putInt(entries[i].input);
					log("[sendFrameSync] send, " + entries[i].frameNo + " / " + entries[i].input);
				}
				// sent three times
				for (int i = 0; i < 3; i++) {
					send();
				}
				return true;
			} catch (Exception e) {
				log("[sendFrameSync] Exception, " + e.getMessage());
				setErrorCode(CMP_NETERROR);
				return false;
			}
		}

		private boolean sendEmptyCommand(int cmdId) {
			try {
				buffer.position(0);
				buffer.putInt(NetPlaySession.SYNCODE);
				buffer.putInt(cmdId);
				send();
				return true;
			} catch (Exception e) {
				log("[sendEmptyCommand] Exception, " + e.getMessage());
				setErrorCode(CMP_NETERROR);
				return false;
			}
		}
	};


	/////////////////////////////////////////////////////////////
	//
	// Status reset
	//
	////////////////////////////////////////////////
	/**
	 * Clears all data.
	 */
	public void resetSyncEntries() {
		syncIndex = 0;
		frameCount = 0;

		for (int i = 0; i < sentEntries.length; i++) {
			sentEntries[i].frameNo = -1;
			sentEntries[i].input = -1;
		}
		for (int i = 0; i < receivedEntries.length; i++) {
			receivedEntries[i].frameNo = -1;
			receivedEntries[i].input = -1;
		}
	}

	private void setErrorCode(int code) {
		this.errorCode = code;
	}

	private SyncEntry findLatest(SyncEntry[] list) {
		long latest= -1;
		SyncEntry entry = null;
		for (int i = 0; i < list.length; i++) {
			if (list[i].frameNo > latest) {
				latest = list[i].frameNo;
				entry = list[i];
			}
		}
		return entry;
	}

	private class SyncEntry {
		int frameNo;
		int input;
	}

	////////////////////////////////////////
	private void log(String msg) {
	}
}

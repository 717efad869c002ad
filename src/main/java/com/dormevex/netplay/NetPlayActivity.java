/*
 * Adds two-player network play to the emulator screen. Choosing player 1 or 2 starts NetConnector
 * hosting or joining, with the loaded ROM's CRC as match value and a progress dialog shown. Its
 * 20102, 20100 and 20101 messages arrive in handleEmulatorMessage, and 20100 hands the discovered
 * sockets and addresses to NetPlaySession.start. While connected, onFrame picks a handler by
 * display state: idle and run exchange pause state and inputs with the peer, while send and
 * receive move a saved game between the two sides. disconnect tears down both objects and is
 * reached from the menu, the dialog, errors and onDestroy.
 */
package com.dormevex.netplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.common.MainActivity;
import com.dormevex.common.PrefUtils;
import com.dormevex.engine.EngineFiles;
import com.dormevex.engine.NesEngine;
import com.visualboy.advanced.nes.emulator.R;

public class NetPlayActivity extends MainActivity
{
    /**
     * True from disconnect until the next startSession or successful connect; it makes showError
     * drop error details and ends the input wait in syncInputs.
     */
    private boolean closing = false;
    /**
     * Default 5 matches the preference default read in loadPreferences and passed to
     * session.start.
     */
    private int syncFrequency = 5;
    private NetPlaySession session = null;
    private NetConnector connector = null;
    private ProgressDialog connectDialog = null;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_net, menu);
        
        menu.findItem(R.id.menu_main_cheat).setVisible(cheatEnabled);
        if (session.isConnected()) {
            menu.findItem(R.id.menu_main_netplay).setVisible(false);
            menu.findItem(R.id.menu_main_fastforward).setVisible(false);
            menu.findItem(R.id.menu_main_cheat).setVisible(false);
        } else {
            menu.findItem(R.id.menu_main_netdisconnect).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The base class gets the first chance at every item; only items it leaves unhandled reach
    	// the net play cases.
    	if (super.onOptionsItemSelected(item)) {
    		return true;
    	}
        
        switch (item.getItemId()) {
        case R.id.menu_main_netplay:
            // Net play is refused while any cheat entry is enabled.
            if (isCheatActive()) {
                Toast.makeText(this, R.string.msg_net_error_cheat
                    , Toast.LENGTH_SHORT).show();
            } else {
                showPlayerSelect();
            }
            return true;
        case R.id.menu_main_netdisconnect:
            disconnect();
            return true;
        }
        return false;
    }

    @Override
    protected void handleEmulatorMessage(Message msg)
    {
        switch (msg.what) {
        // Posted by notifyDisconnected from the frame path; every case here still passes the
        // message on to the base handler afterwards.
        case 20200:
            showError(R.string.msg_net_disconnected);
            disconnect();
            super.handleEmulatorMessage(msg);
            break;
        case 20201:
            // 20201 and 20202 bracket a save-state transfer: the game is suspended and the dialog
            // names who sends to whom.
            suspendGame();
            connectDialog.setMessage(getSyncMessage());
            connectDialog.show();
            super.handleEmulatorMessage(msg);
            break;
        case 20202:
            connectDialog.dismiss();
            super.handleEmulatorMessage(msg);
            break;
        case 20100:
            closing = false;
            // The sockets the connector left open become the session's; the host then starts in
            // send state 2 so its game is copied to the joiner, who waits in idle state 0.
            if (session.start(connector.isHosting(), connector.getDiscoverySocket()
                , connector.getBroadcastSocket(), connector.getLocalAddress()
                , connector.getPeerAddress(), connector.getPeerPort(), syncFrequency)) {

                // net play always runs at normal speed
                speedController.setSpeed(1.0f);

                session.setState(connector.isHosting() ? 2 : 0, false);
            } else {
                showError(R.string.msg_net_connection_fail);
                disconnect();
            }
            super.handleEmulatorMessage(msg);
            break;
        case 20101:
            // A failure the user caused through cancel shows no toast.
            if (!connector.isCancelled()) {
                Toast.makeText(this, R.string.msg_net_connection_fail
                    , Toast.LENGTH_SHORT).show();
            }
            disconnect();
            super.handleEmulatorMessage(msg);
            break;
        case 20102:
            // The worker has found the local address by now, so the text is rebuilt to include it;
            // at startSession the address was still null and shown as an empty string.
            connectDialog.setMessage(getConnectMessage(connector.isHosting()));
            super.handleEmulatorMessage(msg);
            break;
        default:
            super.handleEmulatorMessage(msg);
            break;
        }
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // Both sides must pass the same name, since NetConnector rejects packets whose name field
        // differs.
        connector = new NetConnector(this, handler, "Pixel Arcade");
        session = new NetPlaySession(this, "Pixel Arcade");
        
        connectDialog = new ProgressDialog(this);
        // Back and outside touches do not dismiss it; the Cancel button runs disconnect, which
        // cancels the connector and dismisses the dialog.
        connectDialog.setCancelable(false);
        connectDialog.setButton(DialogInterface.BUTTON_NEGATIVE
            , getString(R.string.button_cancel)
            , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    disconnect();
                }
            });
    }
    
    @Override
    protected void releaseComponents()
    {
    	super.releaseComponents();
        connector = null;
        session = null;
    }
    
    @Override
    public void onDestroy()
    {
        // Stops any connection attempt or session before the base teardown runs.
        disconnect();
        super.onDestroy();
    }

    private void disconnect()
    {
        // Set first so any failure reported during teardown shows only the plain message. The
        // order is: stop the connector's worker, stop the session, send the start command while
        // still connected, then abort and close the sockets shared by both objects.
        closing = true;
        connector.cancel();
        session.stop();
        closeSessionAndWait();
        session.abort();
        connector.closeSockets();
        connectDialog.dismiss();
    }

    private void showPlayerSelect()
    {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.menu_main_netplay);
        dlg.setNegativeButton(R.string.button_cancel, null);
        dlg.setItems(new String[] { getString(R.string.title_net_player1)
                , getString(R.string.title_net_player2) }
            , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Index 0 (player 1) hosts, and index 1 (player 2) joins.
                    startSession(which == 0);
                    dialog.dismiss();
                }
            });
        dlg.show();
    }

    private String getConnectMessage(boolean hosting)
    {
        return String.format(getString(hosting ? R.string.msg_net_connect_player1
                : R.string.msg_net_connect_player2)
            , connector.getLocalAddress() == null ? "" : connector.getLocalAddress()
                .getHostAddress());
    }

    private String getSyncMessage()
    {
        // Display state 2 means this side sends; both strings receive the host address first, then
        // the peer's.
        return String.format(getString(session.getDisplayState() == 2 ? R.string.msg_net_send_data
                : R.string.msg_net_receive_data), session.getHostAddress()
            .getHostAddress(), session.getPeerAddress().getHostAddress());
    }

    private void startSession(boolean hosting)
    {
        // No session starts while no NES ROM is loaded.
        if (!NesEngine.isOpened()) {
            return;
        }
        
        closing = false;
        // The ROM CRC becomes the match value, so only a peer whose loaded ROM has the same CRC
        // passes the connector's packet check.
        int crc = NesEngine.getROMCRC();
        connectDialog.setMessage(getConnectMessage(hosting));
        if (hosting) {
            connectDialog.show();
            connector.startHosting(crc);
        } else {
            connectDialog.show();
            connector.startJoining(crc);
        }
    }

    private void closeSessionAndWait()
    {
        // Only a connected session is touched: the game is suspended, then the start command is
        // sent from a separate thread that this thread waits on before returning.
        if (session.isConnected()) {
            suspendGame();
            Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        session.sendStartCommand();
                    }
                });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    private void showError(int defMessage)
    {
        int msg = 0;
        // Code 1 shows nothing at all, and codes 2 and 5 share the I/O text. An unlisted code
        // leaves msg at 0, which, like closing, shows only the default message. For example, code
        // 3 while not closing shows the default text, a newline, then the peer-disconnect text.
        switch (session.getErrorCode()) {
        case 1:
            return;
        case 2:
        case 5:
            msg = R.string.msg_net_error_ioerror;
            break;
        case 3:
            msg = R.string.msg_net_error_disconnected_by_peer;
            break;
        case 4:
            msg = R.string.msg_net_error_mismatch_version;
            break;
        default:
            break;
        }
        if (closing || msg == 0) {
            Toast.makeText(this, defMessage, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(defMessage) + "\n" + getString(msg)
                , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Display state 2: saves the game and sends it to the peer, then waits in state 0 for the
     * lockstep to start again. 20201 and 20202 show and hide the transfer dialog.
     */
    private boolean sendSyncData()
    {
        handler.sendEmptyMessage(20201);
        String file = session.getSyncFile();
        // The save is written before sending, and a failed save skips the send.
        boolean result = saveStateFile(file) && session.sendFile(file);
        handler.sendEmptyMessage(20202);
        session.setState(0, false);
        return result;
    }

    /**
     * Display state 3: receives the peer's game and loads it as it is, without putting the
     * session back into the send state as a player's own load does.
     */
    private boolean receiveSyncData()
    {
        handler.sendEmptyMessage(20201);
        String file = session.getSyncFile();
        boolean result = session.receiveFile(file) && super.loadStateFile(file);
        handler.sendEmptyMessage(20202);
        session.setState(0, false);
        return result;
    }

    /**
     * This does not tear down the UI itself. It posts 20200, so the error toast and disconnect run
     * in handleEmulatorMessage on the handler's thread.
     */
    private void notifyDisconnected()
    {
        // The start command goes out before abort, while the session can still send it.
        session.sendStartCommand();
        session.abort();
        handler.sendEmptyMessage(20200);
        Thread.yield();
    }

    private boolean handleSendState()
    {
        if (!sendSyncData()) {
            notifyDisconnected();
        }
        // Sync entries are reset whether or not the transfer worked, and true is returned either
        // way.
        session.resetSyncEntries();
        return true;
    }

    private boolean handleReceiveState()
    {
        if (!receiveSyncData()) {
            notifyDisconnected();
        }
        session.resetSyncEntries();
        return true;
    }

    /**
     * Idle state polls the peer's commands. A result of -1 or 2 ends the session. A result of 1
     * switches to the receive state (3) only when the peer is in the send state (2). The local
     * pause flag is then reported as state 1 when running or 0 when suspended.
     */
    private boolean handleIdleState()
    {
        // When applyRunningRequest reports no change, the peer's commands are polled; a pending
        // change skips polling and is reported below.
        if (!applyRunningRequest()) {
            if (!running) {
                gameView.refresh();
            }
            int cmd = session.receiveCommandInPause();
            if (cmd == -1) {
                notifyDisconnected();
            } else {
                switch (cmd) {
                case 1:
                    // A peer in send state 2 means its game is coming next, so this side moves to
                    // receive state 3 and skips the report below.
                    if (session.getRemoteState() == 2) {
                        session.setState(3, false);
                        return true;
                    } 
                    break;
				case 2:
					notifyDisconnected();
					break;
				default:
					break;
                }
            }
        }
        // This report runs on every idle call that is not switching to state 3, including after
        // command 2 or -1 has already posted a disconnect.
        int state = !running ? 1 : 0;
        if (!session.setState(state, true)) {
            notifyDisconnected();
            return true;
        } else {
            return true;
        }
        
    }

    /**
     * A pause change is reported to the peer first and uses up the call. While suspended, each call
     * sleeps 10 ms instead of spinning.
     */
    private boolean handleRunState()
    {
        if (applyRunningRequest()) {
            if (session.setState(!running ? 1 : 0, true)) {
                return true;
            } else {
                notifyDisconnected();
            }
            return true;
        }
        if (running) {
            speedController.sleep(10L);
            return true;
        }
        // Input is the bitwise union of on-screen and external keys. The frame runs only when
        // syncInputs returns true, and it uses the session's current input rather than keyState
        // directly; the sync index then advances.
        if (syncInputs(gameView.getKeyState() | inputHandler.getKeyState())) {
        	speedController.beginFrame();
            boolean eval = runFrame(session.getCurrentInput());
            speedController.endFrame();
            session.advanceSyncIndex();
            return eval;
        }
        return true;
    }

    private boolean syncInputs(int keyState)
    {
        // With a non-zero sync index only sendSyncFrames is called and there is no wait; the full
        // send-and-wait exchange happens only at index 0.
        if (session.getSyncIndex() != 0) {
            if (session.sendSyncFrames()) {
                return true;
            } else {
                notifyDisconnected();
                return false;
            }
        }

        if (!session.sendInput(keyState)) {
            notifyDisconnected();
            return false;
        }
        // Start of the server's three-second limit: a server that begins waiting at 1000 ms and
        // still lacks the input at 4001 ms has waited 3001 ms, over 3000, and drops to state 2.
        long syncStartTime = System.currentTimeMillis();

        // While the peer's input for this frame has not arrived, its commands are read and the
        // input is sent again.
        while (session.getLatestSentFrame() != session.getLatestReceivedFrame()) {
            // Leaving synced running or starting to close ends the wait with false, so no frame
            // runs.
            if (isRunningSynced() && !closing) {
                // the server gives up waiting after three seconds and resends its state
                if (!session.isServer() || System.currentTimeMillis() - syncStartTime <= 3000L) {
                    // -1 and 2 end the session; 0 triggers another send of this frame's input; 1
                    // switches to receive state 3 only if the peer is in send state 2; any other
                    // result keeps waiting. Clients never hit the time limit.
                    switch (session.receiveCommandInRun()) {
                    case -1:
                    case 2:
                        notifyDisconnected();
                        return false;

                    case 0:
                        if (session.sendInput(keyState)) {
                            break;
                        }
                        notifyDisconnected();
                        return false;

                    case 1:
                        if (session.getRemoteState() != 2) {
                            return false;
                        }
                        session.setState(3, false);
                        return false;

                    default:
                        break;
                    }
                    continue;
                }
                // After three seconds without the peer's input, the server sends its state again.
                session.setState(2, false);
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onPauseChanged()
    {
        if (session.isConnected()) {
            // States 2 and 3 keep their state; a pause change is reported to the peer only from
            // idle or run.
            switch (session.getDisplayState()) {
            case 2:
            case 3:
                break;
            default:
                if (!session.setState(!running ? 1 : 0, true)) {
                    notifyDisconnected();
                }
                break;
            }
        }
    }

    /**
     * Without a connection the base frame loop runs unchanged. When connected, the display state
     * picks the handler: 0 idle, 1 run, 2 send, 3 receive. frameSemaphore is released after every
     * connected call, and an unknown state returns false.
     */
    @Override
    public boolean onFrame()
    {
    	if (!session.isConnected()) {
    		return super.onFrame();
    	}

    	boolean result = false;
		switch (session.getDisplayState())
		{
		case 0:
		    result = handleIdleState();
		    break;

		case 1:
		    result = handleRunState();
		    break;

		case 2:
		    result = handleSendState();
		    break;

		case 3:
			result = handleReceiveState();
		    break;
		}
		frameSemaphore.release();
		
		return result;
    }

    @Override
    protected void resetGame()
    {
        super.resetGame();
        // A reset while connected switches to send state 2, so the fresh game is copied to the
        // peer.
        if (session.isConnected()) session.setState(2, false);
    }

    @Override
    protected boolean loadStateFile(String file)
    {
        if (super.loadStateFile(file)) {
            if (session.isConnected()) {
            	// A player's own load is sent to the peer the same way; receiveSyncData calls the
            	// base method to bypass this.
            	session.setState(2, false);
            }           
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (session.isConnected()) {
        	// Every result from another activity, whatever its request code, sends the game to the
        	// peer again.
        	session.setState(2, false);
        }
    }

    @Override
    public void setSpeed(float speed)
    {
        if (session.isConnected()) {
            // Speed stays fixed while connected; the request only shows a notice.
            Toast.makeText(this, R.string.msg_net_set_speed, Toast.LENGTH_SHORT).show();
        } else {
            super.setSpeed(speed);
        }
    }

    @Override
    protected void loadCheats()
    {
        if (session.isConnected()) {
            // While connected, the cheat manager is reset and the engine's cheat file loaded here
            // instead of through the base method.
            cheatManager.reset(true);
    		cheatManager.load(EngineFiles.getCheatFile(), false);
        } else {
            super.loadCheats();
        }
    }

    @Override
    protected void loadPreferences()
    {
        super.loadPreferences();
        syncFrequency = PrefUtils.getInt(this
            , R.string.pref_key_network_sync_freq, 5);
        // Only a changed value touches the session; if this side is the connected server, it then
        // resends its game through state 2.
        if (session.getSyncFreq() != syncFrequency) {
            session.setSyncFreq(syncFrequency);
            if (session.isConnected() && session.isServer())
                session.setState(2, false);
        }
    }

    public static void setDefaultSyncFrequency(Context ctx)
    {
    	// Base preferences are reset first, then the sync frequency is written back to 5.
    	MainActivity.resetPreferences(ctx);
    	
        PrefUtils.setInt(ctx, R.string.pref_key_network_sync_freq, 5);
    }
    
    private boolean isCheatActive()
    {
        if (!cheatEnabled)
            return false;
        // Returns true on the first enabled entry; with cheats disabled the list is never checked.
        for (int i = 0; i < cheatManager.getCount(); i++)
            if (cheatManager.get(i).enabled)
                return true;
        return false;
    }

}

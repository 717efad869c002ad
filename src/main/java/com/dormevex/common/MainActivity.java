/*
 * Runs one NES game session on Android. It opens a ROM through EmuService, builds the video,
 * audio, input, cheat and speed components, and drives frames from an EmulationThread whose
 * onFrame callback calls runFrame, which hands merged key state and buffers to NesEngine and
 * routes the result to audio and the game view. The UI thread and the emulation thread share a
 * pause flag guarded by runLock: suspendGame and resumeGame post a request and wait until the next
 * onFrame applies it. Lifecycle callbacks pair resumeEmulation with pauseEmulation, and pausing
 * flushes save RAM and writes an auto save when frames have run since the last one. A fresh launch
 * copies the auto-save files to backups, so leaving the game can either keep the new auto save or
 * put the backup back.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.NesEngine;
import com.dormevex.engine.RomInfo;
import com.rommanager.ROMManager;
import com.visualboy.advanced.nes.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Implements EmulationCallback, so EmulationThread calls onEmulationStart, onFrame and
 * onFrameReleased on this activity; the frame callbacks share running, targetRunning and
 * stateDirty with the UI-thread methods.
 */
public class MainActivity extends Activity implements EmulationThread.EmulationCallback {
    
    protected AudioSink audioSink = null;
    protected boolean autoHideVPad = true;
    protected CheatManager cheatManager = null;
    protected DisplayMetrics displayMetrics = new DisplayMetrics();
    
    protected boolean cheatEnabled = true;
    protected boolean exiting = false;
    /**
     * Target speed for toggleFastForward; loaded from preferences and replaced whenever the speed
     * dialog picks a value other than 1.0.
     */
    protected float fastForwardSpeed = 2.0f;
    protected FrameLayout frameLayout = null;
    protected SpeedController speedController = null;
    protected boolean fullscreen = true;

    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity;
     * messages posted from the emulation thread therefore run handleEmulatorMessage there.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleEmulatorMessage(msg);
        }
    };

    protected boolean hideNavBar = true;
    protected boolean vPadHidden = false;
    protected NavBarController navBarController = null;
    protected Semaphore frameSemaphore = null;
    protected InputHandler inputHandler = null;
    protected VideoRenderer videoRenderer = null;
    protected int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    protected boolean pad2Enabled = false;
    /**
     * When true, onFrame skips emulation and sleeps; suspendGame requests true and resumeGame
     * requests false. While the loop is active only applyRunningRequest changes it; otherwise
     * setRunningRequest sets it directly.
     */
    protected boolean running = true;
    protected PopupMenu popupMenu = null;
    /**
     * Value last requested by setRunningRequest; applyRunningRequest copies it into running on the
     * emulation thread.
     */
    protected boolean targetRunning = true;
    /**
     * Set by each completed runFrame and cleared by autoSaveIfDirty, so an auto save is written
     * only when at least one frame has run since the previous one.
     */
    protected boolean stateDirty = false;
    protected boolean clockBattery = true;
    /**
     * Monitor for running and targetRunning: the UI thread waits on it in setRunningRequest and
     * the emulation thread notifies it in applyRunningRequest.
     */
    protected Object runLock = new Object();
    protected EmulationThread emulationThread = null;
    protected boolean enableToggleLR = false;
    /**
     * Frames run since openRom last opened a ROM; formatPlayTime turns it into the play time shown
     * in the exit dialog.
     */
    protected long frameCount = 0;
    protected int turboLevel = 0;

    protected GameView gameView = null;
    
    /**
     * Runs each handler message on the handler's thread. Screenshot, quick save, quick load and
     * fast-forward are bracketed by suspendGame and resumeGame, so the engine is paused while they
     * touch its state. Message ids without a case are ignored.
     */
    protected void handleEmulatorMessage(Message msg) {
        switch (msg.what) {
            case kMessageEmulationStop:
                Toast.makeText(this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
                finishWithResult(false);
                break;
            case kMessageAutoHideVPad:
                if (autoHideVPad) {
                    vPadHidden = true;                  
                    setVPadEnabled(!vPadHidden);
                }
                break;            
            case kMessageScreenshot:
                suspendGame();
                takeScreenshot();
                resumeGame();
                break;
            case kMessageQuickSave:
                suspendGame();
                quickSave();
                resumeGame();
                break;
            case kMessageQuickLoad:
                suspendGame();
                quickLoad();
                resumeGame();
                break;
            case kMessageToggleFastForward:
                suspendGame();
                toggleFastForward();
                resumeGame();
                break;
            case kMessageGameMenu:
                // The menu opens only while running is false, the state in which onFrame emulates;
                // showGameMenu then suspends the game itself.
                if (!running) {
                    showGameMenu();
                }
                break;
            case kMessageDisplayUpdate:
                // DisplayUpdate relays out only if the frame layout changed. SwapDisplayChain
                // forces a relayout and then starts the emulation loop, which is how
                // resumeEmulation gets the loop going once the display is laid out.
                if (emulationThread != null) {
                    refreshDisplay(false);
                }
                break;
            case kMessageSwapDisplayChain:
                if (emulationThread != null) {
                    refreshDisplay(true);
                    emulationThread.startLoop();
                }
                break;
            case kMessageRequestRender:
                if (gameView != null) {
                    gameView.requestRender();
                }
                break;
        }
    }

    /**
     * Must run after setContentView, because it looks up FrameLayout_main. The frame semaphore
     * starts with one permit, and onFrame releases one after each frame. VideoRenderer is built
     * before GameView and handed to it, and AudioSink is built before SpeedController.open later
     * takes it.
     */
    @SuppressLint("NewApi")
    protected void initComponents() {
        frameSemaphore = new Semaphore(1);
        frameLayout = findViewById(R.id.FrameLayout_main);
        videoRenderer = new VideoRenderer(this, 0);
        gameView = new GameView(this, frameLayout, handler, videoRenderer, false);
        audioSink = new AudioSink(this);
        inputHandler = new InputHandler(this, handler);
        cheatManager = new CheatManager();
        emulationThread = new EmulationThread(this);
        speedController = new SpeedController(this, frameLayout);
        navBarController = new NavBarController(this, frameLayout);
        // Reapplies the immersive flags when the system bars become visible again (visibility 0)
        // while the game is active, that is while running is false.
        if (DeviceUtils.supportsSystemUi()) {
            frameLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == 0 && emulationThread != null && !running) {
                        applySystemUi(true);
                    }
                }
            });
        }
    }

    /**
     * Only drops references. navBarController, videoRenderer and frameLayout stay set, and
     * onDestroy relies on that when it detaches the navigation bar afterwards.
     */
    protected void releaseComponents() {
        gameView = null;
        audioSink = null;
        inputHandler = null;
        cheatManager = null;
        emulationThread = null;
        speedController = null;
    }

    /**
     * Returns true without reopening when the engine already holds a ROM, as on activity
     * recreation, so frameCount is reset only on a fresh open. On failure it shows a toast and
     * returns false; resetEmulationState later finishes the activity if nothing is open.
     */
    protected boolean openRom(String filePath) {
        if (NesEngine.isOpened()) {
            return true;
        } else {
            if (EmuService.open(getApplicationContext(), filePath, SaveStatePaths.getStateDirectory())) {
                frameCount = 0;
                return true;
            } else {
                Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
    
    /**
     * Reads the ROM path before EmuService.close so AutoSaveUtils.save still has it after the
     * engine is closed. Does nothing when no ROM is open.
     */
    protected void autoSaveOnExit() {
        if (NesEngine.isOpened()) {
            String filePath = RomInfo.getPath();
            EmuService.close(this);
            AutoSaveUtils.save(this, filePath, true);      
        }
    }
    
    /**
     * Echoes the caller's Path extra back in the result intent, with RESULT_OK or RESULT_CANCELED
     * chosen by the flag.
     */
    protected void setResultWithPath(boolean resultOK) {
        String filePath = getIntent().getStringExtra("Path");
        Intent i = new Intent();
        i.putExtra("Path", filePath);
        setResult(resultOK ? RESULT_OK : RESULT_CANCELED, i);
    }
    
    private void finishWithResult(boolean resultOK) {
        setResultWithPath(resultOK);
        finish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the ROM is opened before initComponents, resetEmulationState checks
        // that a ROM is open, and autoLoadState runs last because loadStateFile reloads cheats
        // through the cheatManager that initComponents creates.
        super.onCreate(savedInstanceState);
        
        // Window settings
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // Set thread priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        // Open file
        String path = getIntent().getStringExtra("Path");
        boolean autoLoad = getIntent().getBooleanExtra("AutoLoad", true);
        // A fresh launch copies the auto-save files to backups before the ROM is opened, because
        // restoreAutoSave does nothing once the engine holds a ROM. On recreation the backups are
        // left alone and the auto state is always reloaded, whatever the AutoLoad extra says.
        if (savedInstanceState == null) {
            // Back up auto save files
            restoreAutoSave(path);
            // Open ROM file
            openRom(path);
        } else {
            autoLoad = true;
            // Open ROM file
            openRom(path);
        }
        
        // Initialize other components
        initComponents();
        
        // Reset emulation settings, or finish if no ROM is opened
        resetEmulationState();
        
        // Auto load state
        if (autoLoad) {
            autoLoadState();
        }
        
        // Set up navigation bar
        navBarController.attach(this);
    }
    
    /**
     * Resumes only when the window has focus; otherwise onWindowFocusChanged resumes when focus
     * returns.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (hasWindowFocus()) {
            resumeGame();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * pauseEmulation runs first while the components still exist, because it stops the loop,
     * flushes save RAM and writes the auto save. releaseComponents then drops them, and
     * autoSaveOnExit, which closes the engine, comes last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Suspend emulation
        pauseEmulation();
        // Release video
        releaseVideo();
        // Release input
        inputHandler.release();
        // Release other components
        releaseComponents();  
        // Tear down navigation bar
        navBarController.detach(this);
        
        // Auto-save
        autoSaveOnExit();
    }
    
    /**
     * pauseEmulation stops the loop and auto-saves before the view and input are paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Suspend emulation
        pauseEmulation();
        gameView.onPause();
        inputHandler.pause();
    }
    
    /**
     * The view and input resume before resumeEmulation, which opens audio, input and display and
     * posts the message that starts the loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        gameView.onResume();
        inputHandler.resume();
        // Resume emulation
        resumeEmulation();
    }
    
    /**
     * Rebuilt on every call so the cheat item follows cheatEnabled as last loaded from
     * preferences; showGameMenu also calls this to fill its pop-up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_main_cheat).setVisible(cheatEnabled);
        return true;
    }
    
    /**
     * Save and load pass their request codes to openStateList, and the answers come back through
     * onActivityResult. Each known item returns true as handled, and any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_controller:                 // Controller
                onControllerOpened();
                return true;
            case R.id.menu_main_save_state:                 // Save state
                openStateList(kRequestSaveState);
                return true;
            case R.id.menu_main_load_state:                 // Load state
                openStateList(kRequestLoadState);
                return true;
            case R.id.menu_main_reset:                      // Reset
                confirmReset();
                return true;
            case R.id.menu_main_fastforward:                // Fast forward
                showSpeedDialog();
                return true;
            case R.id.menu_main_screenshot:                 // Screenshot
                takeScreenshot();
                return true;               
            case R.id.menu_main_cheat:                      // Cheat
                openCheats();
                return true;
            case R.id.menu_main_preferences:                // Preferences
                openPreferences();
                return true;
            case R.id.menu_main_exit:                       // Exit
                exitGame();
                return true;
            default:
                return false;
        }       
    }

    /**
     * InputHandler sees the key first; only keys it does not consume reach the back-key handling
     * or the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (inputHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        
        // Back either opens the exit dialog or the game menu, depending on
        // DeviceUtils.isBackKeyExit, and in both cases reports the key as not handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (DeviceUtils.isBackKeyExit(this)) {
                exitGame();
            } else {
                showGameMenu();
            }
            return false;
        }
    
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (inputHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Gaining focus clears view and input state before resuming the game; losing focus suspends
     * it, which also auto-saves through suspendGame.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            gameView.resetState();
            inputHandler.reset();
            resumeGame();
        } else {
            suspendGame();
        }
    }
    
    protected void openPreferences() {
        Intent intent = new Intent(this, EmuPrefActivity.class);
        startActivityForResult(intent, kRequestOpenPreferences);
    }
    
    /**
     * Only kRequestSaveState sets the save flag; any other request opens the list for loading. The
     * request code returns to onActivityResult, which passes it on to onStateResult. Does nothing
     * when no ROM is open.
     */
    protected void openStateList(int request) {
        if (NesEngine.isOpened()) {
            boolean saveState = false;
            switch (request) {
                case kRequestSaveState:
                    saveState = true;
                    break;
            }
            Intent intent = new Intent(this, StateListActivity.class);           
            intent.putExtra("save", saveState);
            intent.putExtra("path", RomInfo.getPath());
            startActivityForResult(intent, request);
        }
    }

    protected void openCheats() {
        if (NesEngine.isOpened() && cheatEnabled) {
            Intent intent = new Intent(this, CheatListActivity.class);
            intent.putExtra("path", RomInfo.getPath());
            startActivityForResult(intent, kRequestOpenCheats);
        }
    }
    
    /**
     * With a ROM open, asks how to leave and appends the play time to the message. Exit with save
     * deletes the backups, so the latest auto save stands, and finishes with RESULT_OK. Exit
     * without save calls discardAutoSave, which puts the backups back over the auto-save files,
     * and finishes with RESULT_CANCELED. Cancel changes nothing. Without a ROM the activity
     * finishes at once.
     */
    protected void exitGame() {
        if (NesEngine.isOpened()) {
            String playTime = formatPlayTime();
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.msg_main_exit) + " " + playTime);
            builder.setPositiveButton(R.string.button_main_exit_with_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exiting = true;
                    deleteAutoSave();
                    ROMManager.exit(MainActivity.this);
                    finishWithResult(true);
                }
            });
            builder.setNeutralButton(R.string.button_main_exit_without_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exiting = true;
                    discardAutoSave();
                    ROMManager.exit(MainActivity.this);
                    finishWithResult(false);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        } else {
            finishWithResult(false);
        }
    }
    
    protected void confirmReset() {
        // Reset confirmation dialog
        if (NesEngine.isOpened()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_main_reset);
            builder.setMessage(R.string.msg_main_reset);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetGame();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }
    
    /**
     * Does nothing without an open ROM. R.array.title_array_speed must list its labels in the same
     * order as speedArray, because the chosen index picks from both.
     */
    protected void showSpeedDialog() {
        if (NesEngine.isOpened()) {
            // Show speed control dialog
            final float[] speedArray = new float[] {
                    0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f
            };
            float currentSpeed = speedController.getSpeed();
            // If the current speed matches no entry, index 0 (0.25) is preselected; a current
            // speed of 2.0 preselects index 3.
            int nSpeedIndex = 0;
            for (int i = 0; i < speedArray.length; i++) {
               if (currentSpeed == speedArray[i]) {
                   nSpeedIndex = i;
                   break;
               }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_main_speed);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setSingleChoiceItems(R.array.title_array_speed, nSpeedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSpeed(speedArray[which]);
                    // Picking 1.0 changes the speed but leaves the stored fast-forward speed, so
                    // toggleFastForward keeps its last non-normal value. Picking 4.0 sets the
                    // speed to 4.0 and stores 4.0 in both fastForwardSpeed and the preference.
                    if (speedArray[which] != 1.0f) {
                        fastForwardSpeed = speedArray[which];
                        PrefUtils.setFloat(MainActivity.this, R.string.pref_key_other_ff_speed2, fastForwardSpeed);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
    
    /**
     * Captures the game view and writes it as JPEG at quality 80 or as PNG at quality 100. Returns
     * false when there is no capture or the write throws; once a capture exists, the stream is
     * closed and the bitmap recycled whatever the outcome.
     */
    protected boolean saveScreenshot(String filePath, boolean jpeg) { 
        FileOutputStream out = null; 
        boolean result = false; 
    
        Bitmap bmp = gameView.captureScreen();
        if (bmp == null) return false; 
    
        try { 
            out = new FileOutputStream(filePath); 
            if (jpeg) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } else {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
            result = true;
        } catch (Exception e) {
            // Ignore
        }
        if (out != null) { 
            try {
                out.close();
            } catch (Exception e) {
                // Ignore
            } 
        }
        bmp.recycle();
        return result; 
    }
    
    /**
     * Hands the new file to the media scanner with the MIME type that matches its format; no
     * completion callback is given.
     */
    protected void scanMedia(String filePath, boolean jpeg) {
        String[] paths = new String[] { filePath };
        String[] mimeTypes = new String[] { jpeg ? "image/jpeg" : "image/png" };
        MediaScannerConnection.scanFile(
                getApplicationContext(), paths, mimeTypes, null);
            
    }
    
    protected void takeScreenshot() {
        if (NesEngine.isOpened()) {
            // Screenshots go into a screenshot folder under external storage, created on first
            // use; if it neither exists nor can be made, an error toast is shown instead.
            String basePath = Environment.getExternalStorageDirectory() + "/screenshot";
            File dir = new File(basePath);
            if (dir.exists() || dir.mkdir()) {
                // Picks the first unused name: ROM-1.png, then ROM-2.png if that exists, and so
                // on, and saves a PNG there. The loop stops at the first free name whether or not
                // the save succeeds.
                int nIndex = 1;
                while (true) {
                    String fileName = NesEngine.getROMName() + "-" + nIndex + ".png";
                    File file = new File(basePath + "/" + fileName);
                    if (!file.exists()) {
                        if (saveScreenshot(basePath + "/" + fileName, false)) {
                            scanMedia(basePath + "/" + fileName, false);
                            Toast.makeText(this, String.format(getString(R.string.msg_main_format_save_screenshot), fileName), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    nIndex++;
                }
            } else {
                Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Empty hook for the cheat screen's result; cheats are reloaded by loadCheats on each
     * resumeEmulation and after each state load.
     */
    protected void onCheatResult(int resultCode, Intent data) {
    }

    /**
     * Starts the layout editor without a request code, so onActivityResult never receives its
     * result; the current orientation setting is passed along.
     */
    protected void onControllerOpened() {
        Intent intent = new Intent(this, EditLayoutActivity.class);
        intent.putExtra("Orientation", orientation);
        startActivity(intent);
    }

    /**
     * Called on the emulation thread each time it takes a new suspend request, with running
     * already changed.
     */
    public void onPauseChanged() {
    }

    /**
     * Returns to normal speed after the preferences screen closes, whatever the result; the new
     * values are read when resumeEmulation calls loadPreferences again.
     */
    protected void onPreferencesResult(int resultCode, Intent data) {
        setSpeed(1.0f);
    }

    /**
     * Acts only on RESULT_OK with an open ROM. A result without state_id reads as INVALID_STATE_ID
     * and is ignored; otherwise the request code decides between loading and saving.
     */
    protected void onStateResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && NesEngine.isOpened()) {
            String name = data.getStringExtra("state_name");
            int id = data.getIntExtra("state_id", INVALID_STATE_ID);
            if (id == INVALID_STATE_ID) return;
            switch (requestCode) {
                case kRequestLoadState:
                    loadStateSlot(name, id);
                    break;
                case kRequestSaveState:
                    saveStateSlot(name, id);
                    break;              
            }
        }
    }

    /**
     * Dispatches on the request code each starter passed; load and save both go to onStateResult,
     * which tells them apart by that same code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case kRequestLoadState:
            case kRequestSaveState:
                onStateResult(requestCode, resultCode, data);
                break;
            case kRequestOpenCheats:
                onCheatResult(resultCode, data);
                break;
            case kRequestOpenPreferences:
                onPreferencesResult(resultCode, data);
                break;
        }
    }

    /**
     * Refuses the invalid and auto-save ids, so the state list cannot write over the auto save. On
     * success a JPEG thumbnail of the current frame is saved beside the state; both outcomes show
     * a toast at the top of the screen.
     */
    protected void saveStateSlot(String name, int id) {
        if (id != INVALID_STATE_ID && id != AUTO_SAVE_ID) {
            String statePath = SaveStatePaths.getStatePath(RomInfo.getPath(), id);
            String ssPath = SaveStatePaths.getScreenshotPath(RomInfo.getPath(), id);
            if (saveStateFile(statePath)) {
                saveScreenshot(ssPath, true);
                Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save), name), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save_error), name), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
    }
    
    /**
     * AUTO_SAVE_ID reads the backup state path, not the live auto-save path; any other id reads
     * its numbered slot. Returns true on success; a failed load shows a toast and returns false,
     * and an invalid id returns false silently.
     */
    protected boolean loadStateSlot(String name, int id) {
        if (id != INVALID_STATE_ID) {
            String statePath;
            if (id == AUTO_SAVE_ID) {
                statePath = SaveStatePaths.getBackupStatePath(RomInfo.getPath());
            } else {
                statePath = SaveStatePaths.getStatePath(RomInfo.getPath(), id);
            }
            if (loadStateFile(statePath)) {
                return true;
            } else {
                Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), name), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        }
        return false;
    }

    /**
     * Reads the display metrics first so the renderer gets the screen density before the surface
     * is set up. Any previous surface is released before the new one is initialised.
     */
    protected void initDisplay() {
        // Get display metrics
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Initialize video renderer
        gameView.releaseSurface();
        videoRenderer.setDensity(displayMetrics.density);
        // Initialize native video drawing
        gameView.initSurface(this);
    }

    protected void releaseVideo() {
        gameView.releaseSurface();
        videoRenderer.release();
    }

    /**
     * Without forceSwap it relays out only when the renderer reports a changed layout, and returns
     * quietly if that check throws. A render is requested while running is true, because onFrame
     * then produces no frames to trigger a redraw. Open pop-up and options menus are closed after
     * each relayout.
     */
    @SuppressLint("NewApi")
    protected void refreshDisplay(boolean forceSwap) {
        if (!forceSwap) {
            boolean changed;
            try {
                changed = videoRenderer.isLayoutChanged(frameLayout);
            } catch (Exception e) {
                return;
            }
            if (!changed) {
                return;
            }
        }
        videoRenderer.layout(this, frameLayout.getWidth(), frameLayout.getHeight());
        gameView.updateLayout();
        speedController.refresh();
        // Refresh components after screen size changes
        if (running) {
            handler.sendEmptyMessage(kMessageRequestRender);
        }
        // Close pop-up menu
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        closeOptionsMenu();
    }

    /**
     * For a new session, loads preferences and turns off turbo, the L/R toggle and the second pad
     * in both this activity and the game view. With no ROM open it finishes with RESULT_CANCELED.
     */
    protected void resetEmulationState() {
        if (NesEngine.isOpened()) {
            loadPreferences();
            turboLevel = 0;
            setTurbo(turboLevel);
            enableToggleLR = false;
            gameView.setEnableToggleLR(enableToggleLR);
            pad2Enabled = false;
            gameView.setPad2Enabled(pad2Enabled);
        } else {
            finishWithResult(false);
        }
    }

    /**
     * Starts a session only when a ROM is open and the thread is not started, and returns false
     * otherwise, so repeated onResume calls do nothing. Preferences load first because
     * orientation, fullscreen, navigation-bar and cheat settings feed the steps that follow. The
     * loop is not started here: the posted SwapDisplayChain message forces a layout and then calls
     * startLoop.
     */
    protected boolean resumeEmulation() {
        if (NesEngine.isOpened() && !emulationThread.isStarted()) {
            loadPreferences();

            // Set orientation
            setRequestedOrientation(orientation);
            
            // Initialize
            initDisplay();
            audioSink.open(this);
            inputHandler.open(this);
            speedController.open(this, audioSink);
            loadCheats();
            
            // Apply fullscreen and navigation bar settings
            applyNavBar(true);
            
            // Apply system UI visibility
            applySystemUi(true);
            
            // Reset runtime data
            gameView.resetState();
            
            // Prevent device from sleep
            gameView.setKeepScreenOn(true);
            
            // Lay out display and start emulation loop
            handler.sendEmptyMessage(kMessageSwapDisplayChain);
            
            return true;
        }
        return false;
    }

    /**
     * Stops the loop first so no frame runs while save RAM is flushed and the auto save is
     * written. Those steps come before releaseVideo because autoSaveIfDirty captures its thumbnail
     * from the game view.
     */
    protected void pauseEmulation() {
        if (NesEngine.isOpened() && emulationThread.isStarted()) {
            emulationThread.stopLoop();
            flushSaveRam();
            autoSaveIfDirty();
            releaseVideo();
            cheatManager.reset(true);
            audioSink.close();
            inputHandler.close();
            speedController.close();
            
            // Show navigation bar
            applyNavBar(false);
            
            // Show system UI
            applySystemUi(false);

            // Allow device to sleep
            gameView.setKeepScreenOn(false);
        }
    }

    /**
     * Acts only while running is false. It requests running = true and blocks until the emulation
     * thread applies it, so audio is paused and the auto save written with no frame in progress.
     */
    protected void suspendGame() {
        if (emulationThread != null && !running) {
            setRunningRequest(true);
            audioSink.pause();
            flushSaveRam();
            autoSaveIfDirty();
            
            // Show system UI
            applySystemUi(false);
            
            // Allow device to sleep
            gameView.setKeepScreenOn(false);
        }
    }

    /**
     * Mirror of suspendGame: acts only while running is true, re-enables keep-screen-on and the
     * system UI flags, resumes audio and resets speed timing, then requests running = false.
     */
    protected void resumeGame() {
        if (emulationThread != null && running) {
            // Prevent device from sleep
            gameView.setKeepScreenOn(true);
            
            // Apply system UI visibility
            applySystemUi(true);
            
            audioSink.resume();
            speedController.resetTiming();
            setRunningRequest(false);
        }
    }

    /**
     * While the loop runs, stores the request and waits on runLock until applyRunningRequest
     * copies it and notifies; wait releases the lock so the emulation thread can enter. The guards
     * in suspendGame and resumeGame make each request differ from running, which
     * applyRunningRequest needs before it notifies. Without a loop nothing would apply the
     * request, so both fields are set directly; the parameter shadows the field, hence
     * this.running.
     */
    protected void setRunningRequest(boolean running) {
        synchronized (runLock) {
            if (emulationThread.isLooping()) {
                // Wait until the emulation thread applies the request
                try {
                    targetRunning = running;
                    runLock.wait();
                } catch (Exception e) {
                    // Ignore
                }
            } else {
                // Emulation loop is not running, apply the request directly
                targetRunning = running;
                this.running = running;
            }
        }
    }

    /**
     * Called by onFrame at the start of each frame. Copies targetRunning into running only when
     * they differ, wakes the waiting caller and calls onPauseChanged, then returns whether a
     * change was applied.
     */
    protected boolean applyRunningRequest() {
        synchronized (runLock) {
            boolean set = false;
            if (running != targetRunning) {
                running = targetRunning;
                runLock.notify();
                set = true;
                onPauseChanged();
            }
            return set;
        }
    }

    /**
     * True when no run request is waiting to be applied.
     */
    protected boolean isRunningSynced() {
        synchronized (runLock) {
            return running == targetRunning;
        }
    }

    /**
     * Clears view, audio, input and timing state before calling NesEngine.reset.
     */
    protected void resetGame() {
        gameView.resetState();
        audioSink.reset();
        inputHandler.reset();
        speedController.resetTiming();
        NesEngine.reset();
    }

    /**
     * Cheats are reloaded only after a successful load; on failure it returns false and leaves
     * cheats as they were.
     */
    protected boolean loadStateFile(String filename) {
        if (!NesEngine.loadState(filename)) return false;
        loadCheats();
        return true;
    }

    /**
     * Tries NesEngine.saveState up to three times, returns true on the first success and false
     * after the third failure.
     */
    protected boolean saveStateFile(String filename) {
        for (int i=0; i<3; i++) {
            if (NesEngine.saveState(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only when a ROM is open and frames ran since the last auto save: writes the auto state and a
     * JPEG thumbnail, clears stateDirty and broadcasts ACTION_AUTO_SAVED.
     */
    protected void autoSaveIfDirty() {
        if (NesEngine.isOpened() && stateDirty) {
            String statePath = SaveStatePaths.getAutoStatePath(RomInfo.getPath());
            String ssPath = SaveStatePaths.getAutoScreenshotPath(RomInfo.getPath());
            saveStateFile(statePath);
            saveScreenshot(ssPath, true);
            stateDirty = false;
            Intent i = new Intent();
            i.setAction(EmuService.ACTION_AUTO_SAVED);
            sendBroadcast(i);       
        }
    }

    /**
     * The load result is not used, so a missing auto-save file leaves the freshly opened game as
     * it is.
     */
    protected void autoLoadState() {
        // Load game
        String statePath = SaveStatePaths.getAutoStatePath(RomInfo.getPath());
        loadStateFile(statePath);
    }
    
    /**
     * Called by EmulationThread; NesEngine.setEmulationThread and the priority change apply to the
     * calling thread, set one above normal, while onCreate raised the UI thread to the maximum.
     */
    @Override
    public void onEmulationStart() {
        // Initialize emulation thread object
        NesEngine.setEmulationThread();
        // Set the priority of emulation thread
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
    }

    @Override
    public void onFrameReleased() {
        // Release the lock
        frameSemaphore.release();
    }
    
    /**
     * Applies any pending run request first, so pauses take effect between frames. While running
     * is true it sleeps 10 ms, releases the frame permit and returns true so the loop keeps
     * polling. Otherwise runFrame gets the OR of the on-screen pad and physical key masks between
     * beginFrame and endFrame, and the permit is released before endFrame. Returns runFrame's
     * result, which is false after an engine error.
     */
    @Override
    public boolean onFrame() {
        applyRunningRequest();

        if (running) {
            // If suspended, sleep and return
            speedController.sleep(10L);
            // Release the lock
            frameSemaphore.release();
            return true;
        }

        // Emulate a frame
        speedController.beginFrame();

        boolean ret = runFrame(gameView.getKeyState() | inputHandler.getKeyState());

        // Release the lock
        frameSemaphore.release();

        // Speed control
        speedController.endFrame();
        return ret;
    }

    /**
     * The frame buffer is fetched only on frames the speed controller marks for rendering, and
     * sound buffers only on sound frames while audio is ready; skipped parts are passed as null.
     * Direct audio mode calls doFrameDirect2 with the direct ByteBuffer, otherwise doFrameDirect
     * with the byte array; both get the buffer position.
     */
    protected boolean runFrame(int keys) {
        int result;

        ByteBuffer dBuf = null;
        if (speedController.isRenderFrame()) {
            // This frame will be rendered, get frame buffer
            dBuf = gameView.getTexBuf();
        }
        
        byte[] soundBuf = null;
        ByteBuffer auxSoundBuf = null;
        int auxSoundBufPos = 0;
        // Get sound buffers when sound is output for this frame
        if (audioSink.isReady() && speedController.isSoundFrame()) {
            soundBuf = audioSink.getBuffer();
            auxSoundBuf = audioSink.getDirectBuffer();
            auxSoundBufPos = audioSink.getBufferPosition();
        }
        
        if (dBuf != null) {
            // The engine writes into the frame buffer while this thread holds the buffer's
            // monitor, so any code that locks the same buffer waits for the frame to finish.
            synchronized (dBuf) {
                if (audioSink.isDirectMode()) {
                    result = NesEngine.doFrameDirect2(keys, dBuf, auxSoundBuf, auxSoundBufPos);
                } else {
                    result = NesEngine.doFrameDirect(keys, dBuf, soundBuf, auxSoundBufPos);
                }
            }
        } else {
            if (audioSink.isDirectMode()) {
                result = NesEngine.doFrameDirect2(keys, null, auxSoundBuf, auxSoundBufPos);
            } else {
                result = NesEngine.doFrameDirect(keys, null, soundBuf, auxSoundBufPos);
            }
        }
        // -100 posts kMessageEmulationSuspend and -1 posts kMessageEmulationStop, which makes the
        // UI thread show an error and finish; both return false without counting the frame. Any
        // other negative value falls through and is counted like a normal frame.
        if (result < 0) {
            if (result == -100) {
                handler.sendEmptyMessage(kMessageEmulationSuspend);
                return false;
            } else if (result == -1) {
                handler.sendEmptyMessage(kMessageEmulationStop);
                return false;
            }
        }
        // Bit 2: sound output, bit 1: video frame
        if (speedController.isSoundFrame() && (result & 2) == 2) {
            audioSink.writeFrame();
        }
        if ((result & 1) == 1) {
            gameView.onFrameUpdated();
        }

        // The count feeds formatPlayTime, and stateDirty makes the next pause or suspend write an
        // auto save.
        frameCount++;
        stateDirty = true;
        return true;
    }

    /**
     * Inactive clears FLAG_FULLSCREEN and hides the overlay. Active with fullscreen sets
     * FLAG_FULLSCREEN and shows the overlay only if clockBattery is set; active without fullscreen
     * keeps the overlay hidden.
     */
    protected void applyNavBar(boolean active) {
        if (!active) {
            // Leave fullscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navBarController.setMode(View.INVISIBLE);
        } else {
            if (fullscreen) {
                // Enter fullscreen, optionally with clock / battery
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                navBarController.setMode(
                        (clockBattery ? View.VISIBLE : View.INVISIBLE));
            } else {
                navBarController.setMode(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Does nothing without system UI support. With immersive mode, activating hides the navigation
     * bar sticky-immersively when hideNavBar and fullscreen are both set, and otherwise shows it,
     * low-profile in fullscreen. Deactivating shows the bar only when hideNavBar is false, so with
     * hideNavBar set the flags stay while suspended. Without immersive mode only the low-profile
     * flag is toggled, and activating outside fullscreen changes nothing.
     */
    @SuppressLint("NewApi")
    protected void applySystemUi(boolean active) {
        if (!DeviceUtils.supportsSystemUi()) return;

        if (DeviceUtils.supportsImmersiveMode()) {
            if (active) {
                if (hideNavBar && fullscreen) {
                    // Hide the software navigation bar
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    frameLayout.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    // Bring up the navigation bar
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    frameLayout.setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0);
                }
            } else if (!hideNavBar) {
                // Bring up the navigation bar
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                frameLayout.setSystemUiVisibility(0);
            }
        } else {
            if (!active) {
                frameLayout.setSystemUiVisibility(0);
            } else if (fullscreen) {
                frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    /**
     * The turbo frame count goes to both the physical input handler and the on-screen pad.
     */
    public void setTurbo(int nFrames) {
        inputHandler.setTurbo(nFrames);
        gameView.setTurbo(nFrames);

    }

    public void setSpeed(float multiplier) {
        speedController.setSpeed(multiplier);
    }

    /**
     * Forces a relayout so the pad change shows even when the layout size itself did not change.
     */
    public void setVPadEnabled(boolean render) {
        gameView.setVPadEnabled(render);
        refreshDisplay(true);
    }

    public void flushSaveRam() {
        if (NesEngine.isOpened()) {
            NesEngine.flushSaveRAM();
        }
    }

    protected void loadCheats() {
        cheatManager.reset(true);
        cheatManager.load(RomInfo.getPath(), cheatEnabled);
    }

    /**
     * Each default here matches the value resetPreferences writes.
     */
    protected void loadPreferences() {
        fullscreen = PrefUtils.getBoolean(this, R.string.pref_key_other_fullscreen, true);
        orientation = PrefUtils.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        cheatEnabled = PrefUtils.getBoolean(this, R.string.pref_key_other_enable_cheat, true);
        fastForwardSpeed = PrefUtils.getFloat(this, R.string.pref_key_other_ff_speed2, 2.0f);
        autoHideVPad = PrefUtils.getBoolean(this, R.string.pref_key_input_auto_hide_vpad, true);
        hideNavBar = PrefUtils.getBoolean(this, R.string.pref_key_other_hide_navbar, true);
        clockBattery = PrefUtils.getBoolean(this, R.string.pref_key_other_clock_battery, true);
    }
    
    /**
     * Writes the same defaults loadPreferences falls back on, then asks each component class to
     * write its own.
     */
    public static void resetPreferences(Context context) {
        // Other preferences
        PrefUtils.setBoolean(context, R.string.pref_key_other_fullscreen, true);
        PrefUtils.setInt(context, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        PrefUtils.setBoolean(context, R.string.pref_key_other_enable_cheat, true);
        PrefUtils.setFloat(context, R.string.pref_key_other_ff_speed2, 2.0f);
        PrefUtils.setBoolean(context, R.string.pref_key_input_auto_hide_vpad, true);
        PrefUtils.setBoolean(context, R.string.pref_key_other_hide_navbar, true);
        PrefUtils.setBoolean(context, R.string.pref_key_other_clock_battery, true);
        // Advanced preferences
        VideoRenderer.setDefaultPreferences(context);
        GameView.setDefaultPreferences(context);
        PreferenceDefaults.setDefaultPreferences(context);
        AudioSink.setDefaultPreferences(context);
        SpeedController.setDefaultPreferences(context);
    }

    /**
     * The quick slot is numbered slot 0, named in the toast with the first slot's title, and goes
     * through the same path and checks as a state-list save.
     */
    protected void quickSave() {
        String stateId = getString(R.string.title_state_slot1);
        int saveSlot = 0;
        saveStateSlot(stateId, saveSlot);
    }
    
    protected void quickLoad() {
        String stateId = getString(R.string.title_state_slot1);
        int loadSlot = 0;
        loadStateSlot(stateId, loadSlot);
    }

    /**
     * At exactly 1.0 it switches to fastForwardSpeed, and at any other speed back to 1.0: with
     * fastForwardSpeed 2.0, 1.0 becomes 2.0, while 4.0 set from the dialog becomes 1.0.
     */
    protected void toggleFastForward() {
        setSpeed(speedController.getSpeed() == 1.0f ? fastForwardSpeed : 1.0f);
    }

    /**
     * Suspends first, so the game waits behind the menu. Without a menu button anchor the classic
     * options menu opens; otherwise a pop-up filled by onPrepareOptionsMenu routes clicks to
     * onOptionsItemSelected. The pop-up is kept in popupMenu, for refreshDisplay to dismiss, only
     * when a dismiss listener can clear the field again.
     */
    @SuppressLint("NewApi")
    protected void showGameMenu() {
        View anchor = gameView.getMenuButton();
        suspendGame();
        if (anchor == null) {
            // Use old dialog menu
            openOptionsMenu();
        } else {
            // Use new pop-up menu
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            onPrepareOptionsMenu(popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            if (DeviceUtils.supportsPopupDismiss()) {
                this.popupMenu = popupMenu;
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        MainActivity.this.popupMenu = null;
                    }
                });
            }
            popupMenu.show();
        }
    }

    /**
     * For each auto-save file that exists, the old backup is deleted, the file is renamed to the
     * backup path with up to three tries, and the backup is copied back, so both copies exist
     * afterwards. The two lists are paired by index, and an error on one file just moves on to the
     * next.
     */
    private void restoreAutoSave(String filePath) {
        if (!NesEngine.isOpened()) {
            ArrayList<String> srcPaths = SaveStatePaths.getAutoSaveFiles(filePath);
            ArrayList<String> dstPaths = SaveStatePaths.getBackupFiles(filePath);
            for (int i=0; i<srcPaths.size(); i++) {
                try {
                    File srcFile = new File(srcPaths.get(i));
                    if (!srcFile.exists()) continue;
                    File dstFile = new File(dstPaths.get(i));
                    // Try to replace backup
                    if (dstFile.exists()) dstFile.delete();
                    for (int j=0; j<3; j++) {
                        if (srcFile.renameTo(dstFile)) break;
                    }
                    FileUtils.copy(dstFile, srcFile);
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Deletes every backup file so the current auto save is the one kept; an error on one file
     * does not stop the rest.
     */
    private void deleteAutoSave() {
        if (NesEngine.isOpened()) {
            ArrayList<String> dstPaths = SaveStatePaths.getBackupFiles(RomInfo.getPath());
            for (int i=0; i<dstPaths.size(); i++) {
                try {
                    File dstFile = new File(dstPaths.get(i));
                    // Delete backup
                    dstFile.delete();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * pauseEmulation and autoSaveOnExit stop emulation and write the final auto save, with the
     * path read before the engine closes. Each auto-save file is then deleted and its backup
     * renamed into its place with up to three tries, bringing back the auto save from before this
     * session. An auto-save file with no backup is deleted and not replaced.
     */
    private void discardAutoSave() {
        if (NesEngine.isOpened()) {
            String filePath = RomInfo.getPath();
            pauseEmulation();
            autoSaveOnExit();
            ArrayList<String> srcPaths = SaveStatePaths.getBackupFiles(filePath);
            ArrayList<String> dstPaths = SaveStatePaths.getAutoSaveFiles(filePath);
            for (int i=0; i<srcPaths.size(); i++) {
                try {
                    File srcFile = new File(srcPaths.get(i));
                    File dstFile = new File(dstPaths.get(i));
                    // Restore backup
                    if (dstFile.exists()) dstFile.delete();
                    if (srcFile.exists()) {
                        for (int j=0; j<3; j++) {
                            if (srcFile.renameTo(dstFile)) break;
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Counts 60 frames as one second, 3600 as one minute and 216000 as one hour. For frameCount
     * 250000: hours 1, remainder 34000, minutes 34000 / 3600 = 9, seconds 1600 / 60 = 26, giving
     * 1:09:26; below one hour only minutes and seconds are shown.
     */
    private String formatPlayTime() {
        long seconds = (frameCount % 216000) % 3600 / 60;
        long minutes = (frameCount % 216000) / 3600;
        long hours = (frameCount / 216000);
        if (hours > 0) {
            return String.format("%1$d:%2$02d:%3$02d", hours, minutes, seconds);
        } else {
            return String.format("%1$d:%2$02d", minutes, seconds);          
        }
    }

    /**
     * Handler message ids: the negative ones are posted by runFrame, and every id from 2 up has a
     * case in handleEmulatorMessage.
     */
    private static final int kMessageEmulationStop      = -2;
    private static final int kMessageEmulationSuspend   = -1;
    private static final int kMessageDisplayUpdate      = 2;
    private static final int kMessageSwapDisplayChain   = 3;
    private static final int kMessageRequestRender      = 4;
    private static final int kMessageScreenshot         = 100;
    private static final int kMessageQuickSave          = 101;
    private static final int kMessageQuickLoad          = 102;
    private static final int kMessageToggleFastForward  = 103;
    private static final int kMessageGameMenu           = 104;
    private static final int kMessageAutoHideVPad       = 200;
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int kRequestOpenCheats         = 4;
    private static final int kRequestOpenPreferences    = 1;
    private static final int kRequestSaveState          = 3;
    private static final int kRequestLoadState          = 2;

    /**
     * INVALID_STATE_ID is the default when a result carries no state_id; AUTO_SAVE_ID makes
     * loadStateSlot read the backup state and is refused by saveStateSlot.
     */
    private static final int INVALID_STATE_ID           = -100;
    private static final int AUTO_SAVE_ID               = -1;

}

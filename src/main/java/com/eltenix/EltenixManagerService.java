/*
 * A binder service that ties the MCU link, key input, audio and app pages together around one
 * worker thread, JacSystem. MCU callbacks, the power-key listener and most binder calls do not act
 * directly; they Push a JacMessage, and the worker's run loop pops and handles the messages one at
 * a time. After each batch it runs a one-second heartbeat and clock tick and a back-car GPIO poll.
 * JacStateManager therefore changes state in queue order on the worker thread. The constructor
 * starts the worker and queues MSG_CMD_INIT. notifySystemReady later queues MSG_CMD_SYSTEM_READY,
 * and the volume calls do nothing until that message has been handled.
 */
package com.eltenix;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.eltenix.audio.AudioImpl;
import com.eltenix.audio.AudioInc;
import com.eltenix.common.ListThread;
import com.eltenix.common.LogDebug;
import com.eltenix.common.LogUtils;
import com.eltenix.common.XUtils;
import com.eltenix.data.DataStore;
import com.eltenix.key.KeyDef;
import com.eltenix.key.KeyManager;
import com.eltenix.mcu.McuClient;
import com.eltenix.mcu.McuManager;
import com.eltenix.mcu.McuSender;
import com.eltenix.ndk.JacNdk;
import com.eltenix.protocol.McuParse;
import com.eltenix.source.JacMessage;
import com.eltenix.source.SourceMgr;
import com.eltenix.state.JacState;
import com.eltenix.state.JacStateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class EltenixManagerService extends IEltenixManager.Stub {
    private static final String TAG = "ElteNixManagerService";
    /**
     * Static, so it is shared by every instance. execInit runs its setup only while this is true
     * and clears it, and execDeInit sets it back so that a later MSG_CMD_INIT runs the setup
     * again.
     */
    private static boolean mbFirstRun = true;
    private Context context;

    /**
     * One static client is shared by every instance. mcuSender wraps it for outgoing commands, and
     * execMcuInit registers it for the commands in cmds.
     */
    private static McuClient mcuClient = new McuClient("JacKernel");
    // MCU commands this service registers for
    private static byte cmds[] = {McuParse.CMD_KEY, McuParse.CMD_POWER_OFF_DELAY, McuParse.CMD_DATE, McuParse.CMD_TIME,
            McuParse.CMD_BRAKE, McuParse.CMD_BACKCAR, McuParse.CMD_LAMP, McuParse.CMD_MCU_VERSION, McuParse.CMD_MUTE};

    /**
     * All outgoing MCU traffic goes through this sender: heartbeat, system time, mute, display
     * light and shutdown.
     */
    private McuSender mcuSender = new McuSender(EltenixManagerService.mcuClient);
    private McuParse mcuParse = new McuParse();
    private KeyManager keyManager;
    private McuManager mcuManager = new McuManager();
    private JacStateManager jacStateManager;
    /**
     * Static but reassigned by each constructor, so it always refers to the source manager of the
     * most recently built service.
     */
    private static SourceMgr sourceManager;
    private AudioImpl audioImpl;
    /**
     * Null until execInit runs on the worker. The mute toggle and the power-off path both call it.
     */
    private AudioManager mAM;
    private JacSystem jacSystem;

    private JacNdk mJacNdk = new JacNdk();

    /**
     * Worker thread that owns message handling. Its queue comes from ListThread (Push, Pop,
     * MergetoFirst), and the mActionCache, phoneExtra and power fields here are touched only from
     * its loop.
     */
    public class JacSystem extends ListThread {
        /**
         * Guards heartBeat, because setHeartBeat is public and the one-second tick reads the
         * value, so every read and write goes through this lock.
         */
        public final Object HB_LOCK = new Object();
        /**
         * Read once when the thread object is built. When true, back-car changes come from the MCU
         * listener and queryBCState skips the GPIO read.
         */
        private boolean isMcuBC = DataStore.isMcuBackCar();
        private McuSender.HeartBeat heartBeat = McuSender.HeartBeat.HB_STOP;

        /**
         * Every value is stored, but only HB_START and HB_STOP are sent to the MCU here; HB_ALIVE
         * is sent by Timer1sProc instead. The send happens under the lock, so the stored value and
         * the command issued stay in the same order.
         */
        public void setHeartBeat(McuSender.HeartBeat val) {
            synchronized (HB_LOCK) {
                heartBeat = val;
                if (val == McuSender.HeartBeat.HB_START || val == McuSender.HeartBeat.HB_STOP) {
                    mcuSender.CmdHeartbeat(val);
                }
            }
        }

        /**
         * Any value except HB_STOP counts as alive, so after execInit sets HB_START the tick keeps
         * sending HB_ALIVE until execShutDown stops it.
         */
        private boolean isHeartBeatAlive() {
            synchronized (HB_LOCK) {
                return heartBeat != McuSender.HeartBeat.HB_STOP;
            }
        }

        /**
         * Baseline for the one-second tick. It uses uptimeMillis, which does not jump when
         * JacSysTime sets the wall clock.
         */
        private long secondTimer = SystemClock.uptimeMillis();
        /**
         * Keyed by message type, so a second cached message of the same type replaces the first.
         * Enum keys sort by declaration order, which fixes the replay order. In the shown code
         * only MSG_CMD_SOURCE is cached.
         */
        TreeMap<JacMessage.eMessage, JacMessage> mActionCache = new TreeMap<JacMessage.eMessage, JacMessage>();

        public static final int SECOND = 1*1000;
        public static final int GPIO_LOW = 0;
        public static final int GPIO_HIGH = 1;
        public static final int GPIO_BACKCAR = 51;

        /**
         * Polls the GPIO level on every loop pass and acts only when the level disagrees with the
         * state manager. The pushed messages are handled at the start of the next pass, before the
         * next poll, so a single change is not reported twice.
         */
        private void queryBCState() {
            if(!isMcuBC) {
                long level = mJacNdk.nativeReadGPIO(GPIO_BACKCAR);
                boolean bBackCar = false;
                // backcar GPIO is active low
                if(level == GPIO_LOW) {
                    bBackCar = true;
                } else if(level == GPIO_HIGH) {
                    bBackCar = false;
                } else {
                    // A level other than 0 or 1 leaves the state untouched.
                    return ;
                }

                if(bBackCar != jacStateManager.isBackCar()) {
                    LogUtils.LOGE(TAG, "OnBackCar:"+bBackCar);
                    // The source request is queued before the state change, so it sees the old
                    // back-car flag. Entering back car (old false), the "backcar" page is launched
                    // at once. Leaving (old true), the request is cached, and it is replayed once
                    // MSG_STATE_BACKCAR clears the flag and notifyCache runs.
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.SourceExtra("backcar")));
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BACKCAR, bBackCar));
                }
            }
        }

        /**
         * Despite the name, this runs once per loop pass after the queued messages. How often that
         * is depends on WaitforSignalObject(100) and on when the queue is signalled.
         */
        private void Timer100msProc() throws Exception {
            queryBCState();
        }

        /**
         * Skipped entirely in pure-debug mode. Once JacSysTime has set the clock even once, the
         * system time is sent to the MCU every second.
         */
        private void Timer1sProc() {
            if (!LogDebug.IS_DEBUG_PURE()) {
                if (isHeartBeatAlive()) {
                    mcuSender.CmdHeartbeat(McuSender.HeartBeat.HB_ALIVE);
                }
                if(jacSysTime.isSynced()) {
                    mcuSender.CmdSystemTime();
                }
            }
        }

        /**
         * A field rather than a local, but it is reset at the start of each message, so no value
         * carries over between messages.
         */
        private boolean bFilter = false;
        private void JacMessageProc(JacMessage msg) throws Exception {
            if (msg != null) {
                bFilter = false;

                // Outside ePowerOn, only power, shutdown, init, deinit, system-ready and state
                // messages get through. For example, while sleeping a requestPage source command
                // is logged and dropped, but MSG_STATE_BRAKE still updates the state.
                if(jacStateManager.getPowerState() != JacState.ePowerState.ePowerOn) {
                    bFilter = true;
                    if(msg.iWhat == JacMessage.eMessage.MSG_CMD_POWER || msg.iWhat == JacMessage.eMessage.MSG_CMD_SHUTDOWN
                            || msg.iWhat == JacMessage.eMessage.MSG_CMD_INIT || msg.iWhat == JacMessage.eMessage.MSG_CMD_DEINIT
                            || msg.iWhat == JacMessage.eMessage.MSG_CMD_SYSTEM_READY) {
                        bFilter = false;
                    } else if(isStateMessage(msg.iWhat)) {
                        bFilter = false;
                    }
                }
                if(bFilter) {
                    LogUtils.LOGE(TAG, "JacMessage: "+msg.iWhat+", system is:"+jacStateManager.getPowerState());
                    return ;
                } else {
                    LogUtils.LOGE(TAG, "JacMessage: "+msg.iWhat+", extra:"+msg.getExtra());
                }
                switch (msg.iWhat) {
                    case MSG_CMD_INIT:
                        execInit();
                        break;
                    case MSG_CMD_DEINIT:
                        execDeInit();
                        break;
                    case MSG_CMD_SYSTEM_READY:
                        execSystemReady();
                        break;
                    case MSG_CMD_SHUTDOWN:
                        execShutDown();
                        break;
                    case MSG_CMD_POWER:
                        execPower();
                        break;
                    case MSG_CMD_SOURCE:
                        // During a call or back car, the source switch is held in mActionCache
                        // rather than run. MSG_CMD_EXEC_CACHE replays it once both have ended.
                        if(jacStateManager.isPhone() || jacStateManager.isBackCar()) {
                            mActionCache.put(msg.iWhat, msg);
                        } else {
                            if (jacStateManager.isDisplayLock()) {
                                // requestDisplay only queues MSG_CMD_DISPLAY, so the display turns
                                // on after this source switch, on a later step of the loop.
                                requestDisplay(true);
                            }
                            // With an extra, the named page (and device) is launched. Without one,
                            // switchSource picks the next source.
                            JacMessage.SourceExtra extra = msg.getSourceExtra();
                            if(extra != null) {
                                sourceManager.launcherAppEx(extra.page, extra.device);
                            } else {
                                sourceManager.switchSource();
                            }
                        }
                        break;
                    case MSG_CMD_DISPLAY:
                        // With no extra this toggles; with an extra it sets the value. doDisplay
                        // runs only when the target differs. Example: the display is on and the
                        // extra is null, so bDisplay is false and the display is turned off.
                        boolean bDisplay = !jacStateManager.isDisplay();
                        if(msg.getExtra() != null) {
                            bDisplay = msg.getBooleanExtra();
                        }
                        if(bDisplay != jacStateManager.isDisplay()) {
                            doDisplay(bDisplay);
                        }
                        break;
                    case MSG_CMD_MUTE:
                        if(msg.getExtra() != null) {
                            doMute(msg.getBooleanExtra());
                        } else {
                            // A toggle with no extra flips the current mute flag through
                            // AudioManager, on the stream reported by getStreamType, and shows the
                            // volume UI.
                            mAM.adjustStreamVolume(getStreamType(), jacStateManager.isMute()?AudioManager.ADJUST_UNMUTE:AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
                        }
                        break;
                    case MSG_CMD_LASTMEMORY:
                        String packageName = msg.getStringExtra();
                        LogUtils.LOGE(TAG, "setLastMemory:" + packageName);
                        // A null package is stored as an empty string.
                        if (packageName != null) {
                            DataStore.setLastSource(packageName);
                        } else {
                            DataStore.setLastSource("");
                        }
                        break;
                    case MSG_CMD_EXEC_CACHE:
                        if(!mActionCache.isEmpty()) {
                            // Copies the cached messages in key order and hands the whole list to
                            // MergetoFirst in one call. It then clears the cache so each held
                            // action replays once.
                            Iterator<Map.Entry<JacMessage.eMessage, JacMessage>> it = mActionCache.entrySet().iterator();
                            ArrayList<Object> objs = new ArrayList<Object>(mActionCache.size());
                            while(it.hasNext()) {
                                Map.Entry<JacMessage.eMessage, JacMessage> entry = it.next();
                                objs.add(entry.getValue());
                            }
                            jacSystem.MergetoFirst(objs);
                            mActionCache.clear();
                        }
                        break;
                    case MSG_STATE_BACKCAR:
                        // After the flag changes, an ongoing call re-queues the last phoneExtra.
                        // execPhone then calls startPhonePage again with a last argument that
                        // reflects the new back-car flag.
                        jacStateManager.setBackCar(msg.getBooleanExtra());
                        if(jacStateManager.isPhone()) {
                            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_PHONE, phoneExtra));
                        }

                        // Back-car messages pass the power filter, so this runs during sleep too.
                        // Entering back car lights the screen (through a display request when
                        // locked). Leaving it while asleep turns the screen back off.
                        if (jacStateManager.isBackCar()) {
                            if (jacStateManager.isDisplayLock()) {
                                requestDisplay(true);
                            } else if(jacStateManager.getPowerState() == JacState.ePowerState.ePowerSleep) {
                                doDisplay(true);
                            }
                        } else {
                            if(jacStateManager.getPowerState() == JacState.ePowerState.ePowerSleep) {
                                doDisplay(false);
                            }
                        }
                        // Replays cached actions only if neither back car nor a call is active.
                        notifyCache();
                        break;
                    case MSG_STATE_BRAKE:
                        jacStateManager.setBrake(msg.getBooleanExtra());
                        break;
                    case MSG_STATE_DISPLAY:
                        jacStateManager.setDisplay(msg.getBooleanExtra());
                        break;
                    case MSG_STATE_LAMP:
                        jacStateManager.setLamp(msg.getBooleanExtra());
                        break;
                    case MSG_STATE_MUTE:
                        jacStateManager.setMute(msg.getBooleanExtra());
                        break;
                    case MSG_STATE_BTCONNECT:
                        // Any Bluetooth connection change first resets the call state to
                        // terminated. The extra must be an eBTState; anything else throws, and the
                        // run loop catches it.
                        jacStateManager.setPhone(JacState.eCallState.eCall_Terminated);
                        jacStateManager.setBtState((JacState.eBTState) msg.getExtra());
                        break;
                    case MSG_STATE_PHONE:
                        execPhone(msg);
                        break;
                    case MSG_STATE_PACKAGE:
                        sourceManager.notifyTopPackage(msg.getStringExtra());
                        break;
                    case MSG_STATE_NAVIGATION:
                        jacStateManager.setGpsVisable(msg.getBooleanExtra());
                        // Also persisted, so that execSystemReady can bring the navigation page
                        // back after the next start.
                        DataStore.setGpsVisible(msg.getBooleanExtra());
                        break;
                    default:
                        break;
                    }
                }
            }

        /**
         * Lists the state-only message types allowed through the power filter in JacMessageProc.
         */
        private boolean isStateMessage(JacMessage.eMessage msg) {
            switch (msg) {
                case MSG_STATE_DEVICE:
                case MSG_STATE_BACKCAR:
                case MSG_STATE_BRAKE:
                case MSG_STATE_DISPLAY:
                case MSG_STATE_LAMP:
                case MSG_STATE_MUTE:
                case MSG_STATE_BTCONNECT:
                case MSG_STATE_PHONE:
                case MSG_STATE_PACKAGE:
                case MSG_STATE_NAVIGATION:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Starts the shared client and registers each command in cmds. It then sets every parser
         * listener and attaches the parser to the client last, so parsed frames reach fully set-up
         * listeners.
         */
        private void execMcuInit(Context context) {
            LogUtils.LOGE(TAG, "execMcuInit++");
            mcuClient.Init(context);
            for (byte cmd : cmds) {
                mcuClient.Register(cmd);
            }

            mcuParse.setKeyListener(keyListener);
            mcuParse.setPowerListener(shutdownListener);
            mcuParse.setSystemTimeListener(jacSysTime);
            mcuParse.setBrakeListener(brakeListener);
            mcuParse.setBackCarListener(backCarListener);
            mcuParse.setLampListener(lampListener);
            mcuParse.setMcuVersionListener(mcuVersionListener);
            mcuParse.setMuteListener(muteListener);
            mcuClient.setMcuParse(mcuParse);
            LogUtils.LOGE(TAG, "execMcuInit--");
        }

        /**
         * Reverses execMcuInit. Failures are printed and swallowed so that execDeInit goes on with
         * the rest of its teardown.
         */
        private void execMcuDeInit(Context context) {
            try {
                for (byte cmd : cmds) {
                    mcuClient.UnRegister(cmd);
                }
                mcuClient.DeInit(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Runs the setup once per init cycle. mbFirstRun is cleared before the try, so if any step
         * throws, the remaining steps (including fetching mAM) are skipped and a repeated
         * MSG_CMD_INIT does not retry them. The heartbeat starts only after the MCU commands are
         * registered.
         */
        private void execInit() throws Exception {
            if (mbFirstRun) {
                mbFirstRun = false;
                try {
                    mcuManager.Init(context);
                    SourceMgr.runBootService(context);
                    jacStateManager.setDisplay(true);
                    execMcuInit(context);
                    setHeartBeat(McuSender.HeartBeat.HB_START);
                    mAM = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Tears down in reverse order, then resets both flags so that a new INIT and SYSTEM_READY
         * would run their setup again, and finally stops this worker.
         */
        private void execDeInit() throws Exception {
            execMcuDeInit(context);
            jacStateManager.stopObserve();
            mcuManager.DeInit(context);
            mbFirstRun = true;
            mbSystemReady = false;
            jacSystem.exit();
        }

        /**
         * Runs once until execDeInit resets the flag. The navigation flag is read before
         * observation starts. If navigation was on top, the "gps" page is relaunched after
         * DataStore.getNaviDelay() milliseconds on a separate thread, so the sleep does not stall
         * the message loop.
         */
        private void execSystemReady() throws Exception {

            if(!mbSystemReady) {
                mbSystemReady = true;
                boolean bNavigation = DataStore.isGpsVisible();
                jacStateManager.startObserve();
                audioImpl.loadDefault();
                doMute(false);
                sourceManager.launcherLastSource();
                LogUtils.LOGE(TAG, "navigation is "+(bNavigation?"":"not")+" the top view!");
                if(bNavigation) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(DataStore.getNaviDelay());
                                sourceManager.launcherAppEx("gps", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }

        /**
         * The last phone extra is kept so that MSG_STATE_BACKCAR can re-queue it while a call is
         * active.
         */
        private JacMessage.PhoneExtra phoneExtra;
        /**
         * A null extra is ignored. The phone page's last argument is true only when neither back
         * car nor navigation is showing. Cached actions are released once the call state no longer
         * counts as a call.
         */
        private void execPhone(JacMessage msg) throws Exception {
            phoneExtra = msg.getPhoneExtra();
            if(phoneExtra != null) {
                jacStateManager.setPhone(phoneExtra.callState);

                if(jacStateManager.isPhone()) {
                    sourceManager.startPhonePage(phoneExtra.callState, phoneExtra.callNumber, !jacStateManager.isBackCar() && !jacStateManager.isGpsVisable());
                }
                notifyCache();
            }
        }

        private void notifyCache() throws Exception {
            if(!jacStateManager.isBackCar() && !jacStateManager.isPhone()) {
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_EXEC_CACHE));
            }
        }

        /**
         * Power starts on. execPower toggles it, and mbPaused records that going to sleep paused
         * active music, so that waking resumes it.
         */
        private boolean mbPowerOn = true;
        private boolean mbPaused = false;
        private void execPower() throws Exception {
            _execPower(!mbPowerOn);
        }

        /**
         * Example: music is playing and the power key is pressed, so mbPowerOn becomes false, the
         * display goes off, audio is muted, the state becomes ePowerSleep, and PAUSE is simulated
         * with mbPaused set. On the next press, PLAY is simulated, mbPaused is cleared, the state
         * becomes ePowerOn, then audio is unmuted and the display turned on.
         */
        private void _execPower(boolean bPower) {
            try {
                mbPowerOn = bPower;
                if(mbPowerOn) {
                    if(mbPaused) {
                        simulateKey(KeyDef.KeyType.KEY_PLAY.nativeInt);
                        mbPaused = false;
                    }
                    DataStore.Enable();
                    jacStateManager.setPowerState(JacState.ePowerState.ePowerOn);
                    doMute(false);
                    doDisplay(true);
                } else {
                    DataStore.Disable();
                    doDisplay(false);
                    doMute(true);
                    jacStateManager.setPowerState(JacState.ePowerState.ePowerSleep);
                    if(mAM.isMusicActive()) {
                        mbPaused = true;
                        simulateKey(KeyDef.KeyType.KEY_PAUSE.nativeInt);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void execDevice(String device, boolean bPlugIn) throws Exception {
        }

        private void execBrake(boolean bBrake) throws Exception {
        }

        private void execBackCar(boolean bBackCar) throws Exception {
        }

        /**
         * The state flag is recorded first. Muting silences the local audio before telling the
         * MCU, and unmuting tells the MCU first, then the local audio.
         */
        private void doMute(boolean bMute) throws Exception {
            jacStateManager.setMute(bMute);
            if(bMute) {
                audioImpl.setMute(true);
                mcuSender.CmdMute(true);
            } else {
                mcuSender.CmdMute(false);
                audioImpl.setMute(false);
            }
        }

        /**
         * Stops the heartbeat, puts the unit to sleep, then marks ePowerOff. It then asks Android
         * to shut down without a confirmation dialog. Each step has its own catch, so a failed
         * activity start still lets the MCU shutdown command go out.
         */
        private void execShutDown() {
            setHeartBeat(McuSender.HeartBeat.HB_STOP);
            try {
                _execPower(false);
                jacStateManager.setPowerState(JacState.ePowerState.ePowerOff);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String INTENT_ACTION_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN";
            final String INTENT_EXTRA_CONFIRM = "android.intent.extra.KEY_CONFIRM";
            try {
                Intent intent = new Intent(INTENT_ACTION_SHUTDOWN);
                intent.putExtra(INTENT_EXTRA_CONFIRM, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mcuSender.CmdShutDown(10);
        }
        /**
         * Turning on re-enables touch before lighting the screen. Turning off darkens the screen
         * before disabling touch. The state manager learns the new value only when the pushed
         * MSG_STATE_DISPLAY is handled, so isDisplay() stays stale until then.
         */
        private void doDisplay(boolean bDisplay) {
            if (bDisplay) {
                mJacNdk.nativeDisableTp(0);
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_DISPLAY, true));
                mcuSender.CmdLightDisplay(true);
            } else {
                mcuSender.CmdLightDisplay(false);
                mJacNdk.nativeDisableTp(1);
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_DISPLAY, false));
            }
        }

        public JacSystem() {
        }

        /**
         * Each pass waits up to 100 ms and then drains the queue. If a message throws, the catch
         * skips the rest of that pass, including both timers, and any messages left in the queue
         * wait for the next pass.
         */
        @Override
        public void run() {
            super.run();
            while (isRuning()) {
                WaitforSignalObject(100);
                try {
                    JacMessage msg = (JacMessage) Pop();
                    while (msg != null) {
                        JacMessageProc(msg);
                        msg = (JacMessage) Pop();
                    }

                    // Example: the baseline is 5000 and now is 6020, so the tick runs and the
                    // baseline moves to 6020. Late passes shift the schedule rather than catch up.
                    if(SystemClock.uptimeMillis() - secondTimer >= SECOND) {
                        secondTimer = SystemClock.uptimeMillis();
                        Timer1sProc();
                    }
                    Timer100msProc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * MCU key events go straight to the key manager and skip the sleep, phone and back-car filters
     * in dispatchKey.
     */
    private McuParse.KeyListener keyListener = new McuParse.KeyListener() {
        @Override
        public void onKeyClick(KeyDef.KeyType keyCode, KeyDef.KeyAction keyAction) {
            try {
                keyManager.sendKeyEvent(keyCode, keyAction);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Any power-off-delay report queues a shutdown; the delay value is only logged.
     */
    private McuParse.PowerListener shutdownListener = new McuParse.PowerListener() {
        @Override
        public void updatePowerOffDelay(int iDelay) {
            LogUtils.LOGE(TAG, "updatePowerOffDelay:"+iDelay);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SHUTDOWN));
        }
    };

    private McuParse.BrakeListener brakeListener = new McuParse.BrakeListener() {
        @Override
        public void onBrake(boolean bBrake) {
            LogUtils.LOGE(TAG, "onBrake:"+bBrake);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BRAKE, bBrake));
        }
    };

    private McuParse.MuteListener muteListener = new McuParse.MuteListener() {
        @Override
        public void onMute(boolean bMute) {
            LogUtils.LOGE(TAG, "onMute:"+bMute);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_MUTE, bMute));
        }
    };

    /**
     * Unlike JacSystem, which reads isMcuBackCar once, this checks it on every event. MCU reports
     * are ignored unless it is set.
     */
    private McuParse.BackCarListener backCarListener = new McuParse.BackCarListener() {
        @Override
        public void onBackCar(boolean bBackCar) {
            LogUtils.LOGE(TAG, "onBackCar:"+bBackCar);
            if(DataStore.isMcuBackCar()) {
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.SourceExtra("backcar")));
                jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_BACKCAR, bBackCar));
            }
        }
    };

    private McuParse.LampListener lampListener = new McuParse.LampListener() {
        @Override
        public void onLamp(boolean bLight) {
            LogUtils.LOGE(TAG, "onLamp:"+bLight);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_STATE_LAMP, bLight));
        }
    };

    /**
     * Stores the reported MCU version only when the DataStore object exists.
     */
    private McuParse.McuVersionListener mcuVersionListener = new McuParse.McuVersionListener() {
        @Override
        public void updateMcuVersion(String version) {
          LogUtils.LOGE(TAG, "updateMcuVersion:"+version);
          if(mDS!=null) {
            mDS.setMcuVersion(version);
          }
        }
    };

    private JacSysTime jacSysTime = new JacSysTime();
    /**
     * The MCU sends date and time in separate callbacks. Each callback stores its three fields and
     * sets the clock from all six, so a time that arrives before any date uses zero for year,
     * month and day. mon is passed to Calendar.MONTH as it is, and that field counts January as 0.
     */
    private class JacSysTime implements McuParse.SystemTimeListener {
        private boolean bSynced = false;
        public boolean isSynced() {
            return bSynced;
        }
        private int year;
        private int mon;
        private int day;
        private int hour;
        private int min;
        private int sec;
        @Override
        public void updateSystemDate(int year, int mon, int day) {
            this.year = year;
            this.mon = mon;
            this.day = day;
            setSystemTime();
        }

        @Override
        public void updateSystemTime(int hour, int min, int sec) {
            this.hour = hour;
            this.min = min;
            this.sec = sec;
            setSystemTime();
        }

        private void setSystemTime() {
            try {
                // Milliseconds are not set, so they keep the value from getInstance.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, mon);
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, sec);

                LogUtils.LOGE(TAG, "setSystemTime:"+c);
                long when = c.getTimeInMillis();
                // Only times whose seconds count fits in a signed 32-bit int are applied. Larger
                // values are skipped, yet bSynced is still set below.
                if (when / 1000 < Integer.MAX_VALUE) {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.setTime(when);
                }
                bSynced = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each power-key press queues MSG_CMD_POWER, which toggles between on and sleep.
     */
    private KeyManager.OnPowerListener powerListener = new KeyManager.OnPowerListener() {
        @Override
        public void OnPowerKey() {
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_POWER));
        }
    };

    /**
     * The worker starts before the managers that receive it are built, and MSG_CMD_INIT is queued
     * last, so it is normally the first message handled. If any step throws, the exception is
     * printed and INIT is never queued.
     */
    public EltenixManagerService(Context context) {
        super();
        LogUtils.LOGE(TAG, "construct!++ : context:"+context);
        try{
            this.context = context;
            jacSystem = new JacSystem();
            jacSystem.start();
            jacStateManager = new JacStateManager(context, jacSystem);
            sourceManager = new SourceMgr(context, jacSystem);
            audioImpl = new  AudioImpl(context);
            keyManager = new KeyManager(context ,jacSystem);
            keyManager.setPowerlistener(powerListener);
            mDS = new DataStore(context);
            jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_INIT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.LOGE(TAG, "construct!-- : context:"+context);
    }

    private DataStore mDS;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogUtils.LOGE(TAG, "destruct!++");
        // Queues DEINIT and then calls exit on the worker straight away.
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DEINIT));
        jacSystem.exit();
        LogUtils.LOGE(TAG, "destruct!--");
    }

    @Override
    public String getVersion() throws RemoteException {
        return "build@2018-8-22 09:20:49";
    }

    /**
     * Set only by execSystemReady on the worker. It is read by the volume binder calls to ignore
     * changes until the system is ready.
     */
    private static boolean mbSystemReady = false;
    @Override
    public void notifySystemReady() throws RemoteException {
        // Returns at once; readiness takes effect when the worker handles the message.
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SYSTEM_READY));
    }

    @Override
    public void notifyAudioFocus(int durationHint, int stream, String packageName) throws RemoteException {
        try {
            // The audio side always learns of the focus change. The package is queued as last
            // memory only when the source manager reports it as media and the name is non-empty.
            audioImpl.onAudioFocus(durationHint, stream, sourceManager.queryPageName(packageName));
            if (sourceManager.getMediaByAudioFocus(durationHint, stream, packageName)) {
                if (packageName != null && !packageName.isEmpty()) {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_LASTMEMORY, packageName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestKeyFocus(IBinder binder) throws RemoteException {
        keyManager.requestKeyFocus(binder);
    }

    @Override
    public void abandonKeyFocus(IBinder binder) throws RemoteException {
        keyManager.abandonKeyFocus(binder);
    }

    @Override
    public boolean sendKeyEvent(int keyCode, int keyAction) throws RemoteException {
        try {
            // Converts the raw ints to key enums, then applies the same filters as simulateKey
            // through dispatchKey.
            return dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.nativeToType(keyAction));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean simulateKey(int keyCode) throws RemoteException {
        try {
            // Sends a short-press down and then an up. It returns true even when dispatchKey drops
            // the key.
            dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT);
            dispatchKey(KeyDef.KeyType.nativeToType(keyCode), KeyDef.KeyAction.KEY_ACTION_UP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Three filters are checked in order: sleep, call, back car. During back car while asleep,
     * every key is dropped, not only back-car filter keys. A dropped key returns false.
     */
    private boolean dispatchKey(KeyDef.KeyType key, KeyDef.KeyAction action) {
        try {
            if(jacStateManager.isSleep() && keyManager.isSleepFilterKey(key)) {
                LogUtils.LOGW(TAG, "system is sleep, ignore key:"+key);
                return false;
            }
            if(jacStateManager.isPhone() && keyManager.isPhoneFilterKey(key)) {
                LogUtils.LOGW(TAG, "system is under calling, ignore key:"+key);
                return false;
            }
            if(jacStateManager.isBackCar() && (jacStateManager.isSleep() || keyManager.isBackCarFilterKey(key))) {
                LogUtils.LOGW(TAG, "system is under backcar, ignore key:"+key);
                return false;
            }
            return keyManager.sendKeyEvent(key, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public boolean handleGlobalKey(int keyCode, int keyAction) throws RemoteException {
        boolean bRet = true;
        KeyDef.KeyType keyType = KeyDef.KeyType.KEY_UNKNOWN;
        // Maps the numeric codes listed below to key types. Code 300 has no key type; on ACTION_UP
        // it asks for the display to turn on.
        switch (keyCode) {
            case 276:
                keyType = KeyDef.KeyType.KEY_POWER;
                break;

            case 277:
                keyType = KeyDef.KeyType.KEY_HOME;
                break;

            case 278:
                keyType = KeyDef.KeyType.KEY_BACK;
                break;

            case 279:
                keyType = KeyDef.KeyType.KEY_VOL_INC;
                break;

            case 280:
                keyType = KeyDef.KeyType.KEY_VOL_DEC;
                break;
            case 300:
                if(keyAction == KeyEvent.ACTION_UP) {
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY, true));
                }
                break;
            default:
                bRet = false;
                break;
        }
        // Only ACTION_DOWN and ACTION_UP are forwarded; other actions on a known code are ignored
        // but still return true. The return value is false only for codes not listed above.
        if(keyType != KeyDef.KeyType.KEY_UNKNOWN) {
            LogUtils.LOGD(TAG, "handleGlobalKey: key:"+keyCode+" action:"+keyAction);
            if(keyAction == KeyEvent.ACTION_DOWN) {
                sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_DOWN_SHORT.nativeInt);
            } else if(keyAction == KeyEvent.ACTION_UP) {
                sendKeyEvent(keyType.nativeInt, KeyDef.KeyAction.KEY_ACTION_UP.nativeInt);
            }
        }
        return bRet;
    }

    @Override
    public boolean registerMcuListener(String user, byte[] cmds, IBinder binder)
            throws RemoteException {
        return mcuManager.Register(user, cmds, binder);
    }

    @Override
    public boolean unregisterMcuListener(String user, byte[] cmds, IBinder binder)
            throws RemoteException {
        return mcuManager.UnRegister(user, cmds, binder);
    }



    @Override
    public boolean send2Mcu(String user, byte cmd, byte data[], byte data_len, boolean bNeedAck, int iMask) {
        // data_len is converted with XUtils.Byte2Int before it goes to the MCU manager, which
        // handles sending and acknowledgement.
        return mcuManager.Send2Mcu(user, cmd, data, XUtils.Byte2Int(data_len), bNeedAck, iMask);
    }

    @Override
    public boolean monopolize(String user, boolean bEntry, byte[] cmds) throws RemoteException {
        // Delegates exclusive use of the given commands to the MCU manager; bEntry selects
        // entering or leaving that mode.
        return mcuManager.Monopoly(user, bEntry, cmds);
    }

    @Override
    public boolean registerPage(String pageID, String packageName, String activityName ,boolean bSource, boolean bMedia) throws RemoteException {
        return sourceManager.registerSource(pageID, packageName, activityName, bSource, bMedia);
    }

    @Override
    public boolean requestPage(String pageID) throws RemoteException {
        LogUtils.LOGE(TAG, "requestPage:"+pageID);
        // Always returns true. The request may still be cached during a call or back car, or
        // dropped while not powered on.
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_SOURCE, new JacMessage.SourceExtra(pageID)));
        return true;
    }

    @Override
    public boolean registerJacStateListener(IBinder listener)
            throws RemoteException {
        return jacStateManager.registerJacStateListener(listener);
    }

    @Override
    public boolean unregisterJacStateListener(IBinder listener)
            throws RemoteException {
        return jacStateManager.unregisterJacStateListener(listener);
    }

    @Override
    public boolean requestDisplay(boolean bDisplay) throws RemoteException {
        // Queued, so the result is always true and the display changes later on the worker.
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_DISPLAY, bDisplay));
        return true;
    }

    @Override
    public IBinder getAudioImpl() throws RemoteException {
        return audioImpl.asBinder();
    }

    @Override
    public boolean adjustStreamVolume(int stream, int adjustFlag)
            throws RemoteException {
        try {
            LogUtils.LOGD(TAG, "adjustStreamVolume:" + stream + " adjustFlag:" + adjustFlag + " systemReady:"+mbSystemReady);
            // Before system ready the call is ignored but still reports success.
            if(!mbSystemReady) {
                return true;
            }
            // Mute flags also go through the message queue: mute and unmute queue an explicit
            // MSG_CMD_MUTE, and toggle queues one with no extra. The flag is then still passed to
            // audioImpl below.
            switch (adjustFlag) {
                case AudioManager.ADJUST_MUTE:
                    setMute(true);
                    break;
                case AudioManager.ADJUST_UNMUTE:
                    setMute(false);
                    break;
                case AudioManager.ADJUST_TOGGLE_MUTE:
                    jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_MUTE));
                    break;
                default:
                    break;
            }
            return this.audioImpl.adjustStreamVolume(AudioInc.JacAudioStream.nativeToType(stream), adjustFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean setStreamVolume(int stream, int index) throws RemoteException {
        try {
            LogUtils.LOGD(TAG, "setStreamVolume:"+stream+" index:"+index + " systemReady:" + mbSystemReady);
            // Same readiness gate as adjustStreamVolume: ignored, yet reported as success.
            if(!mbSystemReady) {
                return true;
            }
            return audioImpl.setStreamVolume(AudioInc.JacAudioStream.nativeToType(stream), index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean setMute(boolean bMute) throws RemoteException {
        // Queued; the state manager and MCU see the change only when the worker handles
        // MSG_CMD_MUTE.
        jacSystem.Push(JacMessage.Obtain(JacMessage.eMessage.MSG_CMD_MUTE, bMute));
        return true;
    }

    @Override
    public int getStreamMaxVolume(int stream) throws RemoteException {
        // -1 is returned if the audio lookup throws; getStreamMinVolume and getStreamVolume below
        // follow the same pattern.
        int vol = -1;
        try {
            vol = audioImpl.getStreamMaxVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    public int getStreamMinVolume(int stream) throws RemoteException {
        int vol = -1;
        try {
            vol = audioImpl.getStreamMinVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    public int getStreamVolume(int stream) throws RemoteException {
        int vol = -1;
        try {
            vol = audioImpl.getStreamVolume(AudioInc.JacAudioStream.nativeToType(stream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vol;
    }

    @Override
    public int getStreamType() throws RemoteException {
        // Falls back to STREAM_MUSIC if the audio lookup throws.
        int stream = AudioManager.STREAM_MUSIC;
        try {
            stream = audioImpl.getStreamType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }
}

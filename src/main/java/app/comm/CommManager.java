/*
 * Links the app to a headset-jack card reader and runs its sessions. A broadcast receiver watches
 * plug, audio-becoming-noisy and media button intents: attaching asks the device type owner to
 * connect, and detaching stops reading under the shared lock. onConnected marks the session
 * connected only while a headset is attached. For the VP3300 AJ it also reads the reader status
 * into static CardReader flags and starts a background ListenerThread, then posts ReaderStartTask
 * to the main looper. Reads go through readCard or readCardOnce into doRead and
 * CardSessionHandler, and shutdown tears all of this down.
 */
package app.comm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.audio.encode.CardSessionHandler;
import app.audio.encode.ConnectionState;
import app.audio.task.TaskManager;
import app.comm.device.DeviceInfo;
import app.tlv.AudioConfig;
import app.tlv.CardReader;
import app.tlv.CardResponse;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.tlv.TransactionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

/** Class to communicate with audio reader. */
public class CommManager implements CommControl {
    /* Whether the headset broadcast receiver is registered */
    public volatile boolean receiverRegistered;
    /* Whether a headset is currently attached */
    public volatile boolean headsetAttached;
    /* Whether a reader session is currently active */
    public volatile boolean connected;
    /* Reader configurations */
    public AudioConfig config;
    /* reader */
    public static CardReader reader;


    /**
     * Built with the listener, context and the values 4 and 0; here it is used only for the
     * manufacturer and model log lines.
     */
    public final DeviceInfo deviceInfo;
    public final TransactionListener listener;
    public final Context context;
    /**
     * Session handler that owns the connection, decoder and encoder; shutdown releases those
     * three, and stopReading resets it.
     */
    public final CardSessionHandler commHandler;
    /**
     * Source of the current device type, which picks read modes and stop behaviour, and of the
     * owner whose connect and task manager are used.
     */
    public CardReader.DeviceTypeHolder deviceTypeHolder;
    /**
     * The single HeadsetReceiver instance; both the context registration and the media button
     * ComponentName refer to it, so register and unregister must use this same object.
     */
    public final BroadcastReceiver receiver;
    /**
     * Guards the headsetAttached and connected transitions shared by onConnected, the detach path
     * in onHeadsetState and stopReading.
     */
    public final Object lock;

    /**
     * Created at most once per connect in onConnected while null; the thread sets it back to null
     * when its loop ends, and stopping works only by clearing its running flag.
     */
    public ListenerThread listenerThread = null;

    /**
     * Creates an instance of the communication manager
     * @param appListener The listener to pass reader events to
     * @param appContext The application context
     * @param audioHolder Holder of the current device type
     * @throws NullPointerException if the listener or the context is null
     */
    public CommManager(TransactionListener appListener, Context appContext,
                       CardReader.DeviceTypeHolder audioHolder) {
        // Both listener and context are used immediately below and by every later event, so a null
        // fails construction rather than a later callback.
        if (appListener == null || appContext == null) {
            throw new NullPointerException();
        }
        deviceTypeHolder = audioHolder;
        receiverRegistered = false;
        headsetAttached = false;
        connected = false;
        listener = appListener;
        context = appContext;
        receiver = new HeadsetReceiver();
        // The session handler shares this manager's listener and device type holder, so a device
        // type change is seen by both.
        commHandler = new CardSessionHandler(appListener, appContext, deviceTypeHolder);
        deviceInfo = new DeviceInfo(appListener, appContext, 4, 0);
        lock = new Object();
        config = null;
        // These info lines reach logcat only if Logger debug was already enabled, because logInfo
        // drops them otherwise.
        Logger.logInfo(
                "SDK::CommManager",
                "initialized");
        Logger.logInfo("SDK::CommManager", "Acme Reader SDK Ver 1.00.116");
        Logger.logInfo("SDK::CommManager", "Device Manufacturer: " + deviceInfo.manufacturer);
        Logger.logInfo("SDK::CommManager", "Device Model: " + deviceInfo.model);
        Logger.logInfo("SDK::CommManager", "Android version: " + Build.VERSION.RELEASE);
    }

    /**
     * Sets debug logging in the SDK
     * @param debug If true debug logging will be enabled in SDK
     */

    public void setDebugEnabled(boolean debug) {
        // The flag is static in Logger, so it affects every instance and all SDK logging, not just
        // this manager.
        Logger.setDebugEnabled(debug);
    }


    /**
     * longTimeout is true only for a UniMag device with a config whose mode is 1, for example a
     * UniMag with mode 1 gives doRead(cmd, t, true, true, true, ...); every other case, including
     * a null config, passes false. keepReading is always true here.
     */
    public CardSessionHandler.ReadResult readCard(byte[] command, double timeoutInSeconds,
                               CardSessionHandler.ReadCallback readCallback,
                               CardSessionHandler.ReadListener readListener) {
        if (deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_UNIMAG && config != null && config.mode
                == 1) {
            return doRead(command, timeoutInSeconds, true, true, true, readCallback, readListener);
        } else {
            return doRead(command, timeoutInSeconds, false, true, true, readCallback, readListener);
        }
    }

    /**
     * Same mode choice as readCard, but keepReading is false, so the handler is asked for a single
     * read.
     */
    public CardSessionHandler.ReadResult readCardOnce(byte[] command, double timeoutInSeconds,
                                   CardSessionHandler.ReadCallback readCallback,
                                   CardSessionHandler.ReadListener readListener) {

        if (deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_UNIMAG && config != null && config.mode
                == 1) {
            return doRead(command, timeoutInSeconds, true, false, true, readCallback, readListener);
        } else {
            return doRead(command, timeoutInSeconds, false, false, true, readCallback,
                    readListener);
        }
    }
    /**
     * Stops the listener thread, releases the connection and unregisters the headset receiver
     */

    @SuppressWarnings("deprecation")
    public void shutdown() {
        Logger.logInfo("SDK::CommManager", "un-initializing");
        // Clearing running lets the listener thread finish its current pass and exit; nothing
        // waits for it here.
        if (listenerThread != null)
            listenerThread.running = false;
        // The session is reset before its connection, decoder and encoder are released.
        commHandler.reset();
        if (commHandler != null) {
            commHandler.connection.release();
            commHandler.decoder.close();
            commHandler.encoder.close();
        }
        // Does nothing if the receiver was never registered, so shutdown may run before
        // registerHeadsetReceiver.
        unregisterHeadsetReceiver();
        // The log writer is static, so this ends file logging for every Logger user, not just this
        // manager.
        Logger.closeLog();
        receiverRegistered = false;
        headsetAttached = false;
        connected = false;
        // With config null, readCard and readCardOnce fall back to the non-long-timeout path until
        // setConfig is called again.
        config = null;
    }

    /** Cancels the current operation. */

    public void stopReading() {
        // onHeadsetState calls this while already holding lock, which works because Java monitors
        // are reentrant; holding it keeps onConnected from setting connected in between.
        synchronized (lock) {
            if (listenerThread != null)
                listenerThread.running = false;
            connected = false;
            // Clearing the connection state before reset so the handler starts from no state on
            // the next connect.
            commHandler.connection.setState(null);
            commHandler.reset();
            // Stops whatever task the owner's task manager is running, so a pending transaction
            // does not continue after the stop.
            CardReader.getTaskManager(deviceTypeHolder.getOwner()).stopTask();
        }
        // UniPay USB and MiniSmart II get neither abortPending nor listener.onStopped; only the
        // session listener below is told.
        if (deviceTypeHolder.getDeviceType() != DeviceModel.DEVICE_UNIPAY_USB && deviceTypeHolder.getDeviceType() !=
                DeviceModel.DEVICE_MINISMART_II) {
            // abortPending stays set until the next onConnected clears it.
            CardReader.abortPending = true;
            listener.onStopped();
        }
        if (CardSessionHandler.transactionListener != null) {
            CardSessionHandler.transactionListener.onStopped();
        }
        // Set last so the listener thread's card check (which yields 29696 while this is false)
        // can run again after a stop.
        CardReader.startAllowed = true;
    }

    /**
     * Performs the card read and logs its outcome and duration
     * @param cmd Optional command to send
     * @param timeoutInSeconds Timeout of operation in seconds
     * @return ReadResult containing any card data
     */

    public CardSessionHandler.ReadResult doRead(byte[] cmd, double timeoutInSeconds,
                      boolean longTimeout, boolean keepReading, boolean sendResp,
                      CardSessionHandler.ReadCallback readCb,
                      CardSessionHandler.ReadListener readListener) {
        // Wall-clock milliseconds around the blocking read give the duration printed in the log
        // line.
        long begin = System.currentTimeMillis();
        CardSessionHandler.ReadResult result = commHandler.read(cmd, timeoutInSeconds, readCb,
                readListener, longTimeout, keepReading, sendResp);

        long end = System.currentTimeMillis();

        String description = "";

        // data is a list of byte arrays; the first is always described, and the second only when
        // it differs in content. For example, two equal arrays log one description, while two
        // different arrays log both.
        if (result.data != null) {
            description = "Read " +
                    ReaderUtils.describeBytes(result.data.get(0));
            if (result.data.size() > 1 && !Arrays.equals(result.data.get(0), result.data.get
                    (1))) {
                description += " " + ReaderUtils.describeBytes(result.data.get(1));
            }
        }

        // Locale.US fixes the decimal point; a 1234 ms read logs as the status name followed by
        // "after 1.234s." and the description.
        Logger.logInfo("RPD", String.format(Locale.US, "%s after %.3fs. %s",
                result.status.name(),
                (end - begin) / 1000.,
                description));

        return result;
    }

    /**
     * Invoked when the reader has connected and is ready to run its task
     * @param state The state after connecting
     */

    public void onConnected(ConnectionState state) {
        // Checked under the lock the detach path holds while clearing headsetAttached and
        // stopping, so connected is set only while a headset is attached.
        synchronized (lock) {
            // headsetAttached is read under the same lock the detach path holds, so a detach that
            // finished first makes this return without marking the session connected or telling
            // any listener.
            if (headsetAttached) {
                connected = true;
            } else {
                return;
            }
        }

        // Only a VP3300 AJ with a static reader set does the status query and starts the listener
        // thread; other devices go straight to posting ReaderStartTask.
        if (reader != null && deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_VP3300_AJ) {
            reader.queryDeviceInfo();
            ResponseBuffer response = new ResponseBuffer();
            // A zero return with non-empty data sets both flags from the hex text: emvDetected
            // when it contains FFF70101, listenEnabled when it contains DF891B0100; each flag is
            // set false otherwise.
            if (reader.queryStatus(response) == 0 && response.data != null && response.data.length > 0) {
                String msg = ReaderUtils.bytesToHex(response.data);
                if (msg.contains("FFF70101")) CardReader.emvDetected = true;
                else CardReader.emvDetected = false;

                if (msg.contains("DF891B0100")) CardReader.listenEnabled = true;
                else CardReader.listenEnabled = false;
            } else {
                // Fallback when the first query fails or is empty: sends command 0409 and queries
                // again; if that also fails or returns no data, both flags keep their previous
                // values.
                reader.sendData("0409", true, "", response);
                if (reader.queryStatus(response) == 0) {
                    if (response.data != null && response.data.length > 0) {

                        String msg = ReaderUtils.bytesToHex(response.data);
                        if (msg.contains("FFF70101")) CardReader.emvDetected = true;
                        else CardReader.emvDetected = false;

                        if (msg.contains("DF891B0100")) CardReader.listenEnabled = true;
                        else {
                            CardReader.listenEnabled = false;
                        }
                    }
                }
            }

            // Cleared before the thread starts so the first pass neither skips the data branch nor
            // treats an earlier card as still present.
            CardReader.cardPresentLatch = false;
            CardReader.readInProgress = false;
            Logger.logInfo("SDK::CommManager", "SDK starts listening card " +
                    "data from reader.");

            // Guards against a second thread; an existing thread keeps running with the freshly
            // set flags.
            if (listenerThread == null) {
                listenerThread = new ListenerThread();
                listenerThread.running = true;
                listenerThread.start();
            }
        }
        // ReaderStartTask sets retryCount to 2 and calls listener.onReaderReady on the main
        // thread, so the app listener hears of readiness after this method has returned.
        new Handler(Looper.getMainLooper()).post(new ReaderStartTask(this));
        // Clears the stop request raised by stopReading, so later operations are no longer treated
        // as aborted.
        CardReader.abortPending = false;

        if (CardSessionHandler.transactionListener != null) {
            CardReader.retryCount = 2;
            // The session listener is told synchronously on the calling thread, unlike listener.
            CardSessionHandler.transactionListener.onReaderReady();
        }
    }

    /**
     * Invoked when the reader has been changed
     * @param state The state after changing
     */

    public void onDeviceChanged(DeviceModel state) {

    }

    /**
     * Registers or unregisters the media button receiver through reflection
     * @param start true to register, false to unregister
     */
    @SuppressWarnings("deprecation")
    public final void setMediaButtonReceiver(boolean start) {
        // Chooses register or unregister by name and calls it through reflection on the audio
        // service, passing a ComponentName for the HeadsetReceiver class.
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Exception err = null;
        try {
            String action = (start) ?
                    "registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver";
            // getMethod throws NoSuchMethodException when the platform lacks the method; this and
            // the other reflection failures are caught below, so this method never throws them to
            // the caller.
            Method managerMethod = AudioManager.class.getMethod(action, ComponentName.class);
            managerMethod.invoke(am, new ComponentName(context, receiver.getClass()));
        } catch (SecurityException e) {
            err = e;
        } catch (NoSuchMethodException e) {
            err = e;
        } catch (IllegalArgumentException e) {
            err = e;
        } catch (IllegalAccessException e) {
            err = e;
        } catch (InvocationTargetException e) {
            err = e;
        }


        // Failures are only logged as warnings, so header registration still completes when media
        // button registration fails.
        if (err != null) {
            Logger.logWarning("SDK::CommManager", ((start) ?
                    "register" : "unregister") + " media button receiver failed: " + err);
        }
    }

    /**
     * Stores config.clone() rather than the caller's object and applies that copy to the session
     * handler; a null config leaves the current one in place and returns false.
     */
    public boolean setConfig(AudioConfig config) {
        if (config != null) {
            this.config = config.clone();
            commHandler.applyConfig(this.config);
            return true;
        } else {
            Logger.logWarning("SDK", "setting config: config not set");
            return false;
        }
    }

    /** Listens for the headset plug (the reader) and media buttons; the sticky plug state arrives at once. */
    public void registerHeadsetReceiver() {
        // Guarded by receiverRegistered so repeated calls do not register the same receiver twice.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts the system or this app may send
            // to a non-exported receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            setMediaButtonReceiver(true);
            receiverRegistered = true;
            Logger.logInfo("SDK::CommManager", "registered broadcast listener");
        }
    }

    /**
     * Unregistering only when registered avoids the IllegalArgumentException that
     * unregisterReceiver throws for an unknown receiver.
     */
    public void unregisterHeadsetReceiver() {
        if (!receiverRegistered) {

        } else {
            context.unregisterReceiver(receiver);
            setMediaButtonReceiver(false);
            receiverRegistered = false;
            Logger.logInfo("SDK::CommManager", "un-registered broadcast listener");
        }
    }

    /** Broadcast receiver for headset attach/detach event */
    private class HeadsetReceiver extends BroadcastReceiver {

        public HeadsetReceiver() {
        }

        /**
         * Acts only when the state changes, so repeated plug broadcasts with the same state are
         * ignored. Attaching sets the flag without the lock and asks the owner to connect;
         * detaching clears the flag and stops reading inside the lock.
         */
        public final void onHeadsetState(boolean state) {
            if (headsetAttached != state) {
                Logger.logInfo("SDK::CommManager", "headset " + ((state) ?
                        "attached" : "detached"));
                if (state) {
                    headsetAttached = true;
                    commHandler.headsetMode = true;
                    deviceTypeHolder.getOwner().connect();
                } else {
                    commHandler.headsetMode = false;
                    synchronized (lock) {
                        headsetAttached = false;
                        stopReading();
                    }
                    // onDeviceChanged has an empty body in this class, so this call has no effect
                    // here.
                    onDeviceChanged(null);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // abortBroadcast ends delivery of an ordered media button broadcast to lower-priority
            // receivers, so button events from the reader's jack do not reach other apps.
            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                abortBroadcast();
            }

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // -999 marks a missing extra. For example, state 1 means attached, state 0 means
                // detached, and a missing state is treated as detached with a warning.
                int state = intent.getIntExtra("state", -999);
                // Plug broadcasts that carry any false_event extra are ignored entirely.
                if (intent.getIntExtra("false_event", -999) == -999) {
                    if (state == -999) {
                        Logger.logWarning("SDK::CommManager", "headset plug broadcast: failed " +
                                "to determine plug state");

                        onHeadsetState(false);
                    } else if (state != 0) {
                        onHeadsetState(true);
                    } else {
                        onHeadsetState(false);
                    }
                }
            }

            // Headphones disconnected
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Audio becoming noisy is treated like an unplug, going through the same detach
                // path.
                onHeadsetState(false);
            }
        }
    }

    /**
     * Background loop that passes about every 100 ms. It either reads pushed card data (data
     * branch) or, for the listed models, polls the reader for card state about once a second (card
     * check branch).
     */
    private class ListenerThread extends Thread {
        public volatile boolean running = true;
        @Override
        public void run() {
            while (running) {
                // Data branch: runs while both flags set in onConnected are true and no card check
                // holds readInProgress.
                if (CardReader.emvDetected && CardReader.listenEnabled && !CardReader.readInProgress) {
                    // cardInserted stays true while this pass talks to the reader and is cleared
                    // at the end of the branch.
                    CardReader.cardInserted = true;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ResponseBuffer response = new ResponseBuffer();
                    TaskManager.ResultCode result = TaskManager.ResultCode.NO_RESPONSE;
                    // Sends no command (null) with a timeout argument of 1 and waits for whatever
                    // the reader sends.
                    result = reader.sendCommandAndReceive(null, 1, response);
                    // Data counts only on SUCCESS with more than two bytes, excluding responses
                    // that start 02 01 6B 4C; excluded or failed responses just fall through to
                    // the sleep and flag reset below.
                    if (result == TaskManager.ResultCode.SUCCESS && response.data != null && response.data.length > 2
                            && !(response.data.length > 3
                            && response.data[0] == (byte)0x02
                            && response.data[1] == (byte)0x01
                            && response.data[2] == (byte)0x6b
                            && response.data[3] == (byte)0x4c
                    )) {
                        // A response starting 03 A3 starts a new transaction with the amounts,
                        // timeout and command data stored in CardReader, instead of being parsed
                        // as card data.
                        if (response.data[0] == (byte)0x03
                                && response.data[1] == (byte)0xa3) {
                            CardReader.startAllowed = true;
                            CardReader.cardInserted = false;
                            reader.transact(CardReader.amount, 0.0, CardReader.cashbackAmount,
                                    CardReader.timeoutSeconds, CardReader.commandData, false);
                        } else {
                            // On the VP3300 AJ, bytes 10 and 11 equal to 02 A0 report status 61088
                            // and skip parsing; the continue also skips the cardInserted and
                            // startAllowed reset at the end of this branch.
                            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ && response.data.length > 12
                                    && response.data[10] == (byte) 0x02 && response.data[11] == (byte) 0xA0) {
                                listener.onStatusCode(61088);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            // Parses a private copy of the bytes into a new ReaderResult, so the
                            // result handed to onCardRead does not share the response buffer's
                            // array.
                            byte[] data = new byte[response.data.length];
                            System.arraycopy(response.data, 0, data, 0, response.data.length);
                            ReaderResult readerResult = new ReaderResult();
                            ReaderUtils.parseMsrData(data, readerResult);
                            Logger.logInfo("listenForDataOnThread", "got: " +
                                    ReaderUtils.describeBytes(data));
                            listener.onCardRead(readerResult);
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CardReader.cardInserted = false;
                    CardReader.startAllowed = true;
                    continue;
                }
                // Runs on every pass that skips the data branch, setting the idle polling period.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Card check branch: listenEnabled without emvDetected, and only for the two listed
                // models.
                if (!CardReader.emvDetected && CardReader.listenEnabled &&
                        (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ
                                || ReaderUtils.currentDevice == DeviceModel.DEVICE_UNIPAY_I_V)) {
                    try {
                        // Adds to the 100 ms above, so the card check runs about once a second.
                        Thread.sleep(900);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!CardReader.readInProgress) {
                        // Only the VP3300 AJ with ready set runs the card status poll; a UniPay I
                        // V passes the outer check but goes straight to the latch step below.
                        if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ && ((CardReader.ready))) {
                            ReaderResult cardResult = new ReaderResult();
                            // Starts at 3, so a poll that ends on a one-byte 00 reply without
                            // mapping leaves 3 and nothing is reported.
                            int cardStatus = 3;
                            checkCard:
                            {
                                // 29696 reports that the reader is inactive or a start is not
                                // allowed yet; no command is sent.
                                if (!reader.active || CardReader.startAllowed == false) {
                                    cardStatus = 29696;
                                } else {
                                    if (!reader.isConnected()) {
                                        cardStatus = 1;
                                    } else if (CardReader.deviceType == DeviceModel.DEVICE_KIOSK_III
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_AJ
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_BT
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_AJ_USB
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_USB
                                            || CardReader.deviceType == DeviceModel.DEVICE_VENDI
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_BT_USB
                                            || CardReader.deviceType == DeviceModel.DEVICE_NEO2_BT
                                            || CardReader.deviceType == DeviceModel.DEVICE_NEO2_USB
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP8800
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP8800_BT
                                            || CardReader.deviceType == DeviceModel.DEVICE_VP3300_COM) {
                                        // readInProgress keeps the data branch and later checks out while
                                        // this poll uses the reader; every exit from the poll must
                                        // clear it.
                                        CardReader.readInProgress = true;
                                        // Waits for any command already in progress on the reader
                                        // before sending the poll frames.
                                        reader.waitWhileBusy();
                                        ResponseBuffer response = new ResponseBuffer();
                                        int retry_count = 0;
                                        // Seeded as 03 09 so the first pass never looks like the
                                        // 03 00 result that stops the retries.
                                        byte result_byte2 = (byte)0x09;
                                        byte result_byte1 = (byte)0x03;

                                        byte[] frame;
                                        TaskManager.ResultCode result;
                                        // poll until status bytes 03 00 arrive or the retries run out
                                        poll:
                                        while (true) {
                                            // Each try builds a frame for command 03 40 with no
                                            // payload and sends it as hex with a timeout argument
                                            // of 10.
                                            frame = ReaderUtils.buildViVoFrame((byte) 0x03, (byte) 0x40,
                                                    new byte[0]);
                                            result = reader.sendCommandAndReceive(ReaderUtils.bytesToHex(frame), 10, response);

                                            ++retry_count;

                                            if (result == TaskManager.ResultCode.SUCCESS) {
                                                if (response.data == null) {
                                                    // break checkCard skips the reset after the poll, so
                                                    // readInProgress is cleared here.
                                                    CardReader.readInProgress = false;
                                                    cardStatus = 21;
                                                    break checkCard;
                                                } else if (response.data.length == 1 && response.data[0] == (byte) 0x00) {
                                                    // A single 00 byte ends the poll without mapping, so
                                                    // cardStatus keeps its starting value 3.
                                                    break;
                                                } else {
                                                    // Result bytes come from offsets 10 and 11 only in
                                                    // replies longer than 13 bytes; shorter replies set
                                                    // byte two to 09 so they still count as not done.
                                                    if (response.data.length > 13) {
                                                        result_byte1 = response.data[10];
                                                        result_byte2 = response.data[11];
                                                    } else {
                                                        result_byte2 = (byte)0x09;
                                                    }

                                                }
                                            }
                                            // Sleeps 100 ms only when another try will follow.
                                            // With retryCount 2, a first reply of 03 09 sleeps and
                                            // retries, and the second try then goes on to the
                                            // mapping step whatever it returns.
                                            if (retry_count < CardReader.retryCount && !(result_byte1 == (byte)0x03 && result_byte2 == (byte)0x00)) {
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException e) {
                                                }
                                            }

                                            if (retry_count < CardReader.retryCount && !(result_byte1 == (byte)0x03 && result_byte2 == (byte)0x00)) {
                                                continue;
                                            }
                                            // A successful try ending with 0B in byte two starts a
                                            // second poll using command 03 00 and timeout 0, with
                                            // the retry counter reset and the same stopping rules.
                                            if (result == TaskManager.ResultCode.SUCCESS && result_byte2 == (byte)0x0B) {
                                                retry_count = 0;
                                                do {
                                                    frame = ReaderUtils.buildViVoFrame((byte) 0x03, (byte) 0x00,
                                                            new byte[0]);
                                                    result = reader.sendCommandAndReceive(ReaderUtils.bytesToHex(frame), 0, response);

                                                    ++retry_count;

                                                    if (result == TaskManager.ResultCode.SUCCESS) {
                                                        if (response.data == null) {
                                                            CardReader.readInProgress = false;
                                                            cardStatus = 21;
                                                            break checkCard;
                                                        } else if (response.data.length == 1 && response.data[0] == (byte) 0x00) {
                                                            // Leaves the outer poll loop too, skipping the
                                                            // mapping, so cardStatus keeps its starting value 3.
                                                            break poll;
                                                        } else {
                                                            if (response.data.length > 13) {
                                                                result_byte1 = response.data[10];
                                                                result_byte2 = response.data[11];
                                                            } else {
                                                                result_byte2 = (byte)0x09;
                                                            }
                                                        }
                                                    }
                                                    if (retry_count < CardReader.retryCount && !(result_byte1 == (byte)0x03 && result_byte2 == (byte)0x00)) {
                                                        try {
                                                            Thread.sleep(100L);
                                                        } catch (InterruptedException e) {
                                                        }
                                                    }
                                                } while (retry_count < CardReader.retryCount && !(result_byte1 == (byte)0x03 && result_byte2 == (byte)0x00));
                                            }

                                            // The last result and response are mapped to a status
                                            // code; 60963, 60976 and 60977 are then treated as 0,
                                            // so they report data just like success.
                                            cardStatus = reader.mapResponseToCode(result, response);
                                            if (cardStatus == 60963 || cardStatus == 60976 || cardStatus == 60977)
                                                cardStatus = 0;
                                            // cardResult is filled even for a nonzero code, but it is
                                            // reported only when the code is 0.
                                            ReaderUtils.parseReaderData(response.data, cardResult);
                                            cardResult.statusCode = cardStatus;
                                            break;
                                        }

                                        // Reached by both normal exits of the poll loop; the
                                        // null-data exits cleared the flag before jumping out.
                                        CardReader.readInProgress = false;
                                    } else {
                                        // 20 reports a device type outside the list; no poll is
                                        // sent.
                                        cardStatus = 20;
                                    }
                                }
                            }
                            // Only a zero code with more than seven raw bytes reaches onCardRead.
                            if (cardStatus == 0) {
                                if (cardResult.rawData != null && cardResult.rawData.length > 7) {
                                    listener.onCardRead(cardResult);
                                }
                            }
                        }

                        // Reset on every card check pass, undoing the stop that yields 29696
                        // above.
                        CardReader.startAllowed = true;
                        CardResponse cardResponse = new CardResponse();
                        // cardPresentLatch works as a latch. The first found status starts one
                        // transaction if autoRetry is set, and later passes skip it until a
                        // not-found status clears the latch below.
                        if (reader.mapStatusToCode(cardResponse) == 0) {
                            if (cardResponse.found) {
                                if (!CardReader.cardPresentLatch) {
                                    CardReader.cardPresentLatch = true;
                                    if (CardReader.autoRetry) {
                                        reader.transact(CardReader.amount, 0.0, CardReader.cashbackAmount,
                                                CardReader.timeoutSeconds, CardReader.commandData, false);
                                    }
                                }
                                CardReader.cardPresentLatch = true;
                                continue;
                            }
                            // A zero return without found clears the latch, so the next found
                            // status may start a new transaction.
                            CardReader.cardPresentLatch = false;
                        }
                    }

                }
            }
            // Clearing the field lets the next onConnected create a fresh thread.
            listenerThread = null;
        }

    }
}

/*
 * Drives a card swiper from the Android application object: it creates and configures the
 * audio-jack reader, starts and stops swipes, parses swipe data and reports progress to up to two
 * SwiperListener objects. Reader, session and sync callbacks arrive through the
 * TransactionListener, SessionController and SyncCallback methods. Each of them updates
 * statusMessage through showStatus or showError, forwards a result, starts the next step, or does
 * nothing. connectToSwiper has to run first, because it creates autoConfigurator before
 * initializeSwiper uses it. A device or profile response then configures the reader, and
 * startSwiping hands the blocking start to StartSwipeTask, which reports back in onPostExecute.
 * The fields swipeReady and tryingToStartSwipe are shared by these paths and decide whether a new
 * start is attempted, while audioTimeoutHandler holds at most one pending 25-second timeout.
 */
package com.brirato.brirato.swiper;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.ui.main.BaseApplication;
import app.swiper.AudioCleanupTask;
import app.swiper.AudioTimeoutTask;
import app.swiper.MessageTask;
import app.swiper.StopSwipingTask;
import app.swiper.SwiperListener;
import app.swiper.SwiperSettings;
import app.swiper.UsbCleanupTask;

import app.profilesync.DeviceSyncClient;
import app.profilesync.SyncCallback;
import app.tlv.ResponseBuffer;
import app.tlv.AudioConfig;
import app.audio.task.TaskManager;
import app.session.ReaderSession;
import app.session.SessionController;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.CardReader;
import app.tlv.EmvData;
import app.tlv.SdkTask;
import app.tlv.TransactionListener;
import app.tlv.DeviceModel;

import com.brirato.brirato.R;
import com.google.gson.Gson;
import com.google.gson.JsonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reader, session and sync callbacks itself, so SdkTask, ReaderSession and
 * DeviceSyncClient are all constructed with this. Several of those callbacks have empty bodies,
 * and the events they carry are dropped without any state change or listener call.
 */
public class SwiperAppContext extends BaseApplication implements TransactionListener, SessionController, SyncCallback {

    /**
     * Reader for the audio-jack path. It is null until initializeSwiper creates it after
     * permission is granted, or until setAudioReader assigns one. onDevicesResponse and
     * connectWithSavedProfile check it for null, while runAutoConfigIfApplicable with a non-null
     * path calls it directly.
     */
    public SdkTask audioReader;
    /**
     * No method here creates this reader; only setUsbReader assigns it. StartSwipeTask and
     * isConnectedToSwiper use it for the usb type, and stopSwiping uses it for every type other
     * than audioJack.
     */
    public SdkTask usbReader;

    /**
     * Amount text for the current swipe. StartSwipeTask reads this field, not the argument of
     * startSwiping, and a null or empty value selects the start without an amount. Failed reads
     * restart with the same text.
     */
    public String swipeAmount;
    /**
     * Holds the text last passed to showStatus or showError, starting empty, so getStatusMessage
     * can return the latest status after the listener calls have been made.
     */
    public String statusMessage;

    /**
     * Created in connectToSwiper. initializeSwiper, onResult and runAutoConfigIfApplicable call it
     * without a null check, so connectToSwiper has to run before any of them.
     */
    public DeviceSyncClient autoConfigurator;
    /**
     * Set to true only by a StartSwipeTask result of 0 or by setSwipeReady. While it is true,
     * startSwiping does not start a task.
     */
    public Boolean swipeReady = false;
    /**
     * Keeps startSwiping calls from overlapping. It is set before a task is started and cleared
     * either on the early already-ready return or in onPostExecute, so calls made while a task
     * runs return at once.
     */
    public Boolean tryingToStartSwipe = false;

    /**
     * Non-null only while a timeout is pending: addAudioTimeoutHandler creates it, and
     * cleanupAudioTimeoutHandler clears it after removing the callback.
     */
    public Handler audioTimeoutHandler;
    /**
     * Built once in the constructor and reused for every post, so removeCallbacks in
     * cleanupAudioTimeoutHandler finds the same runnable that addAudioTimeoutHandler posted.
     */
    public Runnable audioTimeoutRunnable;

    /**
     * Every notification, showStatus and showError goes to the primary listener first and then to
     * the secondary; each may be null and is skipped when it is. Only requestSwiperPermissions
     * stops at the first non-null listener.
     */
    public SwiperListener primaryListener;
    public SwiperListener secondaryListener;

    /**
     * Only the timeout runnable is built here; the Handler, the readers and the sync client are
     * created later by addAudioTimeoutHandler, initializeSwiper and connectToSwiper.
     */
    public SwiperAppContext() {
        audioTimeoutHandler = null;
        swipeAmount = null;
        statusMessage = "";
        audioTimeoutRunnable = new AudioTimeoutTask(this);
    }

    /**
     * A replaced listener takes effect on the next callback; passing null silences that slot.
     */
    public void setPrimaryListener(SwiperListener swiperListener) {
        this.primaryListener = swiperListener;
    }

    public void setSecondaryListener(SwiperListener swiperListener) {
        this.secondaryListener = swiperListener;
    }

    public SwiperListener getPrimaryListener() { return primaryListener; }
    public SwiperListener getSecondaryListener() { return secondaryListener; }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * The primary listener answers whenever it is set, even with false; the secondary is asked
     * only when there is no primary. With no listener at all the result is false, and
     * initializeSwiper then stops before touching the reader.
     */
    public boolean requestSwiperPermissions(SwiperSettings.SwiperType swiperType) {
        if (primaryListener != null) {
            return primaryListener.requestSwiperPermissions(swiperType);
        } else if (secondaryListener != null) {
            return secondaryListener.requestSwiperPermissions(swiperType);
        }

        return false;
    }

    // auto config finished: store the parameters and pass them on
    @Override
    public void onResult(AudioConfig profile) {
        // Handles the end of auto configuration in three steps: the profile is saved to shared
        // preferences, sent through autoConfigurator.postProfile, and announced to listeners by
        // notifyConfigLoaded. autoConfigurator must already exist, which connectToSwiper ensures.
        logMessage("autoConfigCompleted");

        logMessage("saveConfigParameters");
        // Uses the same preferences file and swiper_config_string key that
        // runAutoConfigIfApplicable reads, so a stored profile lets a later run skip auto
        // configuration.
        SharedPreferences.Editor prefs = this.getSharedPreferences("Cash Practice Mobile", this.MODE_PRIVATE).edit();
        Gson gson = new Gson();

        String configStr = "";

        // A null profile is saved as the JSON text null. When runAutoConfigIfApplicable reads it
        // back, Gson turns that text into null, so it does not count as a saved profile and auto
        // configuration is tried again.
        if (profile == null) {
            configStr = gson.toJson(JsonNull.INSTANCE);
        } else {
            configStr = gson.toJson(profile, AudioConfig.class);
        }

        // commit writes synchronously on the calling thread before the profile is posted; its
        // boolean result is not read.
        prefs.putString("swiper_config_string", configStr).commit();

        // The profile is posted and announced even when it is null.
        autoConfigurator.postProfile(profile);

        notifyConfigLoaded(profile);
    }

    @Override
    public void onStatus(int progress) {
        // Progress values are only logged; listeners are not told about them.
        logMessage("autoConfigProgress " + progress);
    }

    @Override
    public void onStopped() {
        // On disconnect the pending timeout is cancelled before the status is shown. stopSwiping
        // then stops the swipe for the saved type, through StopSwipingTask on a background
        // executor for audioJack.
        logMessage("deviceDisconnected");

        cleanupAudioTimeoutHandler();

        showStatus(getResources().getString(R.string.swiper_disconnected));

        stopSwiping();
    }

    @Override
    public void onReaderReady() {
        // On connect, the timeout armed by onDevicesResponse, runAutoConfigIfApplicable or
        // connectWithSavedProfile is cancelled, the found status is shown and each listener's
        // onStopped is called. No swipe is started from here.
        logMessage("deviceConnected");
        cleanupAudioTimeoutHandler();

        showStatus(getResources().getString(R.string.swiper_found_message));

        if (primaryListener != null) {
            primaryListener.onStopped();
        }

        if (secondaryListener != null) {
            secondaryListener.onStopped();
        }
    }

    /**
     * Connection-progress notices are accepted and ignored.
     */
    @Override
    public void notifyConnecting() {

    }

    /**
     * This and the following empty callbacks accept reader messages, display requests, EMV data,
     * raw data and profile responses without any state change or listener call.
     */
    @Override
    public void onMessage(int code, String message) {

    }

    @Override
    public void onDisplay(int mode, String[] lines, int timeout) {

    }

    @Override
    public void onDisplay(int mode, String[] lines, int timeout, byte[] languages, byte displayMessage) {

    }

    @Override
    public void onEmvData(EmvData emvData) {

    }

    @Override
    public void onDataMessage(byte[] data, String message) {

    }

    @Override
    public void onResponse(byte[] data, boolean isIncoming) {

    }

    @Override
    public void onProfileResponse(String message) {

    }

    @Override
    public void onDevicesResponse(String response) {
        // onDevicesResponse expects connectWithProfile-style output: an error marker or JSON with a
        // "profiles" array. It bails out with failed_to_find_swiper when there is no audio reader.
        logMessage("getProfileResult");

        if (audioReader == null) {
            logMessage("mAudioReader == null");
            showStatus(getResources().getString(R.string.failed_to_find_swiper));
            return;
        }

        String savedConfigPath = null;

        // These markers choose the fallback. A response of exactly 404 or 403, or any text
        // containing Exception, loads the XML configuration bundled as a raw resource instead of a
        // downloaded profile.
        if (response.equals("404") || response.equals("403") || response.contains("Exception")) {
            logMessage("getProfileResult output");

            savedConfigPath = null;

            try {
                // copy the bundled default config into the files directory
                InputStream configStream = getResources().openRawResource(R.raw.idt_unimagcfg_default);
                // The buffer is sized by available() and filled by a single read call before the
                // stream is closed.
                byte[] buffer = new byte[configStream.available()];
                configStream.read(buffer);
                configStream.close();
                // The old copy is deleted and rewritten from the raw resource each time.
                deleteFile("idt_unimagcfg_default.xml");
                FileOutputStream outputStream = openFileOutput("idt_unimagcfg_default.xml", MODE_PRIVATE);
                outputStream.write(buffer);
                outputStream.close();

                // Rebuilding the path from the files directory's parent and its name gives the
                // absolute path of the file openFileOutput just wrote. Any exception during the
                // copy is printed and leaves savedConfigPath null.
                File filesDir = getFilesDir();
                String parentPath = filesDir.getParent();
                String dirName = filesDir.getName();
                savedConfigPath = parentPath + File.separator + dirName + File.separator + "idt_unimagcfg_default.xml";
            } catch (Exception caught) {
                caught.printStackTrace();
                savedConfigPath = null;
            }

            // When the copy failed or the file is absent, the path stays null and setConfigXmlPath
            // is called with null.
            boolean isFileExist = (savedConfigPath != null) && new File(savedConfigPath).exists();
            if (!isFileExist) {
                logMessage("getProfileResult !isFileExist");
                savedConfigPath = null;
            }
            //load the device configuration XML file
            audioReader.setConfigXmlPath(savedConfigPath);

            // The setDeviceType result is only logged; startListening and loadConfigXml run
            // whatever it returns.
            boolean result = audioReader.setDeviceType(DeviceModel.DEVICE_VP3300_AJ);

            logMessage(result == true ? "device_setDeviceType DEVICE_VP3300_AJ success" : "device_setDeviceType DEVICE_VP3300_AJ failure");
            audioReader.startListening();

            // When loadConfigXml(false) fails, a MessageTask built from this and the path is
            // posted after 500 ms on a Handler bound to the calling thread's Looper. The early
            // return then skips addAudioTimeoutHandler, so no timeout is armed on that path.
            result = audioReader.loadConfigXml(false);
            if (!result) {
                Handler handler = new Handler();
                handler.postDelayed(new MessageTask(this, savedConfigPath), 500);
                return;
            } else {
                logMessage("config_loadingConfigurationXMLFile success");
            }
        } else {
            //connectWithProfile
            SdkTask localReader = audioReader;

            AudioConfig profile = new AudioConfig();

            // If parsing throws partway, the keys already read stay in profile and the rest keep
            // their defaults. Example: a response without a profiles key throws at getJSONArray,
            // so every field keeps its value from new AudioConfig().
            try {
                JSONObject jsonObj = new JSONObject(response);
                // Only the first element of "profiles" is used. optInt keeps the default from new
                // AudioConfig() for each missing key. The short and byte casts drop the high bits of larger
                // values.
                JSONObject first = jsonObj.getJSONArray("profiles").getJSONObject(0);

                profile.baudRate = first.optInt("baud", profile.baudRate);
                profile.inputFrequency = first.optInt("input_frq", profile.inputFrequency);
                profile.outputFrequency = first.optInt("output_frq", profile.outputFrequency);
                profile.recordBufferSize = first.optInt("rec_buff_size", profile.recordBufferSize);
                profile.recordReadBufferSize = first.optInt("rec_read_buffer_size", profile.recordReadBufferSize);
                // Example of the cast: a volume_adjust of 70000 becomes 4464, because 70000 minus
                // 65536 is 4464. A shuttle_channel of 300 becomes 44 after the byte cast.
                profile.volumeAdjust = (short) first.optInt("volume_adjust", profile.volumeAdjust);
                profile.dirOutputWave = (short) first.optInt("dir_output_wave", profile.dirOutputWave);
                profile.useVoiceRecognition = (short) first.optInt("use_voice_recognition", profile.useVoiceRecognition);
                profile.shuttleChannel = (byte) first.optInt("shuttle_channel", profile.shuttleChannel);
                profile.powerUpWhenSwipe = (short) first.optInt("powerup_when_swipe", profile.powerUpWhenSwipe);
                // Here the default comes from getPowerUpLastBeforeCmd() rather than being read
                // from the field.
                profile.powerUpLastBeforeCmd = (short) first.optInt("powerup_last_before_cmd", profile.getPowerUpLastBeforeCmd());
                profile.forceHeadset = (short) first.optInt("force_headset", profile.forceHeadset);
                profile.reverseAudioEvents = (short) first.optInt("reverse_audio_events", profile.reverseAudioEvents);
            } catch (JSONException e) {
                // A JSONException is only logged at debug level, and the profile built so far is
                // still used below.
                Log.d("json to profile", e.toString());
            }

            // The profile is for the audio-jack reader the XML branch names too.
            localReader.setDeviceType(DeviceModel.DEVICE_VP3300_AJ);
            // The boolean result of connectWithProfile is ignored here, unlike in
            // connectWithSavedProfile, so the timeout below is armed either way.
            localReader.connectWithProfile(profile);
        }

        // Reached by the JSON path and by the XML path when loadConfigXml succeeds; any earlier
        // pending timeout is replaced.
        addAudioTimeoutHandler();
    }

    @Override
    public void onCardRead(ReaderResult result) {
        // Parses a successful read from track1 into card number, cardholder name and expiry, and
        // passes them with the raw result to the listeners. A failed read, or one without track1,
        // shows an error and asks for a new swipe.
        logMessage("swipeMSRData " + result.statusCode);
        // A nonzero result.statusCode counts as a failed read: the error is shown and a new swipe is asked
        // for with the last amount.
        if (result.statusCode != 0) {
            showError(getResources().getString(R.string.failed_to_read_swipe));

            logMessage("swipeMSRData StartSwiping");
            // swipeReady is cleared before the restart so that startSwiping starts a new task
            // instead of only refreshing the status. The restart still returns at once if a start
            // is already in progress.
            swipeReady = false;
            startSwiping(swipeAmount);
        } else {
            logMessage("parseCardData");
            if (result.track1 != null) {
                logMessage("parseCardData valid swipe");

                // track1 is split on ^ into number, name and expiry fields, in that order.
                // Example: %B5555^A/B/C^1234xyz yields ccNum 5555, nameStr A B C and expDateStr
                // 3412.
                String[] track_array = result.track1.split("\\^");
                String ccNum = "";
                String nameStr = "";
                String expDateStr = "";

                // only do this if there was a valid swipe
                if (track_array.length > 0) {
                    String ccNumStr = track_array[0];
                    if (ccNumStr.length() > 2) {
                        // The first two characters of the first field are dropped; when that field
                        // has two characters or fewer, ccNum stays empty.
                        ccNum = ccNumStr.substring(2, ccNumStr.length());
                    }
                }

                if (track_array.length > 1) {
                    String nameTempStr = track_array[1];
                    if (!nameTempStr.isEmpty()) {
                        // Up to three slash-separated parts are joined with single spaces, so A/B
                        // becomes A B, and any fourth part is dropped.
                        String[] nameArr = nameTempStr.split("/");
                        if (nameArr.length > 0) {
                            nameStr += nameArr[0];
                        }
                        if (nameArr.length > 1) {
                            nameStr += " " + nameArr[1];
                        }
                        if (nameArr.length > 2) {
                            nameStr += " " + nameArr[2];
                        }
                    }
                }

                if (track_array.length > 2) {
                    String expDateTempStr = track_array[2];
                    if (!expDateTempStr.isEmpty()) {
                        // The first two characters are read as the month and the next two as the
                        // year, and the result puts the year first, so 1234 becomes 3412. A field
                        // shorter than four characters leaves expDateStr empty.
                        if (expDateTempStr.length() >= 4) {
                            String month = expDateTempStr.substring(0,2);
                            String year = expDateTempStr.substring(2, 4);
                            expDateStr = year + month;
                        }
                    }
                }

                // Fields that could not be parsed are passed as empty strings, never null.
                notifySwipeResult(result, ccNum, expDateStr, nameStr);

                // Clears the status text, and the listeners' copy of it, after a good read.
                showStatus("");
            } else {
                logMessage("parseCardData invalid swipe");

                // A read with status 0 but no track1 is handled like a failed read: the error is
                // shown, swipeReady is cleared and the swipe restarts with the last amount.
                showError(getResources().getString(R.string.failed_to_read_swipe));

                swipeReady = false;
                startSwiping(swipeAmount);
            }
        }
    }

    @Override
    public void onEvent(int timeout) {
        // Only the first timeout while a swipe is armed changes anything. With swipeReady already
        // false the event is just logged, so repeated timeouts show the message once.
        logMessage("timeout");
        if (swipeReady) {
            this.swipeReady = false;

            showStatus(getResources().getString(R.string.swiper_swipe_timeout));
        }
    }

    @Override
    public void onStatusCode(int code) {

    }

    @Override
    public void onRequestForInsert() {

    }

    @Override
    public void onTransactionCancelled() {

    }

    /**
     * The profile, which may be null when it comes from onResult, reaches each listener through
     * onStatus.
     */
    public void notifyConfigLoaded(AudioConfig profile) {
        if (primaryListener != null) {
            primaryListener.onStatus(profile);
        }

        if (secondaryListener != null) {
            secondaryListener.onStatus(profile);
        }
    }

    /**
     * Each listener receives the raw ReaderResult alongside the strings parsed by onCardRead.
     */
    public void notifySwipeResult(ReaderResult result, String cardNumber, String expirationDate, String cardholderName) {
        if (primaryListener != null) {
            primaryListener.onTransaction(result, cardNumber, expirationDate, cardholderName);
        }

        if (secondaryListener != null) {
            secondaryListener.onTransaction(result, cardNumber, expirationDate, cardholderName);
        }
    }

    /**
     * Stores the text and forwards it through each listener's onError, while showError below uses
     * onMessage. The empty string from a good read is forwarded like any other text.
     */
    public void showStatus(String message) {
        this.statusMessage = message;

        if (primaryListener != null) {
            primaryListener.onError(message);
        }

        if (secondaryListener != null) {
            secondaryListener.onError(message);
        }
    }

    /**
     * Stores the text as showStatus does, but forwards it through each listener's onMessage.
     */
    public void showError(String message) {
        this.statusMessage = message;

        if (primaryListener != null) {
            primaryListener.onMessage(message);
        }

        if (secondaryListener != null) {
            secondaryListener.onMessage(message);
        }
    }

    /**
     * Every message is logged at error level under one fixed tag, whatever its content.
     */
    public final void logMessage(String message) {
        Log.e("SWIPER_LOG", message);
    }

    /**
     * These static helpers take the instance as a parameter and read or write its fields, or call
     * its methods, directly and with no extra checks.
     */
    public static SdkTask getAudioReader(SwiperAppContext context) {
        return context.audioReader;
    }

    public static void setAudioReader(SwiperAppContext context, SdkTask reader) {
        context.audioReader = reader;
    }

    public static SdkTask getUsbReader(SwiperAppContext context) {
        return context.usbReader;
    }

    public static void setUsbReader(SwiperAppContext context, SdkTask reader) {
        context.usbReader = reader;
    }

    public static void logStatusMessage(SwiperAppContext context, String message) {
        context.logMessage(message);
    }

    /**
     * Has the same effect as calling cleanupAudioTimeoutHandler on the instance.
     */
    public static void cleanupAudioTimeout(SwiperAppContext context) {
        context.cleanupAudioTimeoutHandler();
    }

    /**
     * Delegates to runAutoConfigIfApplicable, so a saved profile is still preferred over starting
     * auto configuration with configPath.
     */
    public static void runAutoConfig(SwiperAppContext context, String configPath) {
        context.runAutoConfigIfApplicable(configPath);
    }

    /**
     * Changes the amount used by the next StartSwipeTask and by restarts after a failed read,
     * without starting anything itself.
     */
    public static void setSwipeAmount(SwiperAppContext context, String amount) {
        context.swipeAmount = amount;
    }

    public static boolean isSwipeReady(SwiperAppContext context) {
        return context.swipeReady;
    }

    /**
     * Setting true makes later startSwiping calls only refresh the status; setting false lets the
     * next call start a task.
     */
    public static void setSwipeReady(SwiperAppContext context, boolean ready) {
        context.swipeReady = ready;
    }

    /**
     * Starts at most one StartSwipeTask at a time. Example: when two calls come in quick
     * succession, the first sets tryingToStartSwipe and executes a task, the second sees the flag
     * and returns at once, and onPostExecute clears the flag for the next call.
     */
    public void startSwiping(String amount) {
        if (tryingToStartSwipe) {
            logMessage("StartSwiping : mIsTryingToStartSwipe true, returning");
            return;
        }

        tryingToStartSwipe = true;

        // The type is read once from saved settings and handed to the task, so a later change to
        // the settings does not affect a task already started.
        SwiperSettings.SwiperType swiperType = SwiperSettings.getInstance().getSwiperType(this);
        // While swipeReady is true, no task is started and only the status is refreshed. swipeReady
        // is cleared by the timeout callback, by a failed read in the swipe callback and by
        // initializeSwiper.
        if (swipeReady) {
            if (swiperType.equals(SwiperSettings.SwiperType.bluetooth)) {
                showStatus(getResources().getString(R.string.connected_to_bt_swiper));
            } else if (swiperType.equals(SwiperSettings.SwiperType.audioJack)) {
                showStatus(getResources().getString(R.string.connected_to_audio_swiper));
            } else if (swiperType.equals(SwiperSettings.SwiperType.usb)) {
                showStatus(getResources().getString(R.string.connected_to_usb_swiper));
            }

            logMessage("StartSwiping : Swiper is already ready for swipe");

            tryingToStartSwipe = false;

            return;
        }

        swipeReady = false;

        logMessage("startSwiping");
        // The amount is stored before the task runs because doInBackground reads the swipeAmount
        // field rather than this argument.
        swipeAmount = amount;

        StartSwipeTask startSwipeTask = new StartSwipeTask(swiperType);
        // execute uses AsyncTask's default serial executor. This task therefore waits behind any
        // earlier work queued there, such as the cleanup runnables from cleanupSwiper, and it
        // holds up later work while it sleeps or waits for the reader.
        startSwipeTask.execute();
    }

    /**
     * Keeps at most one pending timeout. The old one is removed first, then audioTimeoutRunnable
     * is posted for 25000 ms on a new Handler bound to the calling thread's Looper, so the calling
     * thread needs a Looper.
     */
    public final void addAudioTimeoutHandler() {

        logMessage("addAudioTimeoutHandler");

        cleanupAudioTimeoutHandler();

        audioTimeoutHandler = new Handler();
        audioTimeoutHandler.postDelayed(audioTimeoutRunnable, 25000);
    }

    /**
     * Removing the callback and nulling the Handler makes a second call a no-op; a timeout that
     * has already run is not undone.
     */
    public final void cleanupAudioTimeoutHandler() {
        if (audioTimeoutHandler != null) {

            logMessage("cleanupAudioTimeoutHandler");
            audioTimeoutHandler.removeCallbacks(audioTimeoutRunnable);
            audioTimeoutHandler = null;
        }
    }

    /**
     * Both cleanup runnables go to AsyncTask's default serial executor, so the audio cleanup runs
     * before the USB cleanup, off the calling thread. This method returns before either of them
     * has run.
     */
    public void cleanupSwiper() {
        logMessage("cleanupSwiper");

        logMessage("cleanupAudioReader");
        AsyncTask.execute(new AudioCleanupTask(this));

        logMessage("cleanupUSBReader");
        AsyncTask.execute(new UsbCleanupTask(this));
    }

    public void stopSwiping() {
        logMessage("stopSwiping");

        // The type comes from saved settings, not from the reader that the last task actually
        // started.
        SwiperSettings.SwiperType swiperType = SwiperSettings.getInstance().getSwiperType(this);

        // Only audioJack goes through StopSwipingTask on a background thread. Every other type,
        // bluetooth included, calls usbReader.cancelTransaction() when a USB reader exists and does nothing
        // otherwise.
        if (swiperType == SwiperSettings.SwiperType.audioJack) {
            AsyncTask.execute(new StopSwipingTask(this));
        } else if (usbReader != null) {
            logMessage("stopSwiping mUSBReader.device_cancelTransaction()");
            usbReader.cancelTransaction();
        }
    }

    /**
     * Every call replaces autoConfigurator with a new DeviceSyncClient built on this, before
     * initializeSwiper calls fetchDevices on it.
     */
    public void connectToSwiper() {
        logMessage("connectToSwiper");

        autoConfigurator = new DeviceSyncClient(this);
        initializeSwiper();
    }

    public final void initializeSwiper() {
        // swipeReady is cleared first so that the next startSwiping starts a task, even if an
        // earlier swipe was armed.
        swipeReady = false;

        logMessage("initializeSwiper");
        // The saved type is always set to audioJack, so startSwiping, stopSwiping and
        // isConnectedToSwiper take their audio-jack branches after this call.
        SwiperSettings.getInstance().saveSwiperType(this, SwiperSettings.SwiperType.audioJack);
        logMessage("initializeAudioSwiper");

        // Without permission nothing further happens here. onPermissionGranted runs
        // initializeSwiper again, which repeats this check.
        if (requestSwiperPermissions(SwiperSettings.SwiperType.audioJack)) {
            logMessage("initializeAudioSwiper hasPermission");
            // An existing reader is reused, and a new SdkTask is created only when there is none.
            // autoConfigurator.fetchDevices() below needs connectToSwiper to have run.
            if (audioReader != null && audioReader.isConnected()) {
                logMessage("initializeAudioSwiper device_isConnected true");

                showStatus(getResources().getString(R.string.swiper_found_message));
            } else {
                showStatus(getResources().getString(R.string.looking_for_audio_swiper));

                logMessage("initializeAudioSwiper device_isConnected false");
                if (audioReader == null) {
                    logMessage("initializeAudioSwiper mAudioReader null");

                    // The reader is constructed with this for both parameters and with logging
                    // enabled. A reader that exists but is disconnected is reused without this
                    // setup.
                    audioReader = new SdkTask(this, this);
                    audioReader.setLogEnabled(true);
                }

                // fetchDevices is called and a new ReaderSession is set on every pass through this
                // branch, for new and reused readers alike.
                autoConfigurator.fetchDevices();

                audioReader.setSession(new ReaderSession(this, this));
            }
        }
    }

    /**
     * Only the audioJack and usb types can report true, and only when the matching reader exists
     * and its isConnected returns true; bluetooth and any other type always return false.
     */
    public boolean isConnectedToSwiper() {
        logMessage("isConnectedToSwiper");

        SwiperSettings.SwiperType swiperType = SwiperSettings.getInstance().getSwiperType(this);

        if (swiperType == SwiperSettings.SwiperType.audioJack) {
            if (audioReader != null) {
                logMessage("isConnectedToSwiper type audiojack");

                if (audioReader.isConnected()) {
                    logMessage("isConnectedToSwiper mAudioReader.device_isConnected");
                    return true;
                }
            }
        }

        if (swiperType == SwiperSettings.SwiperType.usb) {
            if (usbReader != null) {
                logMessage("isConnectedToSwiper type usb");
                if (usbReader.isConnected()) {
                    logMessage("isConnectedToSwiper mUSBReader.device_isConnected");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Behaves the same as stopSwiping, with one extra log line.
     */
    public void tryToStopSwipe() {
        logMessage("tryToStopSwipe");

        stopSwiping();
    }

    /**
     * Re-runs initializeSwiper, which asks requestSwiperPermissions again before it uses the
     * reader.
     */
    public void onPermissionGranted() {
        logMessage("onPermissionGranted");

        initializeSwiper();
    }

    /**
     * A saved profile short-circuits auto configuration. It is posted and announced as onResult
     * does, but it is not written back and no timeout is armed.
     */
    public final void runAutoConfigIfApplicable(String configPath) {
        logMessage("runAutoConfigIfApplicable");
        SharedPreferences prefs = this.getSharedPreferences("Cash Practice Mobile", this.MODE_PRIVATE);

        // get saved config parameters if they exist
        AudioConfig savedProfile = null;

        String serializedConfig = prefs.getString("swiper_config_string", null);
        if (serializedConfig != null) {
            logMessage("returnPreSavedConfigParametersIfPresent "+serializedConfig);
            // Gson returns null for the stored JSON null, so the value onResult saves for a null
            // profile leads to the auto-configuration branch below.
            savedProfile = new Gson().fromJson(serializedConfig, AudioConfig.class);
        }
        else{
            logMessage("returnPreSavedConfigParametersIfPresent null");
        }

        if (savedProfile != null) {
            logMessage("runAutoConfigIfApplicable savedConfig != null");
            autoConfigurator.postProfile(savedProfile);

            notifyConfigLoaded(savedProfile);
        } else {
            boolean result = false;

            // Auto config starts only with a non-null path and a result of 0 from audioReader.startAutoConfig.
            // audioReader must already exist. Any other outcome shows failed_to_find_swiper.
            if (configPath != null) {
                // start auto config with the given config file
                if (audioReader.startAutoConfig(configPath) == 0) {
                    logMessage("runAutoConfigIfApplicable autoConfig_start success");
                    result = true;
                }
            }

            if (result) {
                // The 25-second timeout is armed only when auto configuration started; otherwise
                // failed_to_find_swiper is shown at once.
                addAudioTimeoutHandler();
            } else {
                showStatus(getResources().getString(R.string.failed_to_find_swiper));
                logMessage("runAutoConfigIfApplicable autoConfig_start failure");
            }
        }
    }

    /**
     * Connects the existing audio reader with the given profile; with no reader it shows
     * failed_to_find_swiper and does nothing else. The profile is neither saved nor posted here.
     */
    public void connectWithSavedProfile(AudioConfig profile){
        if (audioReader == null) {
            logMessage("connectWithSavedProfile audioReader == null");
            showStatus(getResources().getString(R.string.failed_to_find_swiper));
        }
        else {
            // The timeout starts only when audioReader.connectWithProfile(profile) returns true; false leaves no
            // status change.
            if (audioReader.connectWithProfile(profile)) {
                logMessage("runAutoConfigIfApplicable device_connectWithProfile");
                addAudioTimeoutHandler();
            }
        }
    }

    /**
     * Carries the swiper type chosen in startSwiping and does the blocking reader start in
     * doInBackground, which returns a numeric code. onPostExecute turns that code into swipeReady,
     * a status message or an immediate retry. doInBackground reads the outer swipeAmount,
     * audioReader and usbReader fields.
     */
    private class StartSwipeTask extends AsyncTask<Void, Void, Integer> {

        public SwiperSettings.SwiperType swipeType;
        public StartSwipeTask(SwiperSettings.SwiperType swipeType) {
            this.swipeType = swipeType;
        }

        @Override
        public Integer doInBackground(Void... params) {
            int retval;

            // Types other than audioJack and usb leave swipeReader null, so the task returns -1
            // for them.
            SdkTask swipeReader = null;
            if (this.swipeType == SwiperSettings.SwiperType.audioJack) {
                logMessage("startSwiping, audioJack");
                swipeReader = audioReader;
            } else if (this.swipeType == SwiperSettings.SwiperType.usb) {
                logMessage("startSwiping, usb");
                swipeReader = usbReader;
            }

            // Only a chosen reader whose isConnected() returns true is started; otherwise the result is -1
            // and nothing is logged.
            if (swipeReader != null && swipeReader.isConnected()) {
                logMessage("startSwiping, device_isConnected");

                // The labelled block lets each failure of the preliminary command jump straight to
                // the logging switch with break startTask, skipping the main command.
                startTask:
                {
                    if (!TextUtils.isEmpty(swipeAmount)) {
                        // amount given: build the transaction tags and start
                        double swipeValue = Double.parseDouble(swipeAmount);
                        // Both start branches act on the static SdkTask.reader, not on
                        // swipeReader; swipeReader only decides whether a start is attempted.
                        CardReader device = SdkTask.reader;
                        // device.pendingMode is read once and reset to 0, so a pending mode applies to this
                        // start only.
                        byte pendingMode = device.pendingMode;
                        device.pendingMode = 0;
                        // A start needs device.active set and CardReader.startAllowed true, else it ends with 29696,
                        // logged as "Device is Busy". CardReader.startAllowed is cleared when a start begins, and
                        // every failure path below sets it back to true. Without that, later
                        // starts would keep getting 29696.
                        if (!device.active || !CardReader.startAllowed) {
                            retval = 29696;
                        } else if (device.isConnected()) {
                            if (!CardReader.busy && !CardReader.readInProgress) {
                                // Amounts from 0 up to 9.99999999999E09 pass; a negative or larger
                                // amount returns 27392 without touching the reader. The bound
                                // keeps the cents value within the twelve BCD digits written
                                // below, since 9.99999999999E09 times 100 is below 10 to the 12th.
                                if (!(swipeValue > 9.99999999999E09) && !(swipeValue < 0.0)) {
                                    device.startStatus = 0;
                                    CardReader.awaitingDeviceReply = true;
                                    CardReader.startAllowed = false;
                                    device.resetTransaction();
                                    device.startRequested = true;
                                    CardReader.timeoutSeconds = 30;
                                    CardReader.cancelled = false;
                                    // tlvData is empty, so tags holds only what parseTlvTags
                                    // yields for no input, plus the defaults added below.
                                    byte[] tlvData = new byte[0];
                                    // mode starts at 2, the value written in the fallback case for
                                    // types other than the two DeviceModel.DEVICE_VP8800
                                    // constants.
                                    int mode = 2;
                                    // Sets device.transactionMode from the pending mode. With mode 1, device.modeOneRequested
                                    // is set and the mode is 6 or 7 depending on device.preferModeSix. With mode 2,
                                    // it is 4 on VP8800 types and 1 otherwise. With any other
                                    // mode, it is 2 on non-VP8800 types and 1 on VP8800 types.
                                    if (pendingMode != 1) {
                                        if (pendingMode == 2) {
                                            device.modeOneRequested = false;
                                            if (CardReader.deviceType == DeviceModel.DEVICE_VP8800 || CardReader.deviceType == DeviceModel.DEVICE_VP8800_BT) {
                                                mode = 4;
                                                device.transactionMode = (byte) mode;
                                            } else {
                                                device.transactionMode = 1;
                                            }
                                        } else {
                                            device.modeOneRequested = false;
                                            if (CardReader.deviceType != DeviceModel.DEVICE_VP8800 && CardReader.deviceType != DeviceModel.DEVICE_VP8800_BT) {
                                                device.transactionMode = (byte) mode;
                                            } else {
                                                device.transactionMode = 1;
                                            }
                                        }
                                    } else {
                                        device.modeOneRequested = true;
                                        if (device.preferModeSix) {
                                            device.transactionMode = 6;
                                        } else {
                                            mode = 7;
                                            device.transactionMode = (byte) mode;
                                        }
                                    }
                                    Map parsed = ReaderUtils.parseTlvTags(tlvData);
                                    Map tags;
                                    if (parsed != null) {
                                        tags = (Map) parsed.get("tags");
                                    } else {
                                        tags = null;
                                    }
                                    byte[] amountTag;
                                    byte[] typeTag;
                                    // An entry of the wrong length counts as missing and is
                                    // rebuilt below: 9F02 and 9F03 need 6 bytes, 9C needs 1, and
                                    // 9A and 9F21 need 3.
                                    if (tags != null) {
                                        amountTag = (byte[]) tags.get("9F02");
                                        typeTag = (byte[]) tags.get("9C");
                                        if (amountTag != null && amountTag.length != 6) {
                                            amountTag = null;
                                        }
                                        if (typeTag != null && typeTag.length != 1) {
                                            typeTag = null;
                                        }
                                    } else {
                                        amountTag = null;
                                        typeTag = null;
                                    }
                                    if (amountTag == null) {
                                        // amount as six bytes of BCD cents
                                        byte[] amountBcd = new byte[6];
                                        // Example: 12.5 formats as 12.50, so cents is 1200 plus
                                        // 50, which is 1250. The loop fills from the last byte:
                                        // index 5 gets 0x50, index 4 gets 0x12, and indexes 0 to 3
                                        // stay 0x00.
                                        String[] parts = String.format(Locale.US, "%.2f", Double.valueOf(swipeValue))
                                                .split("\\.");
                                        long cents = Long.valueOf(parts[0]).longValue() * 100L;
                                        if (parts.length > 1 && parts[1] != null) {
                                            // A one-digit fraction counts as tens of cents, so 5
                                            // becomes 50; a fraction longer than two digits is cut
                                            // to its first two.
                                            cents += parts[1].length() == 1 ? Long.valueOf(parts[1]).longValue() * 10L
                                                    : Long.valueOf(parts[1].length() == 2 ? parts[1] : parts[1].substring(0, 2))
                                                    .longValue();
                                        }
                                        for (int index = 5; index >= 0; index--) {
                                            int pair = (int) (cents % 100L);
                                            // The high nibble holds the tens digit of each
                                            // two-digit pair and the low nibble the units digit,
                                            // so the pair 47 is stored as 0x47.
                                            amountBcd[index] = (byte) (pair % 10 | pair / 10 << 4);
                                            cents /= 100L;
                                        }
                                        tags.put("9F02", amountBcd);
                                    }
                                    if (typeTag == null) {
                                        // A missing or discarded 9C is replaced by a single zero
                                        // byte.
                                        tags.put("9C", new byte[]{(byte) 0});
                                    }
                                    byte[] otherAmountTag;
                                    if (tags != null) {
                                        otherAmountTag = (byte[]) tags.get("9F03");
                                        if (otherAmountTag != null && otherAmountTag.length != 6) {
                                            otherAmountTag = null;
                                        }
                                    } else {
                                        otherAmountTag = null;
                                    }
                                    if (otherAmountTag == null) {
                                        byte[] otherAmountBcd = new byte[6];
                                        // The other amount is always formatted from 0.0, so when
                                        // no valid 9F03 is present all six bytes come out zero.
                                        String[] parts = String.format(Locale.US, "%.2f", Double.valueOf(0.0)).split("\\.");
                                        long cents = Long.valueOf(parts[0]).longValue() * 100L;
                                        if (parts.length > 1 && parts[1] != null) {
                                            cents += parts[1].length() == 1 ? Long.valueOf(parts[1]).longValue() * 10L
                                                    : Long.valueOf(parts[1].length() == 2 ? parts[1] : parts[1].substring(0, 2))
                                                    .longValue();
                                        }
                                        for (int index = 5; index >= 0; index--) {
                                            int pair = (int) (cents % 100L);
                                            int units = pair % 10;
                                            // Uses the same nibble packing as the amount above,
                                            // with the operands written in the other order.
                                            otherAmountBcd[index] = (byte) (pair / 10 << 4 | units);
                                            cents /= 100L;
                                        }
                                        tags.put("9F03", otherAmountBcd);
                                    }
                                    // Date and time come from two separate new Date() calls, in
                                    // the device's default time zone.
                                    String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
                                    String time = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
                                    // Types other than DeviceModel.DEVICE_NEO2_USB and
                                    // DEVICE_NEO2_BT get 9A and 9F21 from these strings when those
                                    // tags are absent. Those two types take the DFEF37 and DFEF3C
                                    // handling in the else branch instead, and the date and time
                                    // are not used for them.
                                    if (CardReader.deviceType != DeviceModel.DEVICE_NEO2_USB && CardReader.deviceType != DeviceModel.DEVICE_NEO2_BT) {
                                        byte[] dateTag;
                                        byte[] timeTag;
                                        if (tags != null) {
                                            dateTag = (byte[]) tags.get("9A");
                                            timeTag = (byte[]) tags.get("9F21");
                                            if (dateTag != null && dateTag.length != 3) {
                                                dateTag = null;
                                            }
                                            if (timeTag != null && timeTag.length != 3) {
                                                timeTag = null;
                                            }
                                        } else {
                                            dateTag = null;
                                            timeTag = null;
                                        }
                                        if (dateTag == null) {
                                            tags.put("9A", ReaderUtils.hexStringToBytes(date));
                                        }
                                        if (timeTag == null) {
                                            tags.put("9F21", ReaderUtils.hexStringToBytes(time));
                                        }
                                    } else {
                                        // A one-byte DFEF37 that is already present is kept, and
                                        // if its value has the 4 bit set, a missing or empty
                                        // DFEF3C gets the default three bytes 1, 0, 48. Otherwise
                                        // DFEF37 is set to 6 or 7 when mode one was requested, or
                                        // to device.transactionMode.
                                        byte[] modeTag = (byte[]) tags.get("DFEF37");
                                        if (modeTag != null && modeTag.length == 1) {
                                            if ((modeTag[0] & 4) == 4) {
                                                byte[] optionTag = (byte[]) tags.get("DFEF3C");
                                                if (optionTag == null || optionTag.length == 0) {
                                                    byte[] defaultOption = new byte[3];
                                                    defaultOption[0] = 1;
                                                    defaultOption[2] = (byte) 48;
                                                    tags.put("DFEF3C", defaultOption);
                                                }
                                            }
                                        } else if (device.modeOneRequested) {
                                            if (device.preferModeSix) {
                                                tags.put("DFEF37", new byte[]{6});
                                            } else {
                                                tags.put("DFEF37", new byte[]{7});
                                            }
                                            byte[] optionTag = (byte[]) tags.get("DFEF3C");
                                            if (optionTag == null || optionTag.length == 0) {
                                                byte[] defaultOption = new byte[3];
                                                defaultOption[0] = 1;
                                                defaultOption[2] = (byte) 48;
                                                tags.put("DFEF3C", defaultOption);
                                            }
                                        } else {
                                            tags.put("DFEF37", new byte[]{device.transactionMode});
                                        }
                                        // Once DFEF37 is settled, a DFEF3C whose first byte is 1
                                        // is set to 0 when the low bit of DFEF37 is clear.
                                        // Example: transactionMode 2 writes DFEF37 as 2, and 2 & 1
                                        // is 0, so a default DFEF3C of 1, 0, 48 becomes 0, 0, 48.
                                        byte[] currentMode = (byte[]) tags.get("DFEF37");
                                        byte[] currentOption = (byte[]) tags.get("DFEF3C");
                                        if ((currentMode[0] & 1) != 1 && currentOption != null && currentOption.length > 0
                                                && currentOption[0] == 1) {
                                            currentOption[0] = 0;
                                            tags.put("DFEF3C", currentOption);
                                        }
                                    }
                                    // CardReader.commandData is replaced with a new map, not cleared, and is
                                    // filled from tags before the worker thread starts.
                                    CardReader.commandData = new HashMap<>();
                                    ReaderUtils.toHexMap(tags, CardReader.commandData);
                                    // startTransaction runs on a plain Thread of its own while
                                    // this background thread waits below.
                                    new Thread(device::startTransaction).start();
                                    // The status is read from device.startStatus after a fixed 1500 ms
                                    // wait. It was set to 0 before the start, so if nothing has
                                    // written it by then, it still reads 0 and counts as success.
                                    try {
                                        Thread.sleep(1500L);
                                    } catch (InterruptedException e) {}
                                    retval = device.startStatus;
                                    // A nonzero status restores CardReader.startAllowed, so the next start is not
                                    // refused as busy.
                                    if (retval != 0) {
                                        CardReader.startAllowed = true;
                                    }
                                } else {
                                    // 27392, logged as an unknown parameter, marks an amount
                                    // outside the accepted range.
                                    retval = 27392;
                                }
                            } else {
                                // 27137, logged as a command not allowed in this state, is
                                // returned while CardReader.busy or CardReader.readInProgress is
                                // set.
                                retval = 27137;
                            }
                        } else {
                            // 1 is logged as not connected, for a reader whose isConnected
                            // returned false at this point.
                            retval = 1;
                        }
                    } else {
                        // no amount: start the swipe
                        CardReader device = SdkTask.reader;
                        if (!device.active || !CardReader.startAllowed) {
                            retval = 29696;
                        } else if (device.isConnected()) {
                            if (CardReader.busy) {
                                retval = 27137;
                            } else {
                                CardReader.cancelled = false;
                                CardReader.timeoutSeconds = 30;
                                device.transactionMode = 4;
                                device.startStatus = 0;
                                CardReader.awaitingDeviceReply = true;
                                CardReader.startAllowed = false;
                                device.modeOneRequested = false;
                                device.resetTransaction();
                                // UNIMAG types need no command: posting device.swipeStarter is the whole
                                // start, and the result is 0.
                                if (CardReader.deviceType != DeviceModel.DEVICE_UNIMAG && CardReader.deviceType != DeviceModel.DEVICE_UNIMAG_PRO) {
                                    // command keeps the value 00 for DeviceModel.DEVICE_UNIJACK,
                                    // which skips the selection below. DEVICE_BTMAG,
                                    // DEVICE_AUGUSTA and every other command-path type get their
                                    // own fixed command string.
                                    String command = "00";
                                    // The types listed here take the tag-based start in the else
                                    // branch below. Every other type sends a command string
                                    // through device.sendCommandAndReceive and checks the reply.
                                    if (CardReader.deviceType != DeviceModel.DEVICE_VP3300_AJ && CardReader.deviceType != DeviceModel.DEVICE_VP3300_AJ_USB && CardReader.deviceType != DeviceModel.DEVICE_UNIPAY_I_V
                                            && CardReader.deviceType != DeviceModel.DEVICE_UNIPAY_I_V_USB && CardReader.deviceType != DeviceModel.DEVICE_KIOSK_III
                                            && CardReader.deviceType != DeviceModel.DEVICE_VENDI && CardReader.deviceType != DeviceModel.DEVICE_VP3300_USB
                                            && CardReader.deviceType != DeviceModel.DEVICE_VP3300_BT && CardReader.deviceType != DeviceModel.DEVICE_VP3300_BT_USB
                                            && CardReader.deviceType != DeviceModel.DEVICE_NEO2_USB && CardReader.deviceType != DeviceModel.DEVICE_NEO2_BT
                                            && CardReader.deviceType != DeviceModel.DEVICE_VP8800 && CardReader.deviceType != DeviceModel.DEVICE_VP8800_BT
                                            && CardReader.deviceType != DeviceModel.DEVICE_VP3300_COM) {
                                        // sendCommandAndReceive fills response, and its data is
                                        // checked after each send.
                                        ResponseBuffer response = new ResponseBuffer();
                                        TaskManager.ResultCode status;
                                        if (CardReader.deviceType != DeviceModel.DEVICE_UNIJACK) {
                                            if (CardReader.deviceType == DeviceModel.DEVICE_BTMAG) {
                                                command = "02531A01310378";
                                            } else if (CardReader.deviceType == DeviceModel.DEVICE_AUGUSTA) {
                                                // AUGUSTA sends a preliminary command first and
                                                // needs an ack of 1 before the main command. Each
                                                // failure sets CardReader.awaitingDeviceReply false and CardReader.startAllowed true and leaves the
                                                // block with its own code.
                                                status = device.sendCommandAndReceive("7353011A0132", 0, response);
                                                if (status != TaskManager.ResultCode.SUCCESS) {
                                                    CardReader.awaitingDeviceReply = false;
                                                    CardReader.startAllowed = true;
                                                    retval = device.resultToCode(status);
                                                    break startTask;
                                                }
                                                byte[] responseData = response.data;
                                                if (responseData == null) {
                                                    CardReader.awaitingDeviceReply = false;
                                                    CardReader.startAllowed = true;
                                                    retval = 59136;
                                                    break startTask;
                                                }
                                                // A reply of a single zero byte counts as code 3,
                                                // which is logged as a task or command timeout.
                                                if (responseData.length == 1 && responseData[0] == 0) {
                                                    CardReader.awaitingDeviceReply = false;
                                                    CardReader.startAllowed = true;
                                                    retval = 3;
                                                    break startTask;
                                                }
                                                // checkAck decides the next step: 1 goes on to the
                                                // main command, 0 takes the code from nakCode, and
                                                // any other value ends with 9.
                                                int ack = CardReader.checkAck(response.data);
                                                if (1 != ack) {
                                                    if (ack == 0) {
                                                        CardReader.awaitingDeviceReply = false;
                                                        CardReader.startAllowed = true;
                                                        retval = CardReader.nakCode(response.data);
                                                        break startTask;
                                                    }
                                                    CardReader.awaitingDeviceReply = false;
                                                    CardReader.startAllowed = true;
                                                    retval = 9;
                                                    break startTask;
                                                }
                                                command = "7346500130";
                                            } else {
                                                command = "73465130";
                                            }
                                        }
                                        // The main command is checked in the same order as the
                                        // preliminary one. A failed send gives the code from
                                        // resultToCode, missing data gives 59136, a single zero
                                        // byte gives 3, and only then is the ack checked.
                                        status = device.sendCommandAndReceive(command, 0, response);
                                        if (status != TaskManager.ResultCode.SUCCESS) {
                                            CardReader.awaitingDeviceReply = false;
                                            CardReader.startAllowed = true;
                                            retval = device.resultToCode(status);
                                        } else {
                                            byte[] responseData = response.data;
                                            if (responseData != null) {
                                                if (responseData.length == 1 && responseData[0] == 0) {
                                                    CardReader.awaitingDeviceReply = false;
                                                    CardReader.startAllowed = true;
                                                    retval = 3;
                                                } else {
                                                    int ack;
                                                    // UNIJACK and BTMAG replies are checked with
                                                    // CardReader.checkAckUniJack, and every other type with CardReader.checkAck. An
                                                    // ack of 1 posts device.swipeStarter and returns 0. An ack of
                                                    // 0 takes the code from CardReader.nakCode. Any other ack
                                                    // becomes 9.
                                                    if (CardReader.deviceType != DeviceModel.DEVICE_UNIJACK && CardReader.deviceType != DeviceModel.DEVICE_BTMAG) {
                                                        ack = CardReader.checkAck(response.data);
                                                    } else {
                                                        ack = CardReader.checkAckUniJack(response.data);
                                                    }
                                                    if (1 == ack) {
                                                        // On success the start continues through
                                                        // device.swipeStarter posted on device.handler.
                                                        // startAllowed and awaitingDeviceReply are left as
                                                        // they were set before the send.
                                                        device.handler.post(device.swipeStarter);
                                                        retval = 0;
                                                    } else if (ack == 0) {
                                                        CardReader.awaitingDeviceReply = false;
                                                        CardReader.startAllowed = true;
                                                        retval = CardReader.nakCode(response.data);
                                                    } else {
                                                        CardReader.awaitingDeviceReply = false;
                                                        CardReader.startAllowed = true;
                                                        retval = 9;
                                                    }
                                                }
                                            } else {
                                                CardReader.awaitingDeviceReply = false;
                                                CardReader.startAllowed = true;
                                                retval = 59136;
                                            }
                                        }
                                    } else {
                                        // Unlike the amount branch, this path fills commandData
                                        // directly with hex text, including a fixed 9F02 and a 9C
                                        // of 00, without parsing or reusing any existing tags.
                                        String date = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
                                        String time = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
                                        // startRequested is set only on this tag-based path of the
                                        // no-amount branch; the command path and the posted
                                        // swipeStarter path leave it unchanged.
                                        device.startRequested = true;
                                        CardReader.commandData = new HashMap<>();
                                        CardReader.commandData.put("9F02", "000000000100");
                                        if (CardReader.deviceType != DeviceModel.DEVICE_NEO2_USB && CardReader.deviceType != DeviceModel.DEVICE_NEO2_BT) {
                                            CardReader.commandData.put("9A", date);
                                            CardReader.commandData.put("9F21", time);
                                        } else {
                                            CardReader.commandData.put("DFEF37", "01");
                                        }
                                        CardReader.commandData.put("9C", "00");
                                        new Thread(device::startTransaction).start();
                                        // VP3300_AJ and UNIPAY_I_V wait 1500 ms before device.startStatus
                                        // is read; other types wait 800 ms.
                                        long waitMillis = CardReader.deviceType != DeviceModel.DEVICE_VP3300_AJ && CardReader.deviceType != DeviceModel.DEVICE_UNIPAY_I_V ? 800L : 1500L;
                                        try {
                                            Thread.sleep(waitMillis);
                                        } catch (InterruptedException e) {}
                                        retval = device.startStatus;
                                        // A nonzero status allows starts again, the same rule as
                                        // in the amount branch.
                                        if (retval != 0) {
                                            CardReader.startAllowed = true;
                                        }
                                    }
                                } else {
                                    device.handler.post(device.swipeStarter);
                                    retval = 0;
                                }
                            }
                        } else {
                            retval = 1;
                        }
                    }
                }

                // The code is masked to its low 16 bits only for this log text; doInBackground
                // returns the unmasked retval. Each case label is the decimal form of the hex
                // value quoted in its message, so 29696 appears as 0x7400.
                String errorMsg = "StartSwipeStatus ";
                int code = retval & 0xFFFF;
                // The switch only builds the log text; no case changes retval or the outcome seen
                // by onPostExecute.
                switch (code) {
                    case 27136:
                        errorMsg += "0x6A00:\tUnsupported Command - Protocol and task ID are right, but command is invalid.";
                        break;
                    case 27137:
                        errorMsg += "0x6A01:\tUnsupported Command - Protocol and task ID are right, but command is invalid\u2013 In this State.";
                        break;
                    // 0 is the only code that onPostExecute treats as a started swipe.
                    case 0:
                        errorMsg += "0x0000: Succeeded, beginning task .";
                        break;
                    case 1:
                        errorMsg += "0x0001: Not connected with reader.";
                        break;
                    case 2:
                        errorMsg += "0x0002: Invalid response data.";
                        break;
                    case 3:
                        errorMsg += "0x0003:\tTime out for task or CMD.";
                        break;
                    case 4:
                        errorMsg += "0x0004:\tWrong parameter.";
                        break;
                    case 5:
                        errorMsg += "0x0005:\tSDK is doing MSR task .";
                        break;
                    case 6:
                        errorMsg += "0x0006:\tSDK is doing PINPad task.";
                        break;
                    case 7:
                        errorMsg += "0x0007:\tSDK is doing EMV Level2 task.";
                        break;
                    case 8:
                        errorMsg += "0x0008:\tSDK is doing Notify Response task.";
                        break;
                    case 9:
                        errorMsg += "0x0009:\tUnknown error.";
                        break;
                    case 10:
                        errorMsg += "0x000A:\tDeclined/Terminated/Failed/NACK.";
                        break;
                    case 16:
                        errorMsg += "0x0010:\tSDK is doing Auto Config task.";
                        break;
                    case 17:
                        errorMsg += "0x0011:\tNo Configuration XML file loaded.";
                        break;
                    case 18:
                        errorMsg += "0x0012:\tThe reader not attached.";
                        break;
                    case 19:
                        errorMsg += "0x0013:\tSDK is busy.";
                        break;
                    case 20:
                        errorMsg += "0x0014:\tThe API is not supported.";
                        break;
                    case 21:
                        errorMsg += "0x0015:\tNo Response from the reader.";
                        break;
                    case 22:
                        errorMsg += "0x0016: Volume not in control";
                        break;
                    case 23:
                        errorMsg += "0x0017: Timeout: Connection";
                        break;
                    case 24:
                        errorMsg += "0x0018: Timeout: MSR Swipe";
                        break;
                    case 25:
                        errorMsg += "0x0019: Timeout: AutoConfig";
                        break;
                    case 32:
                        errorMsg += "0x0020: Timeout: Activate Transaction";
                        break;
                    case 131:
                        errorMsg += "0x0083: Fallback to Contact";
                        break;
                    case 768:
                        errorMsg += "0x0300:\tKey Type(TDES) of Session Key is not same as the related Master Key.";
                        break;
                    case 1024:
                        errorMsg += "0x0400:\tRelated Key was not loaded.";
                        break;
                    case 1794:
                        errorMsg += "0x0702:\tPAN is Error Key.";
                        break;
                    case 3328:
                        errorMsg += "0x0D00:\tThis Key had been loaded.";
                        break;
                    case 3584:
                        errorMsg += "0x0E00:\tBase Time was loaded..";
                        break;
                    case 3840:
                        errorMsg += "0x0F00:\tEncryption Or Decryption Failed";
                        break;
                    case 4096:
                        errorMsg += "0x1000:\tBattery Low Warning (It is High Priority Response while Battery is Low.)";
                        break;
                    case 6144:
                        errorMsg += "0x1800:\tCancel enter from Keyboard by sending command.";
                        break;
                    case 6400:
                        errorMsg += "0x1900:\tCancel enter from Keyboard by pressing Cancel button in Keyboard.";
                        break;
                    case 11270:
                        errorMsg += "0x2C06:\tNo card seated to request ATR.";
                        break;
                    case 11521:
                        errorMsg += "0x2D01:\tCard Not Supported.";
                        break;
                    case 11523:
                        errorMsg += "0x2D03:\tCard Not Supported, wants CRC.";
                        break;
                    case 12288:
                        errorMsg += "0x3000:\tSecurity Chip is deactivation & Device is In Removal Legally State.";
                        break;
                    case 12543:
                        errorMsg += "0x30ff:\tSecurity Chip is not connect.";
                        break;
                    case 12545:
                        errorMsg += "0x3101:\tSecurity Chip is activation & Device is In Removal Legally State.";
                        break;
                    case 21775:
                        errorMsg += "0x550F:\tOther Error.";
                        break;
                    case 24576:
                        errorMsg += "0x6000:\tSave or Config Failed / Or Read Config Error.";
                        break;
                    case 25088:
                        errorMsg += "0x6200:\tNo Serial Number.";
                        break;
                    case 26880:
                        errorMsg += "0x6900:\tInvalid Command - Protocol is right, but task ID is invalid.";
                        break;
                    case 26893:
                        errorMsg += "0x690D:\tWithout ICC Supported.";
                        break;
                    case 27392:
                        errorMsg += "0x6B00:\tUnknown parameter in command - Protocol task ID and command are right, but parameter is invalid.";
                        break;
                    case 27648:
                        errorMsg += "0x6C00:\tUnknown length in command \u2013 Protocol task ID and command are right, but length is out of the requirement.";
                        break;
                    case 29184:
                        errorMsg += "0x7200:\tDevice is suspend (MKSK suspend or press password suspend).";
                        break;
                    case 29440:
                        errorMsg += "0x7300:\tPIN DUKPT is STOP (21 bit 1).";
                        break;
                    case 29696:
                        errorMsg += "0x7400:\tDevice is Busy.";
                        break;
                    case 33024:
                        errorMsg += "0x8100:\tTime Out.";
                        break;
                    case 33280:
                        errorMsg += "0x8200:\tInvalid TS character received.";
                        break;
                    case 33536:
                        errorMsg += "0x8300:\tNo Card Data.";
                        break;
                    case 33792:
                        errorMsg += "0x8400:\tTriMagII no Response.";
                        break;
                    case 34048:
                        errorMsg += "0x8500:\tPps confirmation error.";
                        break;
                    case 34304:
                        errorMsg += "0x8600:\tUnsupported F, D, or combination of F and D.";
                        break;
                    case 34560:
                        errorMsg += "0x8700:\tProtocol not supported EMV TD1 out of range.";
                        break;
                    case 34816:
                        errorMsg += "0x8800:\tPower not at proper level.";
                        break;
                    case 35072:
                        errorMsg += "0x8900:\tATR length too long.";
                        break;
                    case 35607:
                        errorMsg += "0x8B17:\tEMV TC1/TB3 conflict*.";
                        break;
                    case 35616:
                        errorMsg += "0x8B20:\tEMV TD2 out of range must be T=1.";
                        break;
                    case 35840:
                        errorMsg += "0x8C00:\tTCK error.";
                        break;
                    case 53506:
                        errorMsg += "0xD102:\tIndex is not exist.";
                        break;
                    case 57600:
                        errorMsg += "0xE100:\tCan not enter sleep mode.";
                        break;
                    case 57856:
                        errorMsg += "0xE200:\tFile has existed.";
                        break;
                    case 58368:
                        errorMsg += "0xE400:\tOpen File Error.";
                        break;
                    case 58624:
                        errorMsg += "0xE500:\tSmart Card Error.";
                        break;
                    case 58880:
                        errorMsg += "0xE600:\tMSR Card Data Error.";
                        break;
                    case 59136:
                        errorMsg += "0xE700:\tCommand time out.";
                        break;
                    case 59392:
                        errorMsg += "0xE800:\tFile read or write is error.";
                        break;
                    case 59904:
                        errorMsg += "0xEA00:\tLoad bootloader error.";
                        break;
                    case 60160:
                        errorMsg += "0xEB00:\tPicture is not exist.";
                        break;
                    case 61088:
                        errorMsg += "0xA0: Check Phone.";
                        break;
                    case 61091:
                        errorMsg += "0xA3: Card Inserted.";
                        break;
                    case 61184:
                        errorMsg += "0xEF00:\tProtocol Error- STX or ETX or check error.";
                        break;
                    case 61455:
                        errorMsg += "0xF00F:\tICC Card Seated and Highest Priority, disable MSR work request.";
                        break;
                    case 21760:
                        errorMsg += "0x5500:\tNo Admin DUKPT Key. ";
                        break;
                    case 21761:
                        errorMsg += "0x5501:\tAdmin DUKPT Key STOP.";
                        break;
                    case 21762:
                        errorMsg += "0x5502:\tAdmin DUKPT Key KSN is Error.";
                        break;
                    case 21763:
                        errorMsg += "0x5503:\tGet Authentication Code1 Failed.";
                        break;
                    case 21764:
                        errorMsg += "0x5504:\tValidate Authentication Code Error.";
                        break;
                    case 21765:
                        errorMsg += "0x5505:\tEncrypt or Decrypt data failed.";
                        break;
                    case 21766:
                        errorMsg += "0x5506:\tNot Support the New Key Type.";
                        break;
                    case 21767:
                        errorMsg += "0x5507:\tNew Key Index is Error.";
                        break;
                    case 21768:
                        errorMsg += "0x5508:\tStep is error.";
                        break;
                    case 21769:
                        errorMsg += "0x5509:\tKSN is error.";
                        break;
                    case 21770:
                        errorMsg += "0x550A:\tMAC Error.";
                        break;
                    case 21771:
                        errorMsg += "0x550B:\tKey Usage Error.";
                        break;
                    case 21772:
                        errorMsg += "0x550C:\tMode Of Use Error.";
                        break;
                    case 60993:
                        errorMsg += "0x41: Module-specific errors for Key Manager.";
                        break;
                    case 60994:
                        errorMsg += "0x42: Module-specific errors for Key Manager.";
                        break;
                    case 60995:
                        errorMsg += "0x43: Module-specific errors for Key Manager.";
                        break;
                    case 60996:
                        errorMsg += "0x44: Module-specific errors for Key Manager.";
                        break;
                    case 60997:
                        errorMsg += "0x45: Module-specific errors for Key Manager.";
                        break;
                    case 60998:
                        errorMsg += "0x46: Module-specific errors for Key Manager.";
                        break;
                    case 60999:
                        errorMsg += "0x47: Module-specific errors for Key Manager.";
                        break;
                    case 61000:
                        errorMsg += "0x48: Module-specific errors for Key Manager.";
                        break;
                    case 61001:
                        errorMsg += "0x49: Module-specific errors for Key Manager.";
                        break;
                    case 61002:
                        errorMsg += "0x4A: Module-specific errors for Key Manager.";
                        break;
                    case 61003:
                        errorMsg += "0x4B: Module-specific errors for Key Manager.";
                        break;
                    case 61004:
                        errorMsg += "0x4C: Module-specific errors for Key Manager.";
                        break;
                    case 61005:
                        errorMsg += "0x4D: Module-specific errors for Key Manager.";
                        break;
                    case 61006:
                        errorMsg += "0x4E: Module-specific errors for Key Manager.";
                        break;
                    case 61007:
                        errorMsg += "0x4F: Module-specific errors for Key Manager.";
                        break;
                    case 61008:
                        errorMsg += "0x50: Auto-Switch OK.";
                        break;
                    case 61009:
                        errorMsg += "0x51: Auto-Switch failed.";
                        break;
                    case 61024:
                        errorMsg += "0x60: Data not exist.";
                        break;
                    case 61025:
                        errorMsg += "0x61: Data Full.";
                        break;
                    case 61026:
                        errorMsg += "0x62: Write Flash Error.";
                        break;
                    case 61027:
                        errorMsg += "0x63: Ok and Have Next Command.";
                        break;
                    case 61072:
                        errorMsg += "0x90: Account DUKPT Key not exist.";
                        break;
                    case 61073:
                        errorMsg += "0x91: Account DUKPT Key KSN exhausted.";
                        break;
                    case 61442:
                        errorMsg += "0xF002:\tICC communication timeout.";
                        break;
                    case 61443:
                        errorMsg += "0xF003:\tICC communication Error.";
                        break;
                    case 61952:
                        errorMsg += "0xF200:\tAID List / Application Data is not exist.";
                        break;
                    case 61953:
                        errorMsg += "0xF201:\tTerminal Data is not exist.";
                        break;
                    case 61954:
                        errorMsg += "0xF202:\tTLV format is error.";
                        break;
                    case 61955:
                        errorMsg += "0xF203:\tAID List is full.";
                        break;
                    case 61956:
                        errorMsg += "0xF204:\tAny CA Key is not exist.";
                        break;
                    case 61957:
                        errorMsg += "0xF205:\tCA Key RID is not exist.";
                        break;
                    case 61958:
                        errorMsg += "0xF206:\tCA Key Index it not exist.";
                        break;
                    case 61959:
                        errorMsg += "0xF207:\tCA Key is full.";
                        break;
                    case 61960:
                        errorMsg += "0xF208:\tCA Key Hash Value is Error.";
                        break;
                    case 61961:
                        errorMsg += "0xF209:\tTransaction  format error.";
                        break;
                    case 61962:
                        errorMsg += "0xF20A:\tThe command will not be processing.";
                        break;
                    case 61963:
                        errorMsg += "0xF20B:\tCRL is not exist.";
                        break;
                    case 61964:
                        errorMsg += "0xF20C:\tCRL number  exceed max number.";
                        break;
                    case 61965:
                        errorMsg += "0xF20D:\tAmount,Other Amount,Trasaction Type  are  missing.";
                        break;
                    case 61966:
                        errorMsg += "0xF20E:\tThe Identification of algorithm is mistake.";
                        break;
                    case 61967:
                        errorMsg += "0xF20F:\tNo Financial Card.";
                        break;
                    case 61968:
                        errorMsg += "0xF210:\tIn Encrypt Result state, TLV total Length is greater than Max Length.";
                        break;
                    case 53248:
                        errorMsg += "0xD000:\tData is not exist.";
                        break;
                    case 53249:
                        errorMsg += "0xD001:\tData access error.";
                        break;
                    case 53760:
                        errorMsg += "0xD200:\tExceeded Maximum.";
                        break;
                    case 53761:
                        errorMsg += "0xD201:\tHash error.";
                        break;
                    case 53764:
                        errorMsg += "0xD204:\tOther error.";
                        break;
                    case 53765:
                        errorMsg += "0xD205:\tSystem is busy.";
                        break;
                    case 58112:
                        errorMsg += "0xE300:\tFile has not existed.";
                        break;
                    case 58113:
                        errorMsg += "0xE301:\tICC error after session start.";
                        break;
                    case 59648:
                        errorMsg += "0xE900:\tActive 1850 error.";
                        break;
                    case 59649:
                        errorMsg += "0xE901:\tTLV format error.";
                        break;
                    // From 60928 upward the messages quote only the low byte: 60928 plus n is
                    // shown as n in hex. For example, 61027 appears as 0x63, the code that
                    // onPostExecute retries on.
                    case 60928:
                        errorMsg += "0x00: Command Successful.";
                        break;
                    case 60929:
                        errorMsg += "0x01: Incorrect Header Tag.";
                        break;
                    case 60930:
                        errorMsg += "0x02: Unknown Command.";
                        break;
                    case 60931:
                        errorMsg += "0x03: Unknown Sub-Command.";
                        break;
                    case 60932:
                        errorMsg += "0x04: CRC Error in Frame.";
                        break;
                    case 60933:
                        errorMsg += "0x05: Incorrect Parameter.";
                        break;
                    case 60934:
                        errorMsg += "0x06: Parameter Not Supported.";
                        break;
                    case 60935:
                        errorMsg += "0x07: Mal-formatted Data.";
                        break;
                    case 60936:
                        errorMsg += "0x08: Timeout.";
                        break;
                    case 60938:
                        errorMsg += "0x0A: Failed / NACK.";
                        break;
                    case 60939:
                        errorMsg += "0x0B: Command not Allowed.";
                        break;
                    case 60940:
                        errorMsg += "0x0C: Sub-Command not Allowed.";
                        break;
                    case 60941:
                        errorMsg += "0x0D: Buffer Overflow (Data Length too large for reader buffer).";
                        break;
                    case 60942:
                        errorMsg += "0x0E: User Interface Event.";
                        break;
                    case 60944:
                        errorMsg += "0x10: Need clear firmware(apply in boot loader only).";
                        break;
                    case 60945:
                        errorMsg += "0x11: Communication type not supported, VT-1, burst, etc..";
                        break;
                    case 60946:
                        errorMsg += "0x12: Secure interface is not functional or is in an intermediate state..";
                        break;
                    case 60947:
                        errorMsg += "0x13: Data field is not mod 8.";
                        break;
                    case 60948:
                        errorMsg += "0x14: Pad 0x80 not found where expected.";
                        break;
                    case 60949:
                        errorMsg += "0x15: Specified key type is invalid.";
                        break;
                    case 60950:
                        errorMsg += "0x16: Could not retrieve key from the SAM (InitSecureComm).";
                        break;
                    case 60951:
                        errorMsg += "0x17: Hash code problem.";
                        break;
                    case 60952:
                        errorMsg += "0x18: Could not store the key into the SAM (InstallKey).";
                        break;
                    case 60953:
                        errorMsg += "0x19: Frame is too large.";
                        break;
                    case 60954:
                        errorMsg += "0x1A: Unit powered up in authentication state but POS must resend the InitSecureComm command.";
                        break;
                    case 60955:
                        errorMsg += "0x1B: The EEPROM may not be initialized because SecCommInterface does not make sense.";
                        break;
                    case 60956:
                        errorMsg += "0x1C: Problem encoding APDU.";
                        break;
                    case 60960:
                        errorMsg += "0x20: Unsupported Index (ILM). SAM Transceiver error \u2013 problem communicating with the SAM (Key Mgr).";
                        break;
                    case 60961:
                        errorMsg += "0x21: Unexpected Sequence Counter in multiple frames for single bitmap (ILM). Length error in data returned from the SAM (Key Mgr).";
                        break;
                    case 60962:
                        errorMsg += "0x22: Improper bit map (ILM).";
                        break;
                    case 60963:
                        errorMsg += "0x23: Request Online Authorization.";
                        break;
                    case 60964:
                        errorMsg += "0x24: ViVOCard3 raw data read successful.";
                        break;
                    case 60965:
                        errorMsg += "0x25: Message index not available (ILM). ViVOcomm activate transaction card type (ViVOcomm).";
                        break;
                    case 60966:
                        errorMsg += "0x26: Version Information Mismatch (ILM).";
                        break;
                    case 60967:
                        errorMsg += "0x27: Not sending commands in correct index message index (ILM).";
                        break;
                    case 60968:
                        errorMsg += "0x28: Time out or next expected message not received (ILM).";
                        break;
                    case 60969:
                        errorMsg += "0x29: ILM languages not available for viewing (ILM).";
                        break;
                    case 60970:
                        errorMsg += "0x2A: Other language not supported (ILM).";
                        break;
                    case 257:
                        errorMsg += "0x0101: Timeout: Remote Key Injection";
                        break;
                    case 258:
                        errorMsg += "0x0102: Failed to initialize Remote Key Injection";
                        break;
                    case 259:
                        errorMsg += "0x0103: Failed to authenticate Remote Key Injection";
                        break;
                    case 260:
                        errorMsg += "0x0104: RKI TR31 Key block error";
                        break;
                    case 261:
                        errorMsg += "0x0105: Not online; failed to connect to server.";
                        break;
                    case 1280:
                        errorMsg += "0x0500:\tKey is the same.";
                        break;
                    case 1281:
                        errorMsg += "0x0501:\tKey is all zero.";
                        break;
                    case 1282:
                        errorMsg += "0x0502:\tTR-31 format error.";
                        break;
                    case 35585:
                        errorMsg += "0x8B01:\tEMV invalid TA1 byte value.";
                        break;
                    case 35586:
                        errorMsg += "0x8B02:\tEMV TB1 required.";
                        break;
                    case 35587:
                        errorMsg += "0x8B03:\tEMV Unsupported TB1 only 00 allowed.";
                        break;
                    case 35588:
                        errorMsg += "0x8B04:\tEMV Card Error, invalid BWI or CWI.";
                        break;
                    case 35590:
                        errorMsg += "0x8B06:\tEMV TB2 not allowed in ATR.";
                        break;
                    case 35591:
                        errorMsg += "0x8B07:\tEMV TC2 out of range.";
                        break;
                    case 35592:
                        errorMsg += "0x8B08:\tEMV TC2 out of range.";
                        break;
                    case 35593:
                        errorMsg += "0x8B09:\tPer EMV96 TA3 must be > 0xF.";
                        break;
                    case 35600:
                        errorMsg += "0x8B10:\tICC error on power-up.";
                        break;
                    case 35601:
                        errorMsg += "0x8B11:\tEMV T=1 then TB3 required.";
                        break;
                    case 35602:
                        errorMsg += "0x8B12:\tCard Error, invalid BWI or CWI.";
                        break;
                    case 35603:
                        errorMsg += "0x8B13:\tCard Error, invalid BWI or CWI.";
                        break;
                    case 41732:
                        errorMsg += "0xA304:\tConnector has no voltage setting .";
                        break;
                    case 41733:
                        errorMsg += "0xA305:\tICC error on power-up invalid (SBLK(IFSD) exchange.";
                        break;
                    // Any other code is shown as four hex digits, so 300 is logged as 0x012C:
                    // Unknown error code.
                    default:
                        errorMsg += String.format(Locale.US, "0x%04X", Integer.valueOf(code)) + ": Unknown error code.";
                        break;
                }
                // Logged for every attempted start, success included; a -1 from the branch below
                // is never logged.
                logMessage(errorMsg);
            } else {
                // -1 marks a missing or disconnected reader for the chosen type.
                retval = -1;
            }

            return retval;

        }

        @Override
        public void onPostExecute(Integer result) {
            // 61027, logged as Ok and Have Next Command, triggers an immediate retry with the same
            // amount. The flag is cleared first so startSwiping does not return early, and the
            // return skips the clearing at the end because the new call owns the flag again.
            if (result == 61027) {
                logMessage("onPostExecute StartSwiping");

                tryingToStartSwipe = false;
                startSwiping(swipeAmount);
                return;
            }
            else if (result == 0 && this.swipeType != null) {
                logMessage("startSwiping, ErrorCode.SUCCESS");

                // swipeReady is set before the status is shown, so a listener that checks
                // isSwipeReady while handling the status already sees the swiper as ready.
                swipeReady = true;
                if (this.swipeType.equals(SwiperSettings.SwiperType.bluetooth)) {
                    showStatus(getResources().getString(R.string.connected_to_bt_swiper));
                } else if (this.swipeType.equals(SwiperSettings.SwiperType.audioJack)) {
                    showStatus(getResources().getString(R.string.connected_to_audio_swiper));
                } else if (this.swipeType.equals(SwiperSettings.SwiperType.usb)) {
                    showStatus(getResources().getString(R.string.connected_to_usb_swiper));
                }
            } else {
                // Every other code, including -1 and the busy code 29696, ends here with
                // cannot_swipe_card; the specific code appears only in the log.
                logMessage("startSwiping, ErrorCode.ERROR : ");

                showStatus(getResources().getString(R.string.cannot_swipe_card));
            }

            // Cleared on the success and failure paths so that the next startSwiping call can
            // start a task.
            tryingToStartSwipe = false;
        }

    }
}

/*
 * Each handle builds a CardReader and stores it in a static, so the newest handle's reader is the
 * one every caller reaches. Setup order matters: construct, optionally setConfigXmlPath, then
 * setDeviceType to attach a USB, Bluetooth or serial transport, or loadConfigXml /
 * connectWithProfile for the audio jack. Profiles go to CommManager.setConfig, and connecting,
 * auto config and cancelling go through the reader's TaskManager, whose result codes resultToCode
 * turns into integers. release tears the reader down and clears the static.
 */
package app.tlv;

import android.content.Context;
import android.os.Build;

import app.audio.task.TaskManager;
import app.packet.PacketParser;
import app.reader.sdk.comm.config.TemplateResult;
import app.session.ReaderSession;

/**
 * The app's handle on a reader: SwiperAppContext creates one for the audio jack and drives the
 * reader core (reader) through it.
 */
public class SdkTask {
    /** The reader core of the current handle. */
    public static CardReader reader;

    /**
     * Read only when loadConfigXml runs, so set it first through setConfigXmlPath.
     */
    public String configXmlPath;

    public SdkTask(TransactionListener listener, Context context) {
        // The static reader is replaced, so a second SdkTask takes over from the reader core the
        // first one drove.
        reader = new CardReader(listener, context);
    }

    public boolean isConnected() {
        // The only method that copes with a released handle: after release, reader is null and the
        // other methods need a new SdkTask.
        return reader != null && reader.isConnected();
    }

    public void setLogEnabled(boolean enabled) {
        reader.commManager.setDebugEnabled(enabled);
    }

    public void setConfigXmlPath(String path) {
        this.configXmlPath = path;
    }

    public boolean setDeviceType(DeviceModel type) {
        // The type is set first, then every attach is tried. Their model lists do not overlap, so
        // at most one transport is created, and an audio-jack model gets none and keeps the
        // CommManager line; the method always returns true.
        reader.holder.setDeviceType(type);
        reader.attachUsb(type);
        reader.attachBluetooth(type);
        reader.attachSerial(type);
        return true;
    }

    public void setSession(ReaderSession session) {
        // The session shares this reader's TaskManager and holder instead of getting its own.
        session.taskManager = reader.taskManager;
        session.holder = reader.holder;
    }

    /** Listens for the reader being plugged in or out. */
    public void startListening() {
        reader.commManager.registerHeadsetReceiver();
    }

    public void stopListening() {
        reader.commManager.unregisterHeadsetReceiver();
    }

    /**
     * Loads the profile for this phone (Build.MANUFACTURER / MODEL) from the config XML at
     * configXmlPath and connects with it; false when the file has none.
     */
    public boolean loadConfigXml(boolean option) {
        // Looks up the phone by manufacturer and model and uses the first template returned; a
        // file that did not parse gives null templates, and so false.
        TemplateResult result = PacketParser.loadTemplates(configXmlPath, Build.MANUFACTURER, Build.MODEL, false);
        if (result.templates == null || result.templates.isEmpty()) {
            return false;
        }
        return connectWithProfile(result.templates.get(0));
    }

    /** Connects with the given line settings; true when the connect started or waits for the plug. */
    public boolean connectWithProfile(AudioConfig profile) {
        // A config that CommManager refuses stops here, before any connect.
        if (!reader.commManager.setConfig(profile)) {
            return false;
        }
        TaskManager.ResultCode result = reader.taskManager.connect();
        return result == TaskManager.ResultCode.SUCCESS || result == TaskManager.ResultCode.NO_READER;
    }

    /** Starts auto config with the templates of the given config XML; 0 when it started. */
    public int startAutoConfig(String templateFile) {
        // For example, an SDK_BUSY result becomes the running task's code, or 19 when it has none.
        return reader.resultToCode(reader.taskManager.startAutoConfig(templateFile));
    }

    public void cancelTransaction() {
        // The cancel is flagged first, then the running task is stopped, then the start gate is
        // reopened so the next start may begin.
        CardReader.cancelled = true;
        reader.taskManager.stopTask();
        CardReader.startAllowed = true;
    }

    public void disconnect() {
        // Stops reading on the audio line only; unlike release, the handle keeps its reader core.
        reader.commManager.stopReading();
    }

    public void release() {
        // Stops the RS-232 reader if one is attached, shuts down the audio line, marks the reader
        // inactive and drops the static reference, so isConnected returns false afterwards.
        if (reader.rs232Reader != null) reader.rs232Reader.stopReader();
        reader.commManager.shutdown();
        reader.active = false;
        reader = null;
    }
}

/*
 * Wraps a UsbController for one card-reader model. The constructor picks the USB product id from
 * the device type and CardReader flags, and hands the controller an inner ConnectionListener as
 * its callback. When onConnected reaches that listener, it confirms the device, marks this reader
 * connected and forwards the event to the ReaderListener; a detach clears connected from outside
 * through setConnected. Callers then enable listening or polling and pull replies with
 * readResponse, which copies a packet into a ResponseBuffer and reports it. A separate
 * WakeupThread, started and stopped through the volatile wakeupRunning flag, sends a zero packet
 * at intervals.
 */
package audio;

import android.content.Context;
import android.util.Log;

import app.tlv.DeviceModel;
import app.tlv.CardReader;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.comm.Logger;

public class UsbReader {
    /**
     * Every switch branch in the constructor assigns this, so it is non-null once construction
     * finishes.
     */
    public UsbController reader;
    public final ReaderListener events;
    /**
     * Set by ConnectionListener.onConnected after findDevice succeeds, and cleared by disableSwipe
     * or setConnected. It is volatile so a write from one thread is seen by the others that check
     * it.
     */
    public volatile boolean connected;
    public CardReader.DeviceTypeHolder deviceSelector;
    /**
     * Loop condition for WakeupThread. Clearing it is how stopWakeup asks the thread to exit, and
     * the thread clears it itself when it ends.
     */
    public volatile boolean wakeupRunning;
    public WakeupThread wakeupThread;

    /**
     * The product id is chosen once, from the device type and the CardReader flags as they are
     * now; later flag changes do not rebuild the controller. deviceProductId is used only for
     * DEVICE_NEO2_USB and, when non-zero, for DEVICE_KIOSK_III.
     */
    public UsbReader(ReaderListener eventListener, Context appContext, CardReader.DeviceTypeHolder usbDeviceProfile, int deviceProductId) {
        this.reader = null;
        this.wakeupRunning = false;
        this.wakeupThread = null;
        this.events = eventListener;
        this.connected = false;
        this.deviceSelector = usbDeviceProfile;

        // Every reader uses vendor id 2765; the last argument is the product id
        switch (this.deviceSelector.getDeviceType()) {
            case DEVICE_VP8800:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 16912);
                return;
            case DEVICE_SECUREMAG_KB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 8240);
                return;
            case DEVICE_SECUREMAG:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 8208);
                return;
            case DEVICE_NEO2_USB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, deviceProductId);
                return;
            case DEVICE_BTPAY_USB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 10512);
                return;
            case DEVICE_VP2000:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 17460);
                return;
            case DEVICE_VP3300_BT_USB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 13632);
                return;
            case DEVICE_VP3300_USB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 13616);
                return;
            case DEVICE_VENDI:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 13584);
                return;
            case DEVICE_AUGUSTA:
                // keyPending is tested before emvEnabled and debugMode, so it wins when several
                // flags are set; with keyPending and emvEnabled both true the id is 14624.
                if (CardReader.keyPending) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 14624);
                    return;
                }
                if (CardReader.emvEnabled) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 14384);
                    return;
                } else if (CardReader.debugMode) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 17424);
                    return;
                } else {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 14368);
                    return;
                }
            case DEVICE_MINISMART_II:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 13328);
                return;
            case DEVICE_KIOSK_III:
                if (CardReader.keyPending) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 10288);
                    return;
                } else if (deviceProductId == 0) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 14096);
                    return;
                } else {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, deviceProductId);
                    return;
                }
            case DEVICE_VP3300_AJ_USB:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 13600);
                return;
            case DEVICE_UNIPAY_I_V_USB:
                if (CardReader.emvEnabled) {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 12608);
                    return;
                } else {
                    this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 12592);
                    return;
                }
            // Any type without its own case, DEVICE_UNIPAY for example, gets 12560.
            default:
                this.reader = new UsbController(appContext, this.events, new ConnectionListener(null), 2765, 12560);
                return;
        }
    }

    /**
     * Returns false when not connected. Otherwise it returns true only if the controller has an
     * open connection or CardReader.awaitingReconnect is set. The data listener thread is created
     * once; a later call finds it present, starts nothing new and still returns true.
     */
    public boolean enableListen() {
        Logger.logInfo("SDK::USB", "To enable Listen...");
        boolean b = false;
        if (!this.connected) {
            return false;
        }
        UsbController controller = this.reader;
        if (controller.connection != null || CardReader.awaitingReconnect) {
            b = true;
            Logger.logInfo("SDK::USB Controller", "SDK starts listening card data from reader.");
            if (controller.dataListener == null) {
                controller.dataListener = controller.new DataListenerThread(null);
                controller.dataListener.running = true;
                controller.dataListener.start();
            }
        }
        return b;
    }

    /**
     * Static setter so UsbDetachReceiver can clear the flag on the reader it reaches through the
     * listener.
     */
    public static void setConnected(UsbReader usbReader, boolean connected) {
        usbReader.connected = connected;
    }

    /**
     * Returns whatever stopListening reports; connected is left unchanged.
     */
    public boolean disableListen() {
        Logger.logInfo("SDK::USB", "To disable Listen...");
        return this.reader.stopListening();
    }

    /**
     * readInProgress is cleared before reporting failure, so a failed start does not leave it set.
     */
    public boolean enableSwipe() {
        Logger.logInfo("SDK::USB", "To enable Swipe...");
        if (!this.connected) {
            CardReader.readInProgress = false;
            return false;
        }
        // Returns startPolling's result; readInProgress is not touched on this path.
        return this.reader.startPolling();
    }

    /**
     * The device is closed only while the controller is listening, but connected is cleared in
     * every case. Until onConnected runs again, enableListen and enableSwipe return false.
     */
    public void disableSwipe() {
        if (this.reader.isListening())
            this.reader.closeDevice();
        this.connected = false;
    }

    /**
     * Polls the controller every 100 ms until a packet arrives or the deadline passes. The
     * deadline is measured from the caller's startTimeMillis, so time spent before the call
     * counts: with timeoutSeconds 5 and a start 2000 ms ago, about 3000 ms of polling remain.
     * Returns false when there is no connection or on timeout, and true on cancel or after a
     * packet is stored and reported.
     */
    public boolean readResponse(int timeoutSeconds, long startTimeMillis, ResponseBuffer responseBuffer, boolean repollForPacketHeader) {
        UsbController controller = this.reader;
        if (controller.connection != null || CardReader.awaitingReconnect) {
            // Data is seeded before reading, so a cancelled or timed-out call leaves a non-null
            // array: one zero byte for these models and a three-byte preset for the others.
            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_UNIPAY_I_V_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_KIOSK_III || ReaderUtils.currentDevice == DeviceModel.DEVICE_VENDI || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP2000 || ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800) {
                responseBuffer.data = new byte[1];
            } else {
                byte[] dummyResult = new byte[3];
                dummyResult[0] = (byte) 21;
                dummyResult[1] = (byte) -127;
                responseBuffer.data = dummyResult;
            }
            // readPacket's return is used as the byte count in this buffer; a value of 0 or below
            // means keep polling.
            byte[] buffer = new byte[4096];
            int flag = 0;
            long timeMillis = System.currentTimeMillis();

            while (true) {
                if (timeMillis - startTimeMillis <= timeoutSeconds * 1000) {
                    // Cancel is honoured only while awaitingDeviceReply is set, and it returns
                    // true with the seeded data still in responseBuffer.
                    if (CardReader.awaitingDeviceReply && (CardReader.cancelled || CardReader.aborted)) {
                        Log.i("SDK::USB Controller", "## Transaction Cancelled ");
                        return true;
                    }

                    flag = controller.readPacket(buffer);

                    if (flag > 0) {
                        // NEO2 status bytes 61 01: wait and poll again
                        if (repollForPacketHeader && ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB && flag > 12
                                && buffer[10] == (byte) 0x61
                                && buffer[11] == (byte) 0x01) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            // The deadline does not move, because startTimeMillis is unchanged, so
                            // a stream of these status packets still ends in a timeout.
                            flag = 0;
                            timeMillis = System.currentTimeMillis();
                            continue;
                        }
                        break;
                    }
                } else {
                    return false;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                timeMillis = System.currentTimeMillis();
            }

            // Reached only through the break, which needs a positive flag read within the
            // deadline, so the copy branch follows.
            if (timeMillis - startTimeMillis > timeoutSeconds * 1000 || flag <= 0) {
                return false;
            } else {
                responseBuffer.data = null;
                if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP2000 && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP8800 && ReaderUtils.currentDevice != DeviceModel.DEVICE_NEO2_USB) {
                    // For models outside the list, the reply keeps bytes 3 to flag-4 (flag-6
                    // bytes), while the whole packet goes to the listener. For flag 10, data is
                    // buffer[3..6]. A packet under 6 bytes gives a negative array size and throws.
                    byte[] temp = new byte[(flag - 6)];
                    responseBuffer.data = temp;
                    temp = new byte[flag];
                    System.arraycopy(buffer, 3, responseBuffer.data, 0, responseBuffer.data.length);
                    System.arraycopy(buffer, 0, temp, 0, temp.length);
                    Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(temp));

                    // The full packet, not the trimmed data, goes to the listener looked up from
                    // the controller's owner.
                    CardReader.getListener(((CardReader.UsbDeviceCallback) controller.readerListener).getOwner()).onResponse(temp, true);
                } else {
                    // Listed models store the whole packet unchanged and report it through
                    // onRawResponse.
                    responseBuffer.data = new byte[flag];
                    System.arraycopy(buffer, 0, responseBuffer.data, 0, flag);
                    Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(responseBuffer.data));
                    ((CardReader.UsbDeviceCallback) controller.readerListener).onRawResponse(responseBuffer.data);
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Polling is stopped before a single zero byte is written. The write's result is only logged,
     * so callers cannot see a failure.
     */
    public void sendEmptyPacket() {
        this.reader.stopPolling();
        byte[] temp = new byte[1];
        temp[0] = (byte) 0x00;
        int ret = this.reader.writeWithRetry(temp);
        Logger.logInfo("**writeNothing:", " ret = " + ret);
    }

    /**
     * Controller-side callback bound to this reader; the constructor argument is ignored. Other
     * classes cast ConnectionCallback to this type to reach the reader through getReader.
     */
    class ConnectionListener implements ConnectionCallback {
        public ConnectionListener(ConnectionListener connectionListener) {
        }

        // The reader that owns this listener
        UsbReader getReader() {
            return UsbReader.this;
        }

        /**
         * Does nothing unless findDevice succeeds, so for an unmatched device connected stays
         * false and no event fires. Four types are switched to their USB variant (UNIPAY,
         * VP3300_AJ, UNIPAY_I_V, BTPAY). Every other branch sets the type it already has, leaving
         * it unchanged, before the reader's events get onConnected.
         */
        public void onConnected() {
            if (UsbReader.this.reader.findDevice()) {
                UsbReader.this.connected = true;

                if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_UNIPAY) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_UNIPAY_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VP3300_AJ) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VP3300_AJ_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_UNIPAY_I_V) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_UNIPAY_I_V_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_BTPAY) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_BTPAY_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_MINISMART_II) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_MINISMART_II);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_AUGUSTA) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_AUGUSTA);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_KIOSK_III) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_KIOSK_III);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VP2000) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VP2000);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VENDI) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VENDI);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VP3300_USB) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VP3300_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VP3300_BT_USB) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VP3300_BT_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_NEO2_USB) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_NEO2_USB);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_VP8800) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_VP8800);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_SECUREMAG) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_SECUREMAG);
                } else if (UsbReader.this.deviceSelector.getDeviceType() == DeviceModel.DEVICE_SECUREMAG_KB) {
                    UsbReader.this.deviceSelector.setDeviceType(DeviceModel.DEVICE_SECUREMAG_KB);
                }

                ((CardReader.UsbDeviceCallback) UsbReader.this.events).onConnected();
            }
        }

        /**
         * Logs the bytes as hex and forwards them unchanged to the event listener's onResponse.
         */
        public void onData(byte[] bytes) {
            Logger.logInfo("SDK::USB", "Data: " + ReaderUtils.bytesToHex(bytes));
            ((CardReader.UsbDeviceCallback) UsbReader.this.events).onResponse(bytes);
        }
    }

    /**
     * Sends a one-byte zero command whenever more than 4000 ms have passed since the last send,
     * checking every 300 ms. From a start at t=0, the first send comes on the first check past
     * 4000 ms, at about 4200 ms. Polling is stopped before each send.
     */
    class WakeupThread extends Thread {
        public WakeupThread() {
        }

        @Override
        public void run() {
            setName("Wakeup PAT-110 Thread Background");
            try {
                long timeStampSleepMs = System.currentTimeMillis();
                // Both loops retest wakeupRunning, so a cleared flag ends the thread once the
                // current sleep or send finishes.
                while (wakeupRunning) {
                    do {
                        if (!wakeupRunning)
                            break;

                        try {
                            long sleepElapsedMilliSec = System.currentTimeMillis() - timeStampSleepMs;

                            if (sleepElapsedMilliSec > 4000) {
                                timeStampSleepMs = System.currentTimeMillis();
                                reader.stopPolling();
                                byte[] zeroPacket = new byte[1];
                                reader.sendCommand(zeroPacket, 5);
                                Logger.logInfo("**Wakeup: Zero Packet **" + sleepElapsedMilliSec, " Zero Packet  ");
                            } else
                                Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread rather than resuming the wait.
                            break;
                        }

                        if (!wakeupRunning)
                            break;
                    } while (wakeupRunning);
                    if (!wakeupRunning)
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even after an exception, so startWakeup sees the thread as stopped and
                // stopWakeup returns early.
                wakeupRunning = false;
            }
        }
    }

    /**
     * Any running thread is stopped and joined before a new one starts.
     */
    public void startWakeup() {
        if (wakeupRunning)
            stopWakeup();

        wakeupRunning = true;
        wakeupThread = new WakeupThread();
        wakeupThread.start();
    }

    /**
     * Clears the flag, gives the thread 200 ms, then joins until it has ended; an interrupted join
     * is retried while the thread is still alive. When the flag was already false it returns at
     * once, leaving wakeupThread as it was.
     */
    public void stopWakeup() {
        if (!wakeupRunning)
            return;

        wakeupRunning = false;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (wakeupThread == null)
            return;

        while (wakeupThread.isAlive()) {
            try {
                wakeupThread.join();
            } catch (InterruptedException e) {
                if (!wakeupThread.isAlive())
                    break;
            }
        }

        wakeupThread = null;
    }
}

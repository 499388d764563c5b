/*
 * Keeps the reader state in statics shared by every instance, the transports and the start code,
 * and wraps one transport per reader. attachUsb, attachBluetooth or attachSerial creates that
 * transport; with none, the audio-jack line of CommManager and TaskManager is used. Transport
 * callbacks post lifecycle and card events to the main thread through handler, while responses
 * reach the listener on the transport's own thread. sendCommandAndReceive frames each command by
 * model and runs it as a CommandTask, and replies become integer codes. A transaction is transact
 * (start command, then swipe read); startTransaction repeats it from the stored statics.
 */
package app.tlv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.audio.task.TaskManager;
import app.bluetooth.BleReader;
import app.bluetooth.BluetoothController2;
import app.bluetooth.BluetoothReader;
import app.bluetooth.ReaderHost;
import app.comm.CommManager;
import app.comm.Logger;
import app.reader.serial.ResponseCallback;
import app.reader.serial.Rs232Reader;
import audio.ReaderListener;
import audio.UsbReader;

import java.util.Map;

/**
 * The reader core: the reader state shared by the transports and the app's start-swipe code, and
 * the audio-jack reader itself (CommManager for the line, TaskManager for the tasks on it).
 * Commands to a VP3300 AJ / UniPay I V are ViVO frames (ReaderUtils.buildViVoFrame); other models
 * take ReaderUtils.buildCommandFrame frames.
 */
public class CardReader {
    /** ViVO command and sub-command of: start a transaction (data: timeout, then the TLV tags). */
    public static final byte[] CMD_TRANSACT = {0x02, 0x40};
    /** Reader status (reply payload: non-zero first byte = card present). */
    public static final byte[] CMD_STATUS = {0x03, 0x41};
    /** Firmware version. */
    public static final byte[] CMD_VERSION = {0x29, 0x00};

    /**
     * Static, so every CardReader and every DeviceTypeHolder share one current model; writing it
     * through DeviceTypeHolder.setDeviceType also keeps ReaderUtils' current device in step.
     */
    public static DeviceModel deviceType;
    /** A start may begin only while this is true; a start clears it, a failed start sets it again. */
    public static boolean startAllowed;
    /**
     * waitWhileBusy polls this every 50 ms until it clears.
     */
    public static boolean busy;
    /** A swipe read or a card check is using the reader. */
    public static boolean readInProgress;
    public static boolean awaitingDeviceReply;
    public static boolean awaitingReconnect;
    public static boolean cancelled;
    /** Set from the reader status (it holds DF891B0100); the listener threads watch for cards only while it is set. */
    public static boolean listenEnabled;
    public static boolean aborted;
    public static boolean abortPending;
    /** Latch of the listener thread's card-present check. */
    public static boolean cardPresentLatch;
    public static boolean emvEnabled;
    public static boolean emvDetected;
    public static boolean cardInserted;
    public static boolean ready;
    public static boolean autoRetry;
    public static boolean connected2;
    public static boolean bondingRequired;
    public static boolean debugMode;
    public static boolean keyPending;
    public static boolean autoReconnect;
    public static boolean scanning;
    public static boolean paired;
    public static byte[] lastData;
    public static int retryCount = 2;
    /**
     * transact sets these and startTransaction reads them back, so a later startTransaction
     * repeats the last transaction's timeout, amount, cashback and tags.
     */
    public static int timeoutSeconds;
    public static double amount;
    public static double cashbackAmount;
    /** Tags (hex) of the transaction being started. */
    public static Map<String, String> commandData;

    public final TransactionListener listener;
    public final Context context;
    /**
     * Bound to the main looper. Callbacks post listener calls here so they run on the main thread,
     * and swipeStarter is posted here too.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created in the field initializer, so it exists before the constructor body sets the first
     * device type through it.
     */
    public final DeviceTypeHolder holder = new DeviceTypeHolder(this);
    public final CommManager commManager;
    public final TaskManager taskManager;
    /** Posted on handler to start a swipe read. */
    public final Runnable swipeStarter;

    /**
     * The constructor sets it and SdkTask.release clears it.
     */
    public boolean active;
    /** Mode asked for the next start only. */
    public byte pendingMode;
    public byte transactionMode;
    public boolean modeOneRequested;
    public boolean preferModeSix;
    public boolean startRequested;
    /** Status of the last start, 0 = started. */
    public int startStatus;

    /**
     * Knows the current device type; the transports and tasks share one per reader.
     */
    public static class DeviceTypeHolder {
        public final CardReader owner;

        public DeviceTypeHolder(CardReader owner) {
            this.owner = owner;
        }

        /**
         * Reads the static, so every holder returns the same model, whichever reader owns it.
         */
        public DeviceModel getDeviceType() {
            return deviceType;
        }

        /**
         * Updates the static deviceType and ReaderUtils together, so the reader core and the
         * framing helpers agree on the model; the transports hold this same holder and see the
         * change at once.
         */
        public void setDeviceType(DeviceModel type) {
            deviceType = type;
            ReaderUtils.setCurrentDevice(type);
        }

        public CardReader getOwner() {
            return owner;
        }
    }

    /**
     * Stays null until attachUsb. isConnected and swipeStarter test the transports in the order
     * USB, Bluetooth, serial, so a non-null USB reader wins.
     */
    public UsbReader usbReader;

    /** Bytes held for a bridged reader; no bridge is attached in this app, so nothing is held. */
    public static int readBuffered(byte[] buffer) {
        return 0;
    }

    /**
     * For a USB model: creates the USB reader, registers its receivers and starts looking for the
     * device; it connects when the permission broadcast arrives. false for other models.
     */
    public boolean attachUsb(DeviceModel type) {
        // Only the USB models fall through to the attach; any other model returns false before the
        // device type or any receiver is touched.
        switch (type) {
            case DEVICE_UNIPAY_USB: case DEVICE_MINISMART_II: case DEVICE_VP3300_AJ_USB: case DEVICE_BTPAY_USB:
            case DEVICE_AUGUSTA: case DEVICE_UNIPAY_I_V_USB: case DEVICE_KIOSK_III: case DEVICE_VENDI:
            case DEVICE_VP3300_USB: case DEVICE_VP3300_BT_USB: case DEVICE_VP2000: case DEVICE_NEO2_USB:
            case DEVICE_VP8800: case DEVICE_SECUREMAG: case DEVICE_SECUREMAG_KB:
                break;
            default:
                return false;
        }
        // The type is set first, so the UsbReader built next reads the right model from the
        // holder.
        holder.setDeviceType(type);
        usbReader = new UsbReader(new UsbDeviceCallback(this), context, holder, 0);
        // Receivers are registered before the monitor starts, so the permission broadcast that
        // triggers the connect has a receiver waiting.
        usbReader.reader.registerReceivers();
        usbReader.reader.startConnectionMonitor();
        return true;
    }

    /** What the USB transport reports; listener calls go to the main thread. */
    public static class UsbDeviceCallback implements ReaderListener {
        public final CardReader owner;

        public UsbDeviceCallback(CardReader owner) {
            this.owner = owner;
        }

        public CardReader getOwner() {
            return owner;
        }

        public void onConnected() {
            owner.handler.post(owner.listener::onReaderReady);
        }

        public void onDisconnected() {
            owner.handler.post(owner.listener::onStopped);
        }

        /**
         * Responses are not posted: the listener runs on whatever thread the USB transport reports
         * from. Raw responses and ICC events take the same path, with the flag true.
         */
        public void onResponse(byte[] data) {
            owner.listener.onResponse(data, true);
        }

        public void onRawResponse(byte[] data) {
            owner.listener.onResponse(data, true);
        }

        public void onCardData(ReaderResult result) {
            // The lambda captures result, so the main thread gets this exact read object.
            owner.handler.post(() -> owner.listener.onCardRead(result));
        }

        public void onIccEvent(byte[] event) {
            owner.listener.onResponse(event, true);
        }

        public void onRequestForInsert() {
            owner.handler.post(owner.listener::onRequestForInsert);
        }
    }

    /**
     * attachBluetooth sets at most one of these, and which one is set decides the swipe path in
     * enableBluetoothSwipe.
     */
    public BluetoothReader bluetoothReader;
    public BleReader bleReader;

    /**
     * For a Bluetooth model: creates its reader (classic SPP for BTPay / BT MAG, GATT for the LE
     * models), registers its receivers and connects on a worker thread; the classic controller picks
     * the bonded reader itself, an LE reader is the bonded device whose name holds the model's name.
     * false for other models.
     */
    public boolean attachBluetooth(DeviceModel type) {
        // One callback serves either kind of reader; it updates whichever of bluetoothReader and
        // bleReader is non-null.
        final BluetoothCallback callback = new BluetoothCallback(this);
        // Unlike attachUsb and attachSerial, this does not set the device type;
        // SdkTask.setDeviceType sets it before calling here.
        switch (type) {
            case DEVICE_BTPAY: case DEVICE_BTMAG:
                bluetoothReader = new BluetoothReader(callback, context, holder);
                bluetoothReader.reader.registerReceivers();
                // connect runs off the calling thread. Only a successful connect reports
                // onConnected, and it does so on this worker thread, so the listener event is then
                // posted from here.
                new Thread(() -> {
                    if (bluetoothReader.reader.connect()) {
                        callback.onConnected();
                    }
                }).start();
                return true;
            case DEVICE_VP3300_BT: case DEVICE_NEO2_BT: case DEVICE_VP8800_BT:
                bleReader = new BleReader(callback, context, holder);
                bleReader.reader.startScanning();
                // VP3300_BT looks for a bonded name containing VP3300, NEO2_BT for NEO2 and
                // VP8800_BT for VP8800. When Bluetooth is off or nothing matches, connectedDevice
                // becomes null.
                BluetoothController2.connectedDevice = bondedDevice(type == DeviceModel.DEVICE_VP3300_BT ? "VP3300"
                        : type == DeviceModel.DEVICE_NEO2_BT ? "NEO2" : "VP8800");
                // Scanning has already started when the connect begins on its own thread.
                new Thread(bleReader.reader::connect).start();
                return true;
            default:
                return false;
        }
    }

    /** The first bonded device whose name contains name; null when Bluetooth is off. */
    public static BluetoothDevice bondedDevice(String name) {
        // getDefaultAdapter returns null on a device without Bluetooth, which is handled like the
        // disabled case.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        // Only bonded devices are searched, in the adapter's iteration order, so if two readers
        // match, the first one returned wins; a device whose name is unavailable is skipped.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName() != null && device.getName().contains(name)) {
                return device;
            }
        }
        return null;
    }

    public boolean isBluetoothReady() {
        // && binds tighter than ||, so this is true when either existing reader reports ready.
        return bluetoothReader != null && bluetoothReader.ready || bleReader != null && bleReader.ready;
    }

    /** A swipe read: the classic reader polls for the swipe frame; the LE reader is listened to from its connect. */
    public boolean enableBluetoothSwipe() {
        // Prefers the classic reader; when it is null, bleReader must be set, which swipeStarter
        // ensures by calling here only when one of them exists.
        return bluetoothReader != null ? bluetoothReader.enableSwipe() : bleReader.enableSwipe();
    }

    /** What the Bluetooth transports report; listener calls go to the main thread. */
    public static class BluetoothCallback implements ReaderHost {
        public final CardReader cardReader;

        public BluetoothCallback(CardReader cardReader) {
            this.cardReader = cardReader;
        }

        /**
         * The reader is ready. An LE reader is asked its status, which sets the listen flags as
         * CommManager does for the VP3300 AJ, and then listened to for the card data it sends.
         */
        public void onConnected() {
            if (cardReader.bluetoothReader != null) {
                cardReader.bluetoothReader.ready = true;
            }
            if (cardReader.bleReader != null) {
                cardReader.bleReader.ready = true;
                // The status query runs synchronously on the calling thread, before the ready
                // event is posted, so the two flags are set by the time the app hears the reader
                // is ready. Each marker is searched for anywhere in the hex text of the reply.
                String status = ReaderUtils.bytesToHex(cardReader.bleReader.reader.sendCommand(
                        ReaderUtils.buildViVoFrame(CMD_STATUS[0], CMD_STATUS[1], new byte[0]), 1));
                emvDetected = status.contains("FFF70101");
                listenEnabled = status.contains("DF891B0100");
                // Listening starts only after listenEnabled is set, because the listener threads
                // watch for cards only while it is set.
                cardReader.bleReader.enableListen();
            }
            cardReader.handler.post(cardReader.listener::onReaderReady);
        }

        public void onDisconnected() {
            // Only the ready flags change and the readers stay attached, so isConnected turns
            // false until the next onConnected.
            if (cardReader.bluetoothReader != null) {
                cardReader.bluetoothReader.ready = false;
            }
            if (cardReader.bleReader != null) {
                cardReader.bleReader.ready = false;
            }
            cardReader.handler.post(cardReader.listener::onStopped);
        }

        public void onStatusFrame(byte[] frame) {
            // Status frames and responses reach the listener on the transport thread, without
            // posting.
            cardReader.listener.onResponse(frame, true);
        }

        public void onResponse(byte[] data) {
            cardReader.listener.onResponse(data, true);
        }

        public void onCardData(ReaderResult result) {
            cardReader.handler.post(() -> cardReader.listener.onCardRead(result));
        }

        /** No swipe in the polling time: the MSR swipe timeout (24). */
        public void onSwipeTimeout() {
            cardReader.handler.post(() -> cardReader.listener.onEvent(24));
        }
    }

    public Rs232Reader rs232Reader;

    /**
     * For DEVICE_VP3300_COM: creates the RS-232 reader and attaches it (the serial port is fixed);
     * when the port does not open, its monitor retries until it does. false for other models.
     */
    public boolean attachSerial(DeviceModel type) {
        // Only the one RS-232 model is attached here. The type is set before the reader is built,
        // so the reader sees the right model through the holder.
        if (type != DeviceModel.DEVICE_VP3300_COM) {
            return false;
        }
        holder.setDeviceType(type);
        rs232Reader = new Rs232Reader(new RS232SerialCallback(this), context, holder, null, null, 115200);
        // A failed attach is not a failure of this method: the monitor keeps retrying, and true is
        // returned either way.
        if (!rs232Reader.link.attachDevice()) {
            rs232Reader.link.startMonitor();
        }
        return true;
    }

    /** What the serial transport reports; listener calls other than responses go to the main thread. */
    public static class SerialCallback implements ResponseCallback {
        public final CardReader cardReader;

        public SerialCallback(CardReader cardReader) {
            this.cardReader = cardReader;
        }

        public void onConnected() {
            cardReader.handler.post(cardReader.listener::onReaderReady);
        }

        public void onResponse(byte[] data) {
            // Responses reach the listener on the serial thread; only the connect event is posted.
            cardReader.listener.onResponse(data, true);
        }
    }

    /** The same object serves both casts of the serial transport. */
    public static class RS232SerialCallback extends SerialCallback {
        public RS232SerialCallback(CardReader cardReader) {
            super(cardReader);
        }

        public void onCardData(ReaderResult result) {
            cardReader.handler.post(() -> cardReader.listener.onCardRead(result));
        }

        /** The swipe read ran out of attempts: the MSR swipe timeout (24). */
        public void onSwipeTimeout() {
            cardReader.handler.post(() -> cardReader.listener.onEvent(24));
        }
    }

    public CardReader(TransactionListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // deviceType is static, so only the first CardReader starts at DEVICE_UNKNOWN; a later one
        // keeps whatever model the previous reader left.
        if (deviceType == null) {
            holder.setDeviceType(DeviceModel.DEVICE_UNKNOWN);
        }
        // Both managers get the same listener and holder, so they report to one place and see one
        // device type.
        commManager = new CommManager(listener, context, holder);
        taskManager = new TaskManager(listener, context, holder);
        // Links the task layer to this line, so audio-jack tasks send through this CommManager.
        taskManager.commControl = commManager;
        // Static: the most recently constructed reader is the one CommManager refers to.
        CommManager.reader = this;
        swipeStarter = new Runnable() {
            @Override
            public void run() {
                // Transports are tried in the order USB, Bluetooth, serial. A transport's boolean
                // becomes 0 for started and 1 for not; with none attached, the audio-jack swipe
                // read's result goes through resultToCode, so for example NO_READER stores 18.
                startStatus = usbReader != null ? (usbReader.enableSwipe() ? 0 : 1)
                        : bluetoothReader != null || bleReader != null ? (enableBluetoothSwipe() ? 0 : 1)
                        : rs232Reader != null ? (rs232Reader.enableSwipe() ? 0 : 1)
                        : resultToCode(taskManager.startSwipeRead());
            }
        };
        // A new reader starts active and open for a start. The headset receiver then watches the
        // jack for the reader being plugged in or out.
        active = true;
        startAllowed = true;
        commManager.registerHeadsetReceiver();
    }

    public static TransactionListener getListener(CardReader reader) {
        return reader.listener;
    }

    public static TaskManager getTaskManager(CardReader reader) {
        return reader.taskManager;
    }

    /** Connects with the manager's config (called when the reader is plugged in). */
    public void connect() {
        // Uses whatever config the managers already hold; SdkTask.connectWithProfile sets one
        // before calling the same TaskManager.connect.
        taskManager.connect();
    }

    public boolean isConnected() {
        // The reader counts as connected when any transport is: the audio line, the USB reader,
        // either Bluetooth reader, or the RS-232 reader.
        return commManager.connected || usbReader != null && usbReader.connected
                || isBluetoothReady()
                || rs232Reader != null && rs232Reader.ready;
    }

    public static boolean isViVo() {
        // Reads the static deviceType, so it answers for the model last set through any holder.
        return deviceType == DeviceModel.DEVICE_VP3300_AJ || deviceType == DeviceModel.DEVICE_UNIPAY_I_V;
    }

    /** Called before each start. */
    public void resetTransaction() {
        // Clears the previous transaction's data and insert flag, so neither is taken for the new
        // one.
        lastData = null;
        cardInserted = false;
    }

    public void waitWhileBusy() {
        // Polls every 50 ms with no time limit; an interrupt ends the wait early, even though busy
        // has not cleared.
        while (busy) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends a hex command (null: only listens) and waits up to timeoutSeconds (0: the SDK default)
     * for the reply in response.data.
     */
    public TaskManager.ResultCode sendCommandAndReceive(String command, int timeoutSeconds, ResponseBuffer response) {
        // Returns before any framing or task is built, so a disconnected reader never gets a
        // CommandTask.
        if (!isConnected()) {
            return TaskManager.ResultCode.NOT_CONNECTED;
        }
        // ViVO models take the hex string with its preamble, converted to bytes; other models get
        // ReaderUtils' command frame. The same hex string therefore becomes different bytes
        // depending on isViVo.
        byte[] bytes = command == null ? null
                : isViVo() ? ReaderUtils.hexStringToBytes(ReaderUtils.withPreamble(command)) : ReaderUtils.buildCommandFrame(command);
        app.audio.task.CommandTask task = new app.audio.task.CommandTask(taskManager, commManager, bytes);
        // Zero or a negative value leaves the task's own default timeout in place.
        if (timeoutSeconds > 0) {
            task.timeoutSeconds = timeoutSeconds;
        }
        task.execute(response);
        // Success is judged only by response.data being non-null after execute returns, so callers
        // must pass a fresh buffer, because one holding old data would read as SUCCESS.
        // NO_RESPONSE becomes 21 through resultToCode.
        return response.data != null ? TaskManager.ResultCode.SUCCESS : TaskManager.ResultCode.NO_RESPONSE;
    }

    public void sendData(String command, boolean viVo, String label, ResponseBuffer response) {
        sendCommandAndReceive(command, 0, response);
    }

    public TaskManager.ResultCode sendViVo(byte[] command, byte[] data, ResponseBuffer response) {
        // Only command[0] and command[1] are used, as the command and sub-command, so command
        // needs at least two bytes, as CMD_STATUS has.
        return sendCommandAndReceive(ReaderUtils.bytesToHex(ReaderUtils.buildViVoFrame(command[0], command[1], data)), 0, response);
    }

    public void queryDeviceInfo() {
        ResponseBuffer response = new ResponseBuffer();
        sendViVo(CMD_VERSION, new byte[0], response);
        // The version text runs from byte 14 up to the last two bytes, so a 20-byte reply gives 4
        // bytes of text, decoded with the platform charset. A reply of 16 bytes or fewer logs
        // nothing.
        if (response.data != null && response.data.length > 16) {
            Logger.logInfo("SDK::CardReader", "version " + new String(response.data, 14, response.data.length - 16));
        }
    }

    /** 0 when the reader answered its status (in response.data). */
    public int queryStatus(ResponseBuffer response) {
        return mapResponseToCode(sendViVo(CMD_STATUS, new byte[0], response), response);
    }

    /** 0 and card.found when the status says a card is present. */
    public int mapStatusToCode(CardResponse card) {
        ResponseBuffer response = new ResponseBuffer();
        int code = queryStatus(response);
        // A code of 0 means mapResponseToCode found at least 16 bytes of data, so byte 14 exists;
        // any non-zero code leaves found false.
        card.found = code == 0 && response.data.length > 14 && response.data[14] != 0;
        return code;
    }

    /** ViVO reply status (byte 11): 0 is 0, others 0xEE00 + status; no reply 21. */
    public int mapResponseToCode(TaskManager.ResultCode result, ResponseBuffer response) {
        // Transport failures keep their resultToCode codes, for example 1 for not connected and 21
        // for no reply.
        if (result != TaskManager.ResultCode.SUCCESS) {
            return resultToCode(result);
        }
        if (response.data == null || response.data.length < 16) {
            // A missing reply, or one too short to hold the status byte (under 16 bytes), gives 2.
            return 2;
        }
        // Worked example: status byte 0x0A gives 0xEE00 | 0x0A = 0xEE0A (60938). The & 0xFF keeps
        // a byte such as 0x8A from sign-extending, so the result is 0xEE8A.
        return response.data[11] == 0 ? 0 : 0xEE00 | (response.data[11] & 0xFF);
    }

    /** Status codes as SwiperAppContext logs them. */
    public int resultToCode(TaskManager.ResultCode result) {
        switch (result) {
            case SUCCESS:
                return 0;
            case NOT_CONNECTED:
                return 1;
            case NO_CONFIG:
                return 17;
            case NO_READER:
                return 18;
            case SDK_BUSY:
                // A busy SDK reports the running task's own code when it has one, and 19
                // otherwise.
                return taskManager.getTaskCode() != 0 ? taskManager.getTaskCode() : 19;
            case NOT_SUPPORTED:
                return 20;
            case NO_RESPONSE:
                return 21;
            default:
                // Any result not listed above gives 9.
                return 9;
        }
    }

    /**
     * Starts a transaction: the start command with the timeout and tags, then (once the reader
     * accepted it) the swipe read. 0 when started.
     */
    public int transact(double amount, double otherAmount, double cashback, int timeout, Map<String, String> tags, boolean fallback) {
        // A reader that is not connected gives 1, the same code resultToCode uses for
        // NOT_CONNECTED.
        if (!isConnected()) {
            return 1;
        }
        // The values are saved in the statics before sending, so startTransaction can repeat the
        // call; the command itself carries only the timeout and the tags.
        CardReader.amount = amount;
        CardReader.cashbackAmount = cashback;
        CardReader.timeoutSeconds = timeout;
        CardReader.commandData = tags;
        // The data is one timeout byte, then each tag as its hex key, a length byte of value
        // length / 2, and the hex value. For example, timeout 30 with tag 9F02 = 000000001000
        // gives 1E9F0206000000001000. Only the timeout's low byte is sent, so 300 becomes 2C, and
        // tag values must be even-length hex.
        StringBuilder data = new StringBuilder(String.format("%02X", timeout & 0xFF));
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            data.append(tag.getKey()).append(String.format("%02X", tag.getValue().length() / 2)).append(tag.getValue());
        }
        ResponseBuffer response = new ResponseBuffer();
        int code = mapResponseToCode(sendViVo(CMD_TRANSACT, ReaderUtils.hexStringToBytes(data.toString()), response), response);
        // A start the reader rejects returns the reader's code without trying the swipe read.
        if (code != 0) {
            return code;
        }
        // The swipe read begins only after the reader accepted the start, and its result code is
        // the method's result.
        return resultToCode(taskManager.startSwipeRead());
    }

    /** Starts a transaction with the tags in commandData; the status goes to startStatus. */
    public void startTransaction() {
        // Repeats the call with the stored values, with otherAmount 0 and fallback false.
        // commandData must be non-null (an earlier transact sets it), because transact walks its
        // entries.
        startStatus = transact(amount, 0.0, cashbackAmount, timeoutSeconds, commandData, false);
    }

    /** 1 when a framed reply (02 len len status ... 03) is an ACK, 0 when a NAK, 2 otherwise. */
    public static int checkAck(byte[] reply) {
        // Needs more than three bytes, starting with 02; the status at index 3 decides. For
        // example 02 00 01 06 gives 1, 02 00 01 15 gives 0, and a reply starting with 06 gives 2.
        return reply.length > 3 && reply[0] == 2 ? ackOf(reply[3]) : 2;
    }

    /** checkAck for UniJack and BTMag replies, which are the bare ACK / NAK byte. */
    public static int checkAckUniJack(byte[] reply) {
        // Reads only the first byte, so the reply must not be empty.
        return ackOf(reply[0]);
    }

    public static int ackOf(byte status) {
        // 6 is the ASCII ACK and 21 (0x15) the ASCII NAK; every other byte gives 2.
        return status == 6 ? 1 : status == 21 ? 0 : 2;
    }

    /** The error code after the NAK of a framed reply. */
    public static int nakCode(byte[] reply) {
        // Reads the byte after the status as unsigned, so 0x8A gives 138; a reply without a fifth
        // byte gives 9.
        return reply.length > 4 ? reply[4] & 0xFF : 9;
    }
}

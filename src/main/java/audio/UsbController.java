/*
 * Talks to a USB HID card reader on Android. It finds the device by vendor and product id through
 * UsbManager, claims its last interface and interrupt endpoints, then frames outgoing commands and
 * rebuilds incoming 64-byte reports according to ReaderUtils.currentDevice. Most models use
 * bulkTransfer on the endpoints, and the nine-model group tested first in sendAndReceive carries
 * lengths in a 16-byte header. The DEVICE_SECUREMAG models send 8-byte feature reports and collect
 * the reply on a ResponseReader thread. CardPollThread, DataListenerThread and ConnectionMonitor
 * share the public fields with the caller, using polling, transferring and closing as coordination
 * flags. The expected order is construct, registerReceivers, open the device, send or poll, and
 * closeDevice last.
 */
package audio;

import app.packet.PacketParser;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.tlv.DeviceModel;
import app.tlv.CardReader;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.comm.Logger;

import java.util.Arrays;

public final class UsbController {
    /**
     * Static, so one flag serves every controller in the process. connectWithPermission holds it
     * for one attempt and returns false at once while it is set, so ConnectionMonitor and other
     * callers do not open the device at the same moment.
     */
    public static boolean connecting = false;
    /**
     * Milliseconds sendAndReceive sleeps before writing a command. It is only read in this class,
     * so it stays 0 unless set from outside.
     */
    public static int commandDelayMs;
    /**
     * Milliseconds sendAndReceive waits after writing, before its first read, but only for the
     * nine-model group that it then polls every 50 ms.
     */
    public static int readDelayMs;

    public UsbManager usbManager = null;
    public UsbDevice device = null;
    public UsbInterface usbInterface = null;
    public UsbDeviceConnection connection = null;
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    public Context context = null;
    public ReaderListener readerListener = null;
    public ConnectionCallback cardCallback = null;
    public PermissionCallback permissionRequester = null;
    public IntentFilter detachFilter = null;
    /**
     * The reader thread of the current DEVICE_SECUREMAG command; sendAndReceive refuses a new
     * command while it is alive.
     */
    public ResponseReader responseReader;
    /**
     * The most recent card poller; startPolling signals the previous one through stopRequested
     * before replacing it.
     */
    public CardPollThread cardPoller;
    /**
     * True while a card poller or a ResponseReader owns the input side. sendCommand and
     * sendAndReceive refuse to run while it is set, and clear it when they refuse. The
     * DEVICE_SECUREMAG path of sendAndReceive busy-waits until ResponseReader clears it.
     */
    public boolean polling = false;
    /**
     * Set just before and cleared just after each bulkTransfer. closeDevice polls it every 50 ms
     * so the interface is not released in the middle of a transfer.
     */
    public boolean transferring = false;
    /**
     * Set by closeDevice and cleared only by a successful openDevice. Every read and write loop
     * tests it before each transfer and returns 0, which lets closeDevice's wait on transferring
     * end.
     */
    public boolean closing = false;
    /**
     * Working buffer of CardPollThread. The DEVICE_SECUREMAG loop replaces it with a new 1024-byte
     * array on each pass, so a reference taken earlier no longer sees new data.
     */
    public byte[] readBuffer;
    /**
     * Counts passes of the non-DEVICE_SECUREMAG poll loop and is reset by startPolling. When it
     * reaches maxPollCount the poller stops and calls onRequestForInsert.
     */
    public int pollCount = 0;
    /**
     * Set to 200 in the constructor. Each pass sleeps 100 ms twice on top of the read itself, so a
     * poll that gets no data lasts at least 200 × 200 ms = 40 s.
     */
    public int maxPollCount;
    /**
     * DataListenerThread sets this to null as it exits; stopListening uses it to reach the running
     * listener.
     */
    public DataListenerThread dataListener = null;
    /**
     * Built by registerReceivers and null until then; it broadcasts the same custom action that
     * permissionReceiver listens for.
     */
    public PendingIntent permissionIntent;
    /**
     * Fixed at construction. openDevice takes the first attached device whose vendor and product
     * ids both match.
     */
    public final int vendorId;
    public final int productId;
    public Handler mainHandler = null;
    /**
     * Command code passed to sendAndReceive on the DEVICE_SECUREMAG path. Only the value 6 changes
     * behaviour here, giving a 1000 ms wait after sending instead of 500 ms.
     */
    public int commandType = -1;
    /**
     * Number of feature-report polls ResponseReader has made. The reader stops at 80, and
     * sendAndReceive resets the count to 0 before starting a new reader.
     */
    public int responseCount = 0;
    /**
     * Holds raw 64-byte reports before their header bytes are removed. readCardData and
     * readRawData zero it first, and readBulkResponse replaces it with a new 4096-byte array on
     * every call.
     */
    public byte[] rxBuffer;
    /**
     * Hex text of every distinct 8-byte report ResponseReader has gathered, two characters per
     * byte, so 16 characters make one report.
     */
    public String responseText = "";
    /**
     * Copy of the latest 8-byte report, used to notice when the reader repeats itself. It is null
     * again after sendAndReceive resets it for a new command.
     */
    public byte[] lastResponse = null;
    /**
     * Result passed from ResponseReader to the waiting sendAndReceive: the parsed reply, null when
     * parsing failed, or the single byte {0} after 80 polls without an answer.
     */
    public byte[] responseData = null;
    /**
     * The 8-byte target of each feature-report read; its size matches the 8-byte reports
     * sendAndReceive writes.
     */
    public byte[] statusBuffer;
    /**
     * Posted to mainHandler after a successful connectWithPermission when
     * CardReader.bondingRequired is set, so it runs on the main looper instead of the calling
     * thread.
     */
    public Runnable attachedNotifier = new SendAttachedTask(this);
    /**
     * Holds only the monitor most recently started by startConnectionMonitor.
     */
    public ConnectionMonitor connectionMonitor;
    /**
     * Set by registerReceivers and cleared by closeDevice; isListening reports it.
     */
    public boolean receiverRegistered = false;
    /**
     * Handles the custom permission broadcast. A denial is handed to the PermissionDeniedListener
     * wrapped here, together with the refused device.
     */
    public BroadcastReceiver permissionReceiver = new PermissionReceiver(new PermissionDeniedListener(this));
    /**
     * Receiver for USB_DEVICE_DETACHED, registered by registerReceivers and unregistered by
     * closeDevice.
     */
    public BroadcastReceiver detachReceiver = new UsbDetachReceiver(this);

    /**
     * Writes a frame between two 10 ms pauses and always returns null, never reading a reply. A
     * null frame skips the write but keeps both pauses.
     */
    public byte[] sendCommand(byte[] frame, int command) {
        // Evaluates as (connection == null && !awaitingReconnect) || polling, because && binds
        // tighter than ||. A running poll therefore blocks the write even when a connection
        // exists.
        if (this.connection == null && !CardReader.awaitingReconnect || this.polling) {
            Logger.logInfo("SDK::USB Controller", "Failed to send a command: ");
            this.polling = false;
            return null;
        } else {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (frame != null) {
                this.writeData(frame, frame.length);
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes a frame and waits for the reply, with one of three strategies chosen by
     * ReaderUtils.currentDevice. The nine-model group polls readCardData or readRawData every 50
     * ms. The DEVICE_SECUREMAG models send feature reports and wait on a ResponseReader. All other
     * models poll readCardData every 100 ms. It returns a copy of the reply, null when refused,
     * aborted or empty, or a short marker array on timeout for some models.
     */
    public byte[] sendAndReceive(byte[] frame, int command) {
        // Same refusal rule as sendCommand: no connection outside awaitingReconnect, or a poll
        // already running. Refusing also clears polling.
        if (this.connection == null && !CardReader.awaitingReconnect || this.polling) {
            Logger.logInfo("SDK::USB Controller", "Failed to send a command: ");
            this.polling = false;
            return null;
        }

        // Wait before sending the command
        try {
            Thread.sleep(commandDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the first bytesRead bytes are copied into the returned array, so a caller never
        // holds this buffer itself.
        byte[] resBuf = new byte[4096];
        int bytesRead = 0;

        // Send the frame
        if (frame != null && ReaderUtils.currentDevice != DeviceModel.DEVICE_SECUREMAG && ReaderUtils.currentDevice != DeviceModel.DEVICE_SECUREMAG_KB) {
            // DEVICE_SECUREMAG frames skip writeData; they go out further down as control
            // transfers.
            this.writeData(frame, frame.length);
        }

        long startTime = System.currentTimeMillis();
        // This group first waits readDelayMs, then reads every 50 ms until
        // ReaderUtils.timeoutSeconds has passed or CardReader.aborted is set.
        if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_UNIPAY_I_V_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_KIOSK_III || ReaderUtils.currentDevice == DeviceModel.DEVICE_VENDI || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP2000 || ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800) {
            try {
                Thread.sleep(readDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            long currentTime = startTime;

            // The limit is compared as a double, so a fractional timeout works: 2.5 s allows 2500
            // ms. currentTime only moves after a sleep, so the first test always sees 0 ms
            // elapsed.
            while (currentTime - startTime <= ReaderUtils.timeoutSeconds * 1000.0) {
                // An abort returns null and clears polling; it never produces the timeout marker.
                if (CardReader.aborted) {
                    this.polling = false;
                    return null;
                }

                // DEVICE_KIOSK_III and DEVICE_VENDI read through readRawData while
                // CardReader.listenEnabled is set. Every other case here, including those two when
                // listening is off, uses readCardData.
                if ((ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI) || !CardReader.listenEnabled) {
                    bytesRead = this.readCardData(resBuf);
                } else {
                    bytesRead = this.readRawData(resBuf);
                }

                // For DEVICE_NEO2_USB, a reply longer than 12 bytes is dropped when its byte 10
                // differs from byte 11 of the sent frame. The wait then continues inside the same
                // timeout, so a stray reply does not end it.
                if (bytesRead > 0) {
                    // Skip responses that do not belong to the sent command
                    if (ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB && bytesRead > 12 && resBuf[10] != frame[11]) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        currentTime = System.currentTimeMillis();
                        bytesRead = 0;
                        continue;
                    }
                    break;
                }

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentTime = System.currentTimeMillis();
            }

            // Timing out here returns the one-byte array {0}, which callers can tell apart from
            // the null returned when refused or aborted.
            if (currentTime - startTime > ReaderUtils.timeoutSeconds * 1000.0) {
                return new byte[]{0};
            }
        } else if (ReaderUtils.currentDevice == DeviceModel.DEVICE_SECUREMAG || ReaderUtils.currentDevice == DeviceModel.DEVICE_SECUREMAG_KB) {
            // Checked again because the entry test lets a null connection through while
            // CardReader.awaitingReconnect is set, and the control transfers below need a real
            // connection.
            if (this.connection == null) {
                Logger.logInfo("SDK::USB Controller", "Failed to send a command: ");
                return null;
            }

            // Only one ResponseReader may run. A second command while one is alive is refused
            // rather than sharing responseText and responseData with it.
            if (this.responseReader != null && this.responseReader.isAlive()) {
                Logger.logInfo("SDK::USB Controller", "Failed to send a command: ");
                return null;
            }

            // The frame goes out as 8-byte reports. A 20-byte frame gives 20 / 8 = 2 blocks plus 1
            // for the remainder: three transfers of 8, 8 and 4 bytes.
            int maxPacketSize = 8;
            this.commandType = command;
            if (frame.length > maxPacketSize) {
                int totalBlocks = frame.length / maxPacketSize;
                if (frame.length % maxPacketSize != 0) {
                    totalBlocks++;
                }

                for (int i = 0; i < totalBlocks; i++) {
                    byte[] tempBuffer = new byte[maxPacketSize];
                    int currentBlockSize = (i == totalBlocks - 1) ? frame.length - i * maxPacketSize : maxPacketSize;

                    System.arraycopy(frame, i * maxPacketSize, tempBuffer, 0, currentBlockSize);
                    // bmRequestType 0x21 with request 9 is the HID class SET_REPORT request, and
                    // wValue 0x0300 selects feature report 0. The last block passes its shorter
                    // length, so the unused tail of tempBuffer is not sent.
                    this.connection.controlTransfer(0x21, 9, 0x0300, 0, tempBuffer, currentBlockSize, 0);
                }
            } else {
                // A frame of 8 bytes or fewer goes out as one report of its own length.
                this.connection.controlTransfer(0x21, 9, 0x0300, 0, frame, frame.length, 0);
            }

            try {
                // Gives the reader time to build its answer before polling starts: command 6 gets
                // 1000 ms, any other command 500 ms.
                if (this.commandType == 6) {
                    Thread.sleep(1000L);
                } else {
                    Thread.sleep(500L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The shared reply state is cleared before start(), so the new reader neither appends
            // to an earlier reply's text nor compares against its last report. polling is set
            // before the thread runs, so the wait loop below cannot exit at once.
            this.responseReader = new ResponseReader(null);
            this.polling = true;
            this.responseText = "";
            this.responseCount = 0;
            this.lastResponse = null;
            this.responseReader.start();

            // Blocks the caller until ResponseReader clears polling, which it does on every exit.
            // That happens after at most about 80 polls of at least 30 ms each.
            while (this.polling) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }

            // Returns a copy of responseData. After the reader's timeout this is the single byte
            // {0}; after a failed parse it is null.
            byte[] data = null;
            if (this.responseData != null && this.responseData.length > 0) {
                data = new byte[this.responseData.length];
                System.arraycopy(this.responseData, 0, data, 0, this.responseData.length);
            }

            return data;
        } else {
            // All other models poll readCardData every 100 ms until the timeout, with no abort
            // check on this path.
            long currentTime = startTime;
            double elapsed;

            // Read the card data until timeout
            while (true) {
                elapsed = currentTime - startTime;
                if (!(elapsed <= ReaderUtils.timeoutSeconds * 1000.0)) {
                    break;
                }

                bytesRead = this.readCardData(resBuf);
                if (bytesRead > 0) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentTime = System.currentTimeMillis();
            }

            // Only DEVICE_MINISMART_II and DEVICE_AUGUSTA get a fixed three-byte result on
            // timeout; the other models fall through and return null.
            if (elapsed > ReaderUtils.timeoutSeconds * 1000.0 && (ReaderUtils.currentDevice == DeviceModel.DEVICE_MINISMART_II || ReaderUtils.currentDevice == DeviceModel.DEVICE_AUGUSTA)) {
                return new byte[]{(byte) 21, (byte) -127, 0};
            }
        }

        // A successful read is cut to its exact length, logged as hex and sent to the owner's
        // listener through onResponse. readerListener must be a CardReader.UsbDeviceCallback here,
        // or the cast throws ClassCastException.
        if (bytesRead > 0) {
            byte[] result = new byte[bytesRead];
            System.arraycopy(resBuf, 0, result, 0, bytesRead);

            this.polling = false;
            Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(result));
            CardReader.getListener(((CardReader.UsbDeviceCallback) this.readerListener).owner).onResponse(result, true);

            return result;
        }

        Logger.logInfo("**getResponse**", "NULL");
        this.polling = false;
        return null;
    }

    /**
     * Tries once to open the device, without the connecting guard. On failure it starts a
     * ConnectionMonitor on the controller reachable through cardCallback, which then retries
     * connectWithPermission every 2 s in the background.
     */
    public boolean findDevice() {
        if (CardReader.awaitingReconnect) {
            throw null;
        }
        // A new HidPermissionRequester is made on every attempt. openDevice calls it only when the
        // matching device lacks permission.
        this.permissionRequester = new HidPermissionRequester(this);
        if (this.openDevice(this.permissionRequester)) {
            Logger.logInfo("SDK::USB Controller", "USB-HID device is found.");
            return true;
        }

        Logger.logInfo("SDK::USB Controller", "USB-HID device is not found.");
        // cardCallback must be a UsbReader.ConnectionListener. The monitor runs on whatever
        // controller its reader holds, and nothing starts when that is null.
        UsbController controller = ((UsbReader.ConnectionListener) this.cardCallback).getReader().reader;
        if (controller != null) {
            controller.startConnectionMonitor();
        }

        return false;
    }

    /**
     * Guarded open used by ConnectionMonitor. It returns false at once while another attempt holds
     * the static connecting flag, and clears the flag on both outcomes so the next attempt can
     * run. Unlike findDevice it does not start a monitor on failure; the monitor's own loop does
     * the retrying.
     */
    public boolean connectWithPermission() {
        if (connecting) {
            return false;
        } else if (CardReader.awaitingReconnect) {
            throw null;
        } else {
            connecting = true;
            this.permissionRequester = new HidPermissionRequester(this);
            if (this.openDevice(this.permissionRequester)) {
                Logger.logInfo("SDK::USB Controller", "USB-HID device is found.");
                Logger.logInfo("SDK::USB Controller", "Permission Granted");
                // With bonding required, the attached notification is queued on the main thread
                // only after a successful open.
                if (CardReader.bondingRequired) {
                    Logger.logInfo("SDK::USB Controller", "Sending attached for device_filter");
                    this.mainHandler.post(this.attachedNotifier);
                }

                connecting = false;
                return true;
            } else {
                connecting = false;
                return false;
            }
        }
    }

    /**
     * While CardReader.awaitingReconnect is set this reports true, whether or not the receivers
     * are registered.
     */
    public boolean isListening() {
        return CardReader.awaitingReconnect ? true : this.receiverRegistered;
    }

    /**
     * Registers the detach receiver and the permission receiver, and builds permissionIntent for
     * the custom permission action so a later request can broadcast to permissionReceiver. The
     * detach filter is made once and reused; closeDevice clears it so the next call builds a new
     * one. Nothing is registered while CardReader.awaitingReconnect is set.
     */
    public void registerReceivers() {
        if (CardReader.awaitingReconnect) ; else {
            Logger.logInfo("SDK::USB Controller", "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
            if (this.detachFilter == null) {
                this.detachFilter = new IntentFilter();
                this.detachFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            }

            this.context.registerReceiver(this.detachReceiver, this.detachFilter);
            // This action must equal the one PermissionReceiver tests, or the permission result
            // would never reach it.
            this.permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.idtechproducts.usbhid.USB_PERMISSION"), 0);
            this.context.registerReceiver(this.permissionReceiver, new IntentFilter("com.idtechproducts.usbhid.USB_PERMISSION"));
            this.receiverRegistered = true;
        }
    }

    /**
     * Starts a new ConnectionMonitor on each call. The monitor waits 300 ms, then retries
     * connectWithPermission every 2 s until one attempt succeeds.
     */
    public void startConnectionMonitor() {
        if (CardReader.awaitingReconnect) ; else {
            Logger.logInfo("SDK::USB Controller", "SDK starts monitoring if reader is connected.");
            this.connectionMonitor = new ConnectionMonitor(null);
            this.connectionMonitor.start();
        }
    }

    /**
     * Shuts down in a fixed order: unregister both receivers, set closing so transfer loops return
     * early, wait until no transfer is in flight, then release the interface and close the
     * connection. Android throws IllegalArgumentException when unregistering a receiver that is
     * not registered, so registerReceivers must have run first. With CardReader.awaitingReconnect
     * set, it only clears receiverRegistered.
     */
    public void closeDevice() {
        if (CardReader.awaitingReconnect) {
            this.receiverRegistered = false;
        } else {
            Logger.logInfo("SDK::USB Controller", "A Broadcast receiver unregistered.");
            this.context.unregisterReceiver(this.detachReceiver);
            this.context.unregisterReceiver(this.permissionReceiver);
            if (!CardReader.awaitingReconnect) {
                // Once closing is set, running loops return before their next transfer. The
                // do-while below always sleeps at least once and keeps waiting while any thread
                // has transferring set.
                this.closing = true;

                // Wait for a running transfer to finish
                do {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (this.transferring);

                // Only the input endpoint is cleared; outEndpoint keeps its reference until
                // openDevice assigns it again.
                if (this.inEndpoint != null) {
                    this.inEndpoint = null;
                }

                if (this.connection != null) {
                    int retryCount = 0;

                    // releaseInterface is tried up to three times, 500 ms apart. retryCount stays
                    // below 3 only when one of the tries succeeded.
                    while (retryCount < 3 && !this.connection.releaseInterface(this.usbInterface)) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ++retryCount;
                    }

                    // The connection is closed and the references dropped only after a successful
                    // release. After three failed releases, connection and usbInterface are left
                    // as they were.
                    if (retryCount < 3) {
                        this.connection.close();
                        this.usbInterface = null;
                        this.connection = null;
                        System.gc();
                    }
                } else {
                    System.gc();
                }
            }

            // Clearing the filter makes the next registerReceivers build a new one.
            this.detachFilter = null;
            this.receiverRegistered = false;
        }
    }

    /**
     * Sends the whole packet as one bulk transfer and repeats it, up to 10 tries, until the
     * reported length equals packet.length. It returns the last transfer's result, or 0 when there
     * is no connection or closing is set. For a 64-byte packet, results of -1 then 64 end the loop
     * after two tries and return 64.
     */
    public int writeWithRetry(byte[] packet) {
        if (this.connection == null) {
            return 0;
        } else {
            int retryCount = 0;

            int res;
            do {
                if (this.closing) {
                    return 0;
                }

                ++retryCount;
                this.transferring = true;
                if (CardReader.awaitingReconnect) {
                    throw null;
                }
                res = this.connection.bulkTransfer(this.outEndpoint, packet, packet.length, 2300);

                this.transferring = false;
                Logger.logInfo("**USB bulkTransfer**", "write res=" + res);
            } while (res != packet.length && retryCount < 10);

            return res;
        }
    }

    /**
     * Frames a command as HID reports for the current model and writes them with bulkTransfer on
     * outEndpoint, 2300 ms per report. DEVICE_VP8800 frames and frames of 64 bytes or more are
     * split into 64-byte reports that begin with a frame-type byte. Shorter frames go out as one
     * report that begins with the length. The return value is the last transfer's result, not a
     * total, and 0 means nothing was sent.
     */
    public int writeData(byte[] data, int len) {
        if (CardReader.awaitingReconnect) {
            if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP2000 && ReaderUtils.currentDevice != DeviceModel.DEVICE_NEO2_USB) {
                byte[] blePayload = new byte[len];
                System.arraycopy(data, 0, blePayload, 0, blePayload.length);
            } else {
                byte[] blePayload = new byte[len - 1];
                System.arraycopy(data, 1, blePayload, 0, blePayload.length);
            }

            throw null;
        }

        // An empty frame or a missing connection returns 0 without touching the device.
        if (len <= 0) {
            return 0;
        }

        if (this.connection == null) {
            return 0;
        }

        int writeLength;
        int writtenBytes;

        // DEVICE_VP8800 reports are 64 bytes: a type byte, then up to 63 payload bytes. Unlike the
        // other long-frame path, no leading data byte is dropped here.
        if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800) {
            byte[] frameData = new byte[64];
            int frameCount = 1;
            int result = 0;

            // Several frames are needed. For len 130, 130 / 63 = 2 with remainder 4, so
            // totalFrames = 3, carrying 63, 63 and 4 bytes.
            if (len > 63) {
                int totalFrames = len / 63;
                if ((len % 63) != 0) {
                    totalFrames++;
                }

                int offset = 0;
                writtenBytes = 0;

                while (writtenBytes < totalFrames) {
                    // Zero fill remaining bytes in the frame
                    for (int i = frameCount; i < 64; i++) {
                        // frameCount stays 1, so bytes 1 to 63 are cleared on each pass. Without
                        // this, the short last frame would carry bytes left over from the frame
                        // before it.
                        frameData[i] = 0;
                    }

                    // Set frame type
                    if (writtenBytes == 0) {
                        // Type 0x02 marks the first frame, 0x04 the last and 0x03 any frame
                        // between them. A single-frame command uses 0x01 instead.
                        frameData[0] = 0x02;
                    } else if (writtenBytes == totalFrames - 1) {
                        frameData[0] = 0x04;
                    } else {
                        frameData[0] = 0x03;
                    }

                    // This frame's payload is the remaining length, capped at 63.
                    writeLength = (len - offset > 63) ? 63 : (len - offset);
                    System.arraycopy(data, offset, frameData, frameCount, writeLength);
                    // With frameCount at 1, offset moves by exactly 63 per frame.
                    offset += frameCount * 63;

                    if (this.closing) {
                        return 0;
                    }

                    this.transferring = true;
                    // Each frame is sent once, without retry. Only the last frame's result is kept
                    // and returned.
                    result = this.connection.bulkTransfer(this.outEndpoint, frameData, 64, 2300);
                    this.transferring = false;
                    Logger.logInfo("**USB bulkTransfer 1**", "write res=" + result);

                    writtenBytes++;
                    frameCount = 1;
                }
            } else {
                // Single DEVICE_VP8800 frame: type 0x01, the data, then zero padding to 64 bytes.
                // The send is retried up to 10 times while the transfer reports 0 or less.
                frameData[0] = 0x01;
                System.arraycopy(data, 0, frameData, 1, len);
                for (int i = len + 1; i < 64; i++) {
                    frameData[i] = 0;
                }

                writtenBytes = 0;
                do {
                    writtenBytes++;
                    if (this.closing) {
                        return 0;
                    }

                    this.transferring = true;
                    result = this.connection.bulkTransfer(this.outEndpoint, frameData, 64, 2300);
                    this.transferring = false;
                    Logger.logInfo("**USB bulkTransfer 2**", "write res=" + result);
                } while (result <= 0 && writtenBytes < 10);
            }

            Logger.logInfo("**USB SEND**", "write res=" + result);
            return result;
        }

        // Other models with len of 64 or more: data[0] is dropped and the remaining payload is
        // laid out in packetData as 64-byte frames. For len 130, payloadLength = 129, packetLength
        // = 129 / 63 + 1 + 129 = 132 and totalFrames = 132 / 64 + 1 = 3.
        if (len >= 64) {
            // The first data byte is skipped; the rest is split into 63-byte frames behind a frame type byte
            int payloadLength = len - 1;
            int packetLength = payloadLength / 63 + 1 + payloadLength;
            byte[] packetData = new byte[packetLength];
            int totalFrames = packetLength / 64 + 1;

            // Continuing len 130: frame 0 gets type 2 and data[1..63], frame 1 type 3 and
            // data[64..126], frame 2 type 4 and the last 129 − 126 = 3 bytes, data[127..129].
            for (int frameIndex = 0; frameIndex < totalFrames; ++frameIndex) {
                if (frameIndex == totalFrames - 1) {
                    packetData[frameIndex * 64] = 4;
                    System.arraycopy(data, 1 + frameIndex * 63, packetData, 1 + frameIndex * 64, payloadLength - frameIndex * 63);
                } else if (frameIndex == 0) {
                    packetData[0] = 2;
                    System.arraycopy(data, 1, packetData, 1, 63);
                } else {
                    packetData[frameIndex * 64] = 3;
                    System.arraycopy(data, 1 + frameIndex * 63, packetData, 1 + frameIndex * 64, 63);
                }
            }

            // packetData goes out one 64-byte frame at a time. A partial final frame is copied
            // into a zeroed 64-byte array, so every transfer is a full report.
            int sentFrames = 0;
            writeLength = 0;

            while (true) {
                int start = sentFrames * 64;
                if (start >= packetLength) {
                    // Once every frame has gone out, the last frame's transfer result is returned.
                    // These frames are not retried.
                    return writeLength;
                }

                byte[] frameData = new byte[64];
                sentFrames++;
                if (sentFrames * 64 > packetLength) {
                    System.arraycopy(packetData, start, frameData, 0, packetLength - start);
                } else {
                    System.arraycopy(packetData, start, frameData, 0, 64);
                }

                if (this.closing) {
                    return 0;
                }

                this.transferring = true;
                writeLength = this.connection.bulkTransfer(this.outEndpoint, frameData, 64, 2300);
                this.transferring = false;
                Logger.logInfo("**USB bulkTransfer 1**", "write res=" + writeLength);
            }
        } else {
            byte[] packet;
            // Models outside this list get a single packet of exactly len + 1 bytes, length byte
            // first, with no padding and no retry.
            if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_AUGUSTA && ReaderUtils.currentDevice != DeviceModel.DEVICE_MINISMART_II && ReaderUtils.currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP2000 && ReaderUtils.currentDevice != DeviceModel.DEVICE_NEO2_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP8800) {
                packet = new byte[len + 1];
                packet[0] = (byte) len;
                System.arraycopy(data, 0, packet, 1, len);
                if (this.closing) {
                    return 0;
                }

                this.transferring = true;
                writeLength = this.connection.bulkTransfer(this.outEndpoint, packet, packet.length, 2300);
                this.transferring = false;
                Logger.logInfo("**USB bulkTransfer 3**", "write res=" + writeLength);
                return writeLength;
            }

            // Models in the list get a full 64-byte report: length byte, data, zero padding. For
            // len 10, byte 0 is 10, bytes 1 to 10 hold the data and bytes 11 to 63 are zero. The
            // send is retried up to 10 times while it reports 0 or less.
            packet = new byte[64];
            packet[0] = (byte) len;
            System.arraycopy(data, 0, packet, 1, len);

            for (int i = len + 1; i < 64; ++i) {
                packet[i] = 0;
            }

            writtenBytes = 0;

            do {
                writtenBytes++;
                if (this.closing) {
                    return 0;
                }

                this.transferring = true;
                writeLength = this.connection.bulkTransfer(this.outEndpoint, packet, 64, 2300);
                this.transferring = false;
                Logger.logInfo("**USB bulkTransfer 2**", "write res=" + writeLength);
            } while (writeLength <= 0 && writtenBytes < 10);

            return writeLength;
        }
    }

    /**
     * Finds the first attached device whose vendor and product ids match, opens it, claims its
     * last interface and picks its interrupt endpoints. Missing permission only triggers
     * callback.requestPermission and the method carries on; if UsbManager.openDevice then returns
     * null, it returns false and callers retry later. It returns true only with a connection and
     * an input endpoint, and it resets closing so reads and writes work again.
     */
    public boolean openDevice(PermissionCallback callback) {
        if (CardReader.awaitingReconnect) {
            throw null;
        }

        if (this.usbManager == null) {
            // "usb" is the value of Context.USB_SERVICE.
            this.usbManager = (UsbManager) this.context.getSystemService("usb");
        }

        // device is cleared first, so a device found on an earlier call is not reused when nothing
        // matches now.
        this.device = null;
        for (UsbDevice dev : this.usbManager.getDeviceList().values()) {
            if (dev.getVendorId() != vendorId || dev.getProductId() != productId) {
                continue;
            }

            if (!this.usbManager.hasPermission(dev)) {
                callback.requestPermission(dev);
            }

            this.device = dev;
            break;
        }

        if (this.device == null) {
            return false;
        }

        // The interface with the highest index is the one claimed.
        this.usbInterface = this.device.getInterface(this.device.getInterfaceCount() - 1);
        this.connection = this.usbManager.openDevice(this.device);
        if (this.connection == null) {
            return false;
        }

        // force = true makes Android detach any kernel driver bound to the interface before
        // claiming it.
        this.connection.claimInterface(this.usbInterface, true);

        // Pick the interrupt endpoints for both directions
        for (int i = 0; i < this.usbInterface.getEndpointCount(); ++i) {
            // When several interrupt endpoints share a direction, the last one found is kept.
            if (this.usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (this.usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = this.usbInterface.getEndpoint(i);
                } else if (this.usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.outEndpoint = this.usbInterface.getEndpoint(i);
                }
            }
        }

        // Without an input endpoint nothing can be read, so the interface is released and the
        // connection closed and dropped. outEndpoint is not checked.
        if (this.inEndpoint == null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            this.connection = null;
            return false;
        }

        this.closing = false;
        return true;
    }

    /**
     * Starts a CardPollThread. Most models need a connection, unless CardReader.awaitingReconnect
     * is set, and no poll already running. A previous poller is told to stop but is not joined, so
     * it may finish its current pass while the new one starts. DEVICE_SECUREMAG models need a real
     * connection and first send a fixed command through sendAndReceive, which sets and then clears
     * polling itself.
     */
    public boolean startPolling() {
        if (ReaderUtils.currentDevice != DeviceModel.DEVICE_SECUREMAG && ReaderUtils.currentDevice != DeviceModel.DEVICE_SECUREMAG_KB) {
            if (this.connection == null && !CardReader.awaitingReconnect || this.polling) {
                return false;
            }

            Logger.logInfo("SDK::USB Controller", "SDK starts polling card data from reader.");
            if (this.cardPoller != null) {
                this.cardPoller.stopRequested = true;
            }

            this.cardPoller = new CardPollThread(null);
            this.polling = true;
            // pollCount starts again at 0, so the new poller gets the full maxPollCount passes.
            this.pollCount = 0;
        } else {
            if (this.connection == null || this.polling) {
                return false;
            }

            Logger.logInfo("SDK::USB Controller", "Set Auto Mode...");
            this.sendAndReceive(new byte[]{2, 83, 26, 1, 49, 3, 120}, 21);
            Logger.logInfo("SDK::USB Controller", "SDK starts polling card data from reader.");
            this.cardPoller = new CardPollThread(null);
        }

        this.cardPoller.start();
        return true;
    }

    /**
     * Only sets flags. The running poller sees stopRequested at its next loop test, so a read
     * already under way finishes first.
     */
    public void stopPolling() {
        Logger.logInfo("SDK::USB Controller", "SDK stops polling card data from reader.");
        if (this.cardPoller != null) {
            this.cardPoller.stopRequested = true;
        }

        this.polling = false;
    }

    /**
     * Buffers are allocated up front: 4096 bytes for reads and 8 for feature reports. mainHandler
     * is bound to the main looper, so attachedNotifier always runs on the main thread. ctx must be
     * non-null, since it is used at once for the UsbManager and the looper.
     */
    public UsbController(Context ctx, ReaderListener protocolListener, ConnectionCallback connectionListener, int vendorId, int productId) {
        this.context = ctx;
        this.vendorId = vendorId;
        this.productId = productId;
        this.readerListener = protocolListener;
        this.cardCallback = connectionListener;
        this.readBuffer = new byte[4096];
        this.statusBuffer = new byte[8];
        this.rxBuffer = new byte[4096];
        this.maxPollCount = 200;
        this.usbManager = (UsbManager) this.context.getSystemService("usb");
        this.mainHandler = new Handler(ctx.getMainLooper());
    }

    /**
     * Returns false when no listener thread is recorded. Otherwise it clears running; the thread
     * leaves its loop after its current pass and sets dataListener to null itself.
     */
    public boolean stopListening() {
        Logger.logInfo("SDK::USB Controller", "SDK stops listening card data from reader.");

        if (this.dataListener == null) {
            return false;
        }

        dataListener.running = false;
        return true;
    }

    /**
     * Checks a DEVICE_SECUREMAG reply rebuilt from hex. Only a first byte of 6 or 21 is accepted;
     * anything else gives null, and a byte 1 other than 2 returns the first byte alone. Otherwise
     * trailing zeros are cut and the last byte equal to 3 is taken as ETX. If the XOR of byte 1
     * through ETX equals the byte after ETX, the reply up to that byte is returned. On a mismatch
     * the trimmed reply is returned whole.
     */
    public final byte[] parseResponse(byte[] data) {
        if (data[0] == 6 || data[0] == 21) {
            byte[] response;
            if (data.length > 1 && (data[0] == 6 || data[0] == 21) && data[1] != 2) {
                return new byte[]{data[0]};
            } else {
                // Worked trace for {6, 2, A, B, 3, X, 0, 0}: cutting zeros leaves dataLength 5 and
                // response {6, 2, A, B, 3, X}. The ETX search stops at index 4, and the XOR of 2,
                // A, B and 3 is compared with X. On a match all six bytes are returned.
                int dataLength = data.length - 1;

                // Strip trailing zero bytes
                for (int index = dataLength; index >= 0 && data[index] == 0; --index) {
                    dataLength = index - 1;
                }

                int effectiveDataLength = dataLength + 1;
                response = new byte[effectiveDataLength];
                System.arraycopy(data, 0, response, 0, effectiveDataLength);

                // Find the ETX byte
                for (int index = dataLength; index >= 0 && data[index] != 3; --index) {
                    dataLength = index - 1;
                }

                // With no ETX past index 0 there is nothing to check, so the zero-trimmed reply is
                // returned.
                if (dataLength < 1) {
                    return response;
                }

                // When two 3 bytes sit side by side, the earlier one is taken as ETX and the later
                // one is read as the checksum.
                if (data[dataLength - 1] == 3) {
                    --dataLength;
                }

                // The check needs a checksum byte after ETX. When dataLength + 1 falls outside the
                // reply, the trimmed reply is returned unchecked.
                if ((response[0] == 6 || response[0] == 21) && response[1] == 2 && dataLength > 2 && dataLength + 1 < response.length) {
                    byte[] encryptedDataToChecksum = new byte[dataLength];
                    System.arraycopy(response, 1, encryptedDataToChecksum, 0, dataLength);

                    if (ReaderUtils.xorBytes(encryptedDataToChecksum) == response[dataLength + 1]) {
                        byte[] validatedResponse = new byte[dataLength + 2];
                        System.arraycopy(response, 0, validatedResponse, 0, dataLength + 2);
                        return validatedResponse;
                    }
                }

                return response;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads one packet from 64-byte reports with a 300 ms timeout per report and drops byte 0 of
     * each report. Most models give a little-endian length in bytes 2 and 3 plus 6, and mark
     * continued reports with 0xBF in byte 0. The nine-model group gives a big-endian length in
     * bytes 13 and 14 plus 16. Returns the packet length, or 0 when no data arrived, closing is
     * set, or the packet would not fit.
     */
    public final int readPacket(byte[] buffer) {
        if (CardReader.awaitingReconnect) {
            return CardReader.readBuffered(buffer);
        } else {
            if (this.connection == null) {
                return 0;
            }

            byte[] readDataFrame = new byte[64];
            if (this.closing) {
                return 0;
            }

            this.transferring = true;
            int readSize = this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300);
            this.transferring = false;
            int packetSize;
            if (readSize > 0) {
                int readSoFar;
                if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP2000 && ReaderUtils.currentDevice != DeviceModel.DEVICE_NEO2_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP8800) {
                    // Example: bytes 2 and 3 of 0x10 and 0x00 give 16 + 0 + 6 = 22 bytes.
                    packetSize = (readDataFrame[2] & 255) + ((readDataFrame[3] & 255) << 8) + 6;
                    // 0xBF marks a frame that is followed by more frames
                    if (readDataFrame[0] == -65) {
                        System.arraycopy(readDataFrame, 1, buffer, 0, 63);
                        readSoFar = 63;
                    } else {
                        // One report holds at most 63 packet bytes after byte 0. A larger size
                        // with no 0xBF marker, or one larger than buffer, returns 0.
                        readSoFar = packetSize;
                        if (readSoFar > buffer.length || packetSize > 63) {
                            return 0;
                        }

                        System.arraycopy(readDataFrame, 1, buffer, 0, packetSize);
                    }

                    // Each further report reuses the same 64-byte array. A 0xBF byte adds a full
                    // 63 bytes; any other first byte ends the packet with the remaining packetSize
                    // − readSoFar bytes.
                    while (readSoFar < packetSize) {
                        if (this.closing) {
                            return 0;
                        }

                        this.transferring = true;
                        this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300);
                        this.transferring = false;
                        if (readDataFrame[0] == -65) {
                            if (readSoFar + 63 > buffer.length) {
                                return 0;
                            }

                            System.arraycopy(readDataFrame, 1, buffer, readSoFar, 63);
                            readSoFar += 63;
                        } else {
                            if (packetSize > buffer.length || packetSize - readSoFar > 63) {
                                return 0;
                            }

                            System.arraycopy(readDataFrame, 1, buffer, readSoFar, packetSize - readSoFar);
                            readSoFar = packetSize;
                        }
                    }

                    return packetSize;
                } else {
                    // Example: bytes 13 and 14 of 0x00 and 0x50 give 80 + 16 = 96 bytes, 63 from
                    // this report and the remaining 33 from the next.
                    packetSize = ((readDataFrame[13] & 255) << 8 | readDataFrame[14] & 255) + 16;
                    if (packetSize > 63) {
                        System.arraycopy(readDataFrame, 1, buffer, 0, 63);
                        readSoFar = 63;

                        while (true) {
                            // Whole 63-byte chunks are added until at most 63 bytes remain; the
                            // last report then supplies exactly the remainder.
                            int readSizeRemaining = packetSize - readSoFar;
                            if (readSizeRemaining <= 63) {
                                if (this.closing) {
                                    return 0;
                                }

                                this.transferring = true;
                                this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300);
                                this.transferring = false;
                                if (packetSize > buffer.length) {
                                    return 0;
                                }

                                System.arraycopy(readDataFrame, 1, buffer, readSoFar, readSizeRemaining);
                                break;
                            }

                            if (this.closing) {
                                return 0;
                            }

                            this.transferring = true;
                            this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300);
                            this.transferring = false;
                            readSoFar += 63;
                            if (readSoFar > buffer.length) {
                                return 0;
                            }

                            System.arraycopy(readDataFrame, 1, buffer, readSoFar - 63, 63);
                        }
                    } else {
                        System.arraycopy(readDataFrame, 1, buffer, 0, packetSize);
                    }
                }
            } else {
                packetSize = 0;
            }

            return packetSize;
        }
    }

    /**
     * Reads one response into buffer and returns its length. The nine-model group gathers 64-byte
     * reports with a 300 ms timeout, and ReaderUtils.frameSent decides how headers are stripped.
     * DEVICE_AUGUSTA and DEVICE_MINISMART_II gather 64-byte reports with a 1000 ms timeout. All
     * other models read up to 1024 bytes in one 2300 ms transfer. A result of 0 means nothing
     * usable arrived.
     */
    public final int readCardData(byte[] buffer) {
        if (CardReader.awaitingReconnect) {
            return CardReader.readBuffered(buffer);
        }

        if (this.connection == null) {
            return 0;
        }

        int result = 0;
        // rxBuffer is zeroed so bytes from an earlier, longer response are not taken as part of
        // this one; the all-zero test further down relies on this.
        Arrays.fill(this.rxBuffer, (byte) 0);
        byte[] readDataFrame = new byte[64];

        if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_KIOSK_III && ReaderUtils.currentDevice != DeviceModel.DEVICE_VENDI && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP2000 && ReaderUtils.currentDevice != DeviceModel.DEVICE_NEO2_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP8800) {
            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_AUGUSTA || ReaderUtils.currentDevice == DeviceModel.DEVICE_MINISMART_II) {
                int readSize = 0;
                int readSoFar = 0;
                int packetSize = 0;
                int frameCount = 0;

                // Reports of any length other than 64, including 0 for a timeout, are skipped and
                // the read repeated. The loop ends on a -1 result, a full rxBuffer, or when the
                // announced length has arrived.
                while (readSize != -1) {
                    Arrays.fill(readDataFrame, (byte) 0);

                    if (this.closing) {
                        return 0;
                    }

                    this.transferring = true;
                    readSize = this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 1000);
                    this.transferring = false;
                    Logger.logInfo("**USB READ**", "Read res=" + readSize);
                    if (readSize != 64) {
                        continue;
                    }

                    if (readSoFar + 64 > this.rxBuffer.length) {
                        break;
                    }

                    System.arraycopy(readDataFrame, 0, this.rxBuffer, readSoFar, 64);
                    // A first report whose byte 1 is 2 carries a little-endian length in bytes 2
                    // and 3. The loop stops once readSoFar reaches packetSize + 6 + frameCount.
                    // For a length of 100, that limit is 107 after one report (64 read) and 108
                    // after two (128 read), so two reports are enough.
                    if (readSoFar == 0 && this.rxBuffer[1] == 2) {
                        packetSize = (this.rxBuffer[3] & 255) * 256 + (this.rxBuffer[2] & 255);
                    }

                    readSoFar += 64;
                    frameCount++;
                    if (packetSize + 6 + frameCount <= readSoFar) {
                        break;
                    }
                }

                if (readSoFar > 0) {
                    // A framed reply fits in one report when byte 0 equals the length + 6 and is
                    // under 64. Then containerSize + 1 bytes from rxBuffer[1] are copied and
                    // containerSize is returned.
                    if (this.rxBuffer[1] == 2) {
                        int containerSize = this.rxBuffer[0] & 255;
                        int dataSize = (this.rxBuffer[3] & 255) * 256 + (this.rxBuffer[2] & 255) + 6;
                        if (containerSize == dataSize && containerSize < 64) {
                            for (; result < containerSize + 1; result++) {
                                buffer[result] = this.rxBuffer[result + 1];
                            }
                            return containerSize;
                        }

                        // A byte 0 of 191 (0xBF) marks a reply spread over several reports.
                        if (containerSize == 191) {
                            // Skip the header byte at the start of each 64-byte frame
                            int skipped = 0;
                            // Copies rxBuffer up to raw index 1024, skipping indexes 0, 64, 128
                            // and so on: buffer[0] comes from rxBuffer[1] and buffer[63] from
                            // rxBuffer[65]. Sixteen skipped bytes leave 1008 copied, so buffer
                            // must hold at least that many. The length returned is dataSize capped
                            // at buffer.length.
                            while (result + skipped < 1024) {
                                if ((result + skipped) % 64 == 0) {
                                    skipped++;
                                }
                                buffer[result] = this.rxBuffer[result + skipped];
                                result++;
                            }
                            return Math.min(dataSize, buffer.length);
                        }

                        return 0;
                    }

                    // Replies without the byte-1 marker are walked report by report. A first byte
                    // of 0xBF (-65) means 63 payload bytes follow; any other first byte from 0 to
                    // 63 is the payload length of the final report. Example: first bytes 0xBF then
                    // 10 give 63 + 10 = 73 bytes.
                    int copied = 0;
                    while (result < this.rxBuffer.length) {
                        if (this.rxBuffer[result] != -65) {
                            // A length byte outside 0..63, or one that would overflow buffer,
                            // returns 0.
                            if (this.rxBuffer[result] < 0 || this.rxBuffer[result] > 63 || copied + this.rxBuffer[result] > buffer.length) {
                                return 0;
                            }

                            System.arraycopy(this.rxBuffer, result + 1, buffer, copied, this.rxBuffer[result]);
                            return copied + this.rxBuffer[result];
                        }

                        if (copied + 63 > buffer.length) {
                            return 0;
                        }

                        System.arraycopy(this.rxBuffer, result + 1, buffer, copied, 63);
                        copied += 63;
                        result += 64;
                    }
                }

                return 0;
            }

            // Other models read once into rxBuffer, up to 1024 bytes with a 2300 ms timeout, and
            // decode the same byte-0 and byte-1 layout as above. A reply that matches neither
            // framed form returns 0.
            if (this.closing) {
                return 0;
            }

            this.transferring = true;
            int readSize = this.connection.bulkTransfer(this.inEndpoint, this.rxBuffer, 1024, 2300);
            this.transferring = false;
            if (readSize > 0) {
                if (this.rxBuffer[1] == 2) {
                    int containerSize = this.rxBuffer[0] & 255;
                    int dataSize = (this.rxBuffer[3] & 255) * 256 + (this.rxBuffer[2] & 255) + 6;
                    if (containerSize == dataSize && containerSize < 64) {
                        for (; result < containerSize + 1; result++) {
                            buffer[result] = this.rxBuffer[result + 1];
                        }
                        return containerSize;
                    }

                    if (containerSize == 191) {
                        int skipped = 0;
                        while (result + skipped < 1024) {
                            if ((result + skipped) % 64 == 0) {
                                skipped++;
                            }
                            buffer[result] = this.rxBuffer[result + skipped];
                            result++;
                        }
                        return Math.min(dataSize, buffer.length);
                    }
                }
            }

            return 0;
        }

        // Nine-model group: byte 0 of each 64-byte report is a header, and the first report
        // carries a big-endian length in bytes 13 and 14. Those become bytes 12 and 13 once the
        // header is dropped.
        int readSize = 0;
        int readSoFar = 0;
        int packetSize = 0;
        int frameCount = 0;

        while (readSize != -1) {
            if (this.closing) {
                return 0;
            }

            this.transferring = true;
            readSize = this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300);
            this.transferring = false;
            if (readSize != 64) {
                continue;
            }

            // Stops before writing past the end of the 4096-byte rxBuffer.
            if (readSoFar >= 4096) {
                break;
            }

            System.arraycopy(readDataFrame, 0, this.rxBuffer, readSoFar, 64);
            if (readSoFar == 0) {
                packetSize = (this.rxBuffer[13] & 255) << 8 | this.rxBuffer[14] & 255;
            }

            readSoFar += 64;
            frameCount++;
            // Same stop rule as above, with 16 bytes of framing. A length of 100 needs 100 + 16 +
            // 2 = 118 ≤ 128, so two reports.
            if (packetSize + 16 + frameCount <= readSoFar) {
                break;
            }
        }

        // With frameSent set, the header byte of every report is dropped and 63 bytes are taken
        // from each; the total is the length field + 16. Example: a length of 100 gives 116 bytes,
        // 63 from the first report and 116 − 63 = 53 from the second.
        if (ReaderUtils.frameSent) {
            int dataLength = (this.rxBuffer[13] & 255) << 8 | this.rxBuffer[14] & 255;
            int totalLength = frameCount > 0 ? dataLength + 14 + 2 : 0;

            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                // A single report that is entirely zero means nothing arrived, so 0 is returned.
                if (frameCount == 1) {
                    boolean allEmpty = true;

                    for (int i = 0; i < 64; ++i) {
                        if (this.rxBuffer[i] != 0) {
                            allEmpty = false;
                        }
                    }

                    if (allEmpty) {
                        return result;
                    }
                }

                if (frameIndex == frameCount - 1) {
                    // Returns 0 when the total would not fit in buffer.
                    if (totalLength > buffer.length || frameIndex + 1 + totalLength > this.rxBuffer.length) {
                        return 0;
                    }

                    System.arraycopy(this.rxBuffer, frameIndex * 64 + 1, buffer, frameIndex * 63, totalLength - frameIndex * 63);
                } else {
                    System.arraycopy(this.rxBuffer, frameIndex * 64 + 1, buffer, frameIndex * 63, 63);
                }
            }

            result = totalLength;
        } else if (frameCount == 1) {
            System.arraycopy(this.rxBuffer, 1, buffer, 0, 16);
            result = 16;
        } else if (frameCount > 1) {
            // Several reports without frameSent: the first 14 bytes after the header are copied.
            // Payload from the second report, starting at rxBuffer[75], is added only when
            // rxBuffer[74] is 68; otherwise only those 14 bytes are filled. The returned length is
            // dataLength + 16 in both cases.
            int dataLength = (this.rxBuffer[13] & 255) << 8 | this.rxBuffer[14] & 255;
            if (dataLength + 16 > buffer.length) {
                return 0;
            }

            result = dataLength + 16;
            System.arraycopy(this.rxBuffer, 1, buffer, 0, 14);
            // remaining counts the payload plus 2 bytes. The second report supplies up to 53 bytes
            // (rxBuffer[75..127]); each later report supplies up to 63 at the next buffer offset,
            // starting at 67 = 14 + 53.
            int remaining = dataLength + 2;

            if (this.rxBuffer[74] == 68) {
                if (remaining <= 53) {
                    System.arraycopy(this.rxBuffer, 75, buffer, 14, remaining);
                    return result;
                }

                System.arraycopy(this.rxBuffer, 75, buffer, 14, 53);
                remaining -= 53;
                int offset = 67;

                for (int frameIndex = 2; frameIndex < frameCount; ++frameIndex) {
                    if (63 - remaining >= 0) {
                        System.arraycopy(this.rxBuffer, frameIndex * 64 + 1, buffer, offset, remaining);
                        break;
                    }

                    System.arraycopy(this.rxBuffer, frameIndex * 64 + 1, buffer, offset, 63);
                    remaining -= 63;
                    offset += 63;
                }
            }
        }

        return result;
    }

    /**
     * Gathers reports until a transfer returns -1, keeps the bytes after byte 0 of each report,
     * then trims trailing zero bytes and returns the trimmed length. It serves DEVICE_KIOSK_III
     * and DEVICE_VENDI replies while listening, and DataListenerThread's swipe reads. A report
     * that would overflow packetData ends the gathering early.
     */
    public final int readRawData(byte[] packetData) {
        if (CardReader.awaitingReconnect) {
            return CardReader.readBuffered(packetData);
        } else if (this.connection == null) {
            return 0; // Returns 0 if connection is not established
        } else {
            Arrays.fill(this.rxBuffer, (byte) 0); // Resets the receive buffer with zero bytes
            byte[] readDataFrame = new byte[64]; // Creates a new byte array to store the incoming data
            int packetSize = 0; // Variable to store the size of each data packet
            int bytesRead = 0; // Variable to store the amount of data read

            // Loops as long as packetSize is not -1
            while (packetSize != -1) {
                if (this.closing) {
                    return 0; // Returns 0 if USB is in the process of closing
                }

                this.transferring = true; // Indicates that data transfer is in progress
                packetSize = this.connection.bulkTransfer(this.inEndpoint, readDataFrame, 64, 300); // Performs a bulk data transfer

                this.transferring = false; // Indicates that data transfer has finished

                // A full report contributes its 63 bytes after byte 0; byte 0 itself is never
                // copied.
                if (packetSize == 64) {
                    if (bytesRead + 63 > packetData.length) {
                        break;
                    }
                    System.arraycopy(readDataFrame, 1, packetData, bytesRead, 63); // Copies data from the received packet to the destination array
                    bytesRead += 63; // Increases the amount of data read
                } else if (packetSize != -1) {
                    if (packetSize != 0) {
                        if (packetSize > 0) {
                            if (bytesRead + packetSize > packetData.length) {
                                break;
                            }
                            System.arraycopy(readDataFrame, 1, packetData, bytesRead, packetSize); // Copies data from the received packet to the destination array
                            bytesRead += packetSize - 1; // Increases the amount of data read by the size of the last received packet
                        }
                    }
                }
            }

            // Removes the null bytes at the end of the data read
            while (true) {
                // Example: 126 bytes whose last 5 are zero return 121. Data that is all zero
                // returns 0.
                --bytesRead;
                if (bytesRead < 0 || packetData[bytesRead] != 0) {
                    return bytesRead + 1; // Returns the amount of data read
                }
            }
        }
    }

    /**
     * One 4096-byte read with a 300 ms timeout into a new rxBuffer, decoded by byte 0. Byte 1
     * equal to 2 with byte 0 equal to the length + 6 is a framed single report; any other byte 0
     * under 64 is a plain length; 191 (0xBF) starts a chain of 64-byte reports. In the first two
     * cases containerSize + 1 bytes from rxBuffer[1] are copied and containerSize is returned.
     * Every other byte 0 returns 0.
     */
    public int readBulkResponse(byte[] respBuffer) {
        if (CardReader.awaitingReconnect) {
            return CardReader.readBuffered(respBuffer);
        } else {
            if (this.connection == null) {
                return 0;
            }

            // A new array on each call, so the previous contents are dropped rather than zeroed.
            this.rxBuffer = new byte[4096];

            if (this.closing) {
                return 0;
            }
            this.transferring = true;
            int bytesRead = this.connection.bulkTransfer(this.inEndpoint, this.rxBuffer, 4096, 300);
            this.transferring = false;
            int containerSize;
            int dataSize;
            if (bytesRead > 0) {
                if (this.rxBuffer[1] == 2) {
                    containerSize = this.rxBuffer[0] & 255;
                    dataSize = 6 + ((this.rxBuffer[2] & 255) + (this.rxBuffer[3] & 255) * 256);
                    if (containerSize == dataSize && containerSize < 64) {
                        for (int i = 0; i < containerSize + 1; ++i) {
                            respBuffer[i] = this.rxBuffer[i + 1];
                        }

                        return containerSize;
                    }
                }

                containerSize = this.rxBuffer[0] & 255;
                if (containerSize < 64) {
                    for (int i = 0; i < containerSize + 1; ++i) {
                        respBuffer[i] = this.rxBuffer[i + 1];
                    }

                    return containerSize;
                } else if (containerSize == 191) {
                    // Each 64-byte frame starts with a header byte: 0xBF for a full frame, else the length of the last one
                    int index = 0;
                    int skipped = 0;
                    int total = 0;

                    // Example with two reports: the 0xBF header adds 63, then a second header of
                    // 10 copies rxBuffer[65..74] to respBuffer[63..72] and returns 73. A header of
                    // 0 returns the count so far, and reaching index 4096 returns the running
                    // total.
                    while (true) {
                        int position = index + skipped;
                        if (position >= 4096) {
                            return total;
                        }

                        if (position % 64 == 0) {
                            int frameHeader = this.rxBuffer[position] & 255;
                            if (frameHeader == 191) {
                                total += 63;
                            } else {
                                if (frameHeader < 64 && frameHeader > 0) {
                                    for (int i = 0; i < frameHeader; ++i) {
                                        respBuffer[index + i] = this.rxBuffer[index + skipped + 1 + i];
                                    }

                                    return total + frameHeader;
                                }

                                if (frameHeader == 0) {
                                    return total;
                                }
                            }
                            skipped++;
                        }
                        respBuffer[index] = this.rxBuffer[index + skipped];
                        ++index;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Receives the broadcast that permissionIntent sends. A grant reaches cardCallback.onConnected
     * unless CardReader.awaitingReconnect is set. A denial passes the refused device back to
     * callback, which here is the PermissionDeniedListener given in the field initializer. The
     * synchronized block locks on the receiver, so results are handled one at a time.
     */
    private class PermissionReceiver extends BroadcastReceiver {
        public final PermissionCallback callback;

        public PermissionReceiver(PermissionCallback callbackIn) {
            this.callback = callbackIn;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String ACTION_USB_PERMISSION = "com.idtechproducts.usbhid.USB_PERMISSION";
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                synchronized (this) {
                    Logger.logInfo("SDK::USB Controller", "ACTION_USB_PERMISSION received, asking permission to user");
                    // "device" and "permission" are the values of UsbManager.EXTRA_DEVICE and
                    // UsbManager.EXTRA_PERMISSION_GRANTED. A missing flag counts as a denial.
                    UsbDevice device = intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false)) {
                        if (!CardReader.awaitingReconnect) {
                            Logger.logInfo("SDK::USB Controller", "User granted permission");
                            ((UsbReader.ConnectionListener) cardCallback).onConnected();
                        }
                    } else {
                        Logger.logInfo("SDK::USB Controller", "User denied permission");
                        this.callback.requestPermission(device);
                    }
                }
            }

        }
    }

    /**
     * Background reader started by startPolling. DEVICE_SECUREMAG models stream until
     * stopRequested and pass each accepted swipe to cardCallback.onData. Other models make up to
     * maxPollCount passes, with 100 ms pauses before and after each read, and deliver the first
     * card result to readerListener.onCardData. Both modes clear polling on exit so commands can
     * be sent again.
     */
    private class CardPollThread extends Thread {
        public boolean stopRequested = false;

        public CardPollThread(CardPollThread unused) {
        }

        @Override
        public void run() {
            byte[] transferable;
            byte[] commandFrame;

            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_SECUREMAG || ReaderUtils.currentDevice == DeviceModel.DEVICE_SECUREMAG_KB) {
                while (!this.stopRequested) {
                    try {
                        // A new 1024-byte buffer on each pass means no bytes from a longer earlier
                        // read survive into the zero trimming below.
                        readBuffer = new byte[1024];
                        byte[] received = readBuffer;
                        UsbDeviceConnection usbConnection = connection;
                        // A missing connection counts as 0 bytes, so the loop sleeps 10 ms and
                        // tries again instead of failing.
                        int len = usbConnection != null ? usbConnection.bulkTransfer(inEndpoint, received, received.length, 300) : 0;

                        if (len <= 0) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // Strip trailing zero bytes
                        byte[] data = readBuffer;
                        int length = data.length;
                        // length ends at the index of the last non-zero byte, or -1 when every
                        // byte is zero. Index 0 yields null and -1 yields an empty array; both are
                        // skipped below.
                        while (--length >= 0 && data[length] == 0) {
                        }

                        if (length == 0) {
                            transferable = null;
                        } else {
                            length++;
                            transferable = new byte[length];
                            System.arraycopy(data, 0, transferable, 0, length);
                        }

                        if (transferable == null || transferable.length <= 0) {
                            continue;
                        }

                        if (transferable[0] == 2 && transferable[transferable.length - 1] == 3) {
                            // Check the LRC and the checksum that precede ETX
                            byte lrcByte = transferable[transferable.length - 3];
                            byte computedLrc = 0;
                            for (int i = 3; i < transferable.length - 3; i++) {
                                computedLrc ^= transferable[i];
                            }

                            boolean valid;
                            if (lrcByte == (byte) (computedLrc & 255)) {
                                byte checksumByte = transferable[transferable.length - 2];
                                byte computedSum = 0;
                                for (int i = 3; i < transferable.length - 3; i++) {
                                    computedSum += transferable[i];
                                }

                                valid = checksumByte == (byte) (computedSum & 255);
                            } else {
                                valid = false;
                            }

                            if (valid) {
                                Logger.logInfo("SDK::USB Controller", "Card data received: " + ReaderUtils.bytesToHex(transferable));
                                ((UsbReader.ConnectionListener) cardCallback).onData(transferable);
                                continue;
                            }

                            // A framed packet that fails either check is logged and status code
                            // 103 goes to the owner's listener; polling continues.
                            Logger.logError("SDK::USB Controller", "Card data error: " + ReaderUtils.bytesToHex(transferable));
                            CardReader.getListener(((CardReader.UsbDeviceCallback) readerListener).owner).onStatusCode(103);
                            continue;
                        }

                        // Unframed data is passed on only when it starts with 0 and ends with 13;
                        // anything else is logged and dropped.
                        if (transferable[0] != 0 || transferable[transferable.length - 1] != 13) {
                            Logger.logInfo("SDK::USB Controller", "Filtered non-MSR data: " + ReaderUtils.bytesToHex(transferable));
                            continue;
                        }

                        Logger.logInfo("SDK::USB Controller", "Card data received: clean text cannot shown shown in Log");
                        ((UsbReader.ConnectionListener) cardCallback).onData(transferable);
                    } catch (Exception e) {
                        Logger.logError("SDK::USB Controller", "Exception caught: " + e.getMessage().toString());
                    }
                }

                // Reached only once stopRequested is set; any exception in a pass is logged and
                // the loop goes on.
                polling = false;
            } else {
                // Ends after maxPollCount passes, or when stopPolling or a delivered result sets
                // stopRequested.
                while (pollCount < maxPollCount && !this.stopRequested) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (ReaderUtils.currentDevice != DeviceModel.DEVICE_AUGUSTA && ReaderUtils.currentDevice != DeviceModel.DEVICE_MINISMART_II) {
                        // readBulkResponse fills the shared readBuffer; a positive count ends
                        // polling after this pass.
                        int bytesReceived = readBulkResponse(readBuffer);

                        if (bytesReceived > 0) {
                            this.stopRequested = true;

                            ReaderResult readerResults = new ReaderResult();
                            commandFrame = new byte[bytesReceived];
                            System.arraycopy(readBuffer, 0, commandFrame, 0, bytesReceived);

                            // The parser is chosen by framing: byte 0 equal to 2 with byte 3 in
                            // the listed set, the same pattern shifted one byte to the right, or
                            // neither, which goes to parseTracks.
                            if (commandFrame[0] == 2 && (commandFrame[3] == -128 || commandFrame[3] == -127 || commandFrame[3] == -125 || commandFrame[3] == -124 || commandFrame[3] == -123 || commandFrame[3] == -122 || commandFrame[3] == -64)) {
                                PacketParser.parseEnhanced(commandFrame, readerResults);
                            } else if (commandFrame[1] == 2 && (commandFrame[4] == -128 || commandFrame[4] == -127 || commandFrame[4] == -125 || commandFrame[4] == -124 || commandFrame[4] == -123 || commandFrame[4] == -122 || commandFrame[4] == -64)) {
                                PacketParser.parseEnhancedSkipFirst(commandFrame, readerResults);
                            } else {
                                PacketParser.parseTracks(commandFrame, readerResults);
                            }

                            Logger.logInfo("SDK::USB Controller", "got: " + ReaderUtils.describeBytes(readBuffer));
                            ((CardReader.UsbDeviceCallback) readerListener).onCardData(readerResults);
                            break;
                        }
                    } else {
                        // DEVICE_AUGUSTA and DEVICE_MINISMART_II are asked for data with a fixed
                        // 11-byte command on each pass; byte 2 is left at 0. A reply longer than 3
                        // bytes whose byte 3 is not 21 ends polling.
                        transferable = new byte[11];
                        transferable[0] = 2;
                        transferable[1] = 5;
                        transferable[3] = 115;
                        transferable[4] = 70;
                        transferable[5] = 81;
                        transferable[6] = 1;
                        transferable[7] = 48;
                        transferable[8] = 85;
                        transferable[9] = 59;
                        transferable[10] = 3;
                        commandFrame = sendAndReceive(transferable, 1);
                        if (commandFrame != null && commandFrame.length > 3 && commandFrame[3] != 21) {
                            this.stopRequested = true;
                            ReaderResult readerResults = new ReaderResult();
                            PacketParser.parseDevice(commandFrame, readerResults);
                            Logger.logInfo("SDK::USB Controller", "got: " + ReaderUtils.describeBytes(commandFrame));
                            ((CardReader.UsbDeviceCallback) readerListener).onCardData(readerResults);
                            break;
                        }
                    }

                    // A pass that delivered nothing counts toward maxPollCount.
                    pollCount += 1;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Only a poll that ran out of passes, not one ended by stopPolling or a result,
                // calls onRequestForInsert.
                if (pollCount >= maxPollCount) {
                    this.stopRequested = true;
                    ((CardReader.UsbDeviceCallback) readerListener).onRequestForInsert();
                }

                polling = false;
                // readInProgress is cleared together with polling; DataListenerThread's read
                // branches wait for it to be false.
                CardReader.readInProgress = false;
            }

        }
    }

    /**
     * Collects a DEVICE_SECUREMAG reply by reading 8-byte feature reports every 30 ms, at most 80
     * times. Each new report is appended to responseText as hex. A report identical to the
     * previous one ends the reply, which is then checked with parseResponse. Every exit assigns
     * responseData and clears polling, which releases the wait in sendAndReceive.
     */
    private class ResponseReader extends Thread {
        public ResponseReader(ResponseReader unused) {
        }

        @Override
        public void run() {
            while (responseCount < 80) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int transferResult;
                if (connection == null) {
                    transferResult = 0;
                } else {
                    // bmRequestType 161 (0xA1) with request 1 is the HID class GET_REPORT request,
                    // and 768 (0x0300) asks for feature report 0, matching the SET_REPORT writes
                    // in sendAndReceive.
                    transferResult = connection.controlTransfer(161, 1, 768, 0, statusBuffer, 8, 0);
                }

                Logger.logInfo("SDK::USB Controller", "Command response length received: " + transferResult);
                if (transferResult > 0) {
                    // The reader repeats the last report once the response is complete
                    boolean isRepeated = true;
                    int index;
                    // Any differing byte means a new report; it is copied into lastResponse so the
                    // next poll compares against it.
                    if (lastResponse != null) {
                        for (index = 0; index < 8; ++index) {
                            if (lastResponse[index] != statusBuffer[index]) {
                                System.arraycopy(statusBuffer, 0, lastResponse, 0, 8);
                                isRepeated = false;
                                break;
                            }
                        }
                    } else {
                        // The first report after a reset always counts as new.
                        lastResponse = new byte[8];
                        System.arraycopy(statusBuffer, 0, lastResponse, 0, 8);
                        isRepeated = false;
                    }

                    if (!isRepeated) {
                        responseText = responseText + ReaderUtils.bytesToHex(statusBuffer);
                    } else {
                        byte[] responsePairs = ReaderUtils.parseHexPairs(responseText);
                        byte[] validatedResponse = parseResponse(responsePairs);
                        if (validatedResponse != null) {
                            Logger.logInfo("SDK::USB Controller", "Command response received: " + ReaderUtils.bytesToHex(validatedResponse));
                            responseData = new byte[validatedResponse.length];
                            System.arraycopy(validatedResponse, 0, responseData, 0, validatedResponse.length);
                            break;
                        }

                        Logger.logInfo("SDK::USB Controller", "Wrong command response received: " + responseText);
                        // A reply that fails parseResponse on this path also sends status code 102
                        // to the owner's listener.
                        CardReader.getListener(((CardReader.UsbDeviceCallback) UsbController.this.readerListener).owner).onStatusCode(102);

                        responseData = null;
                        break;
                    }
                } else if (responseText.length() >= 16) {
                    byte[] responsePairs = ReaderUtils.parseHexPairs(responseText);
                    byte[] validatedResponse = parseResponse(responsePairs);
                    if (validatedResponse != null) {
                        Logger.logInfo("SDK::USB Controller", "Command response received: " + ReaderUtils.bytesToHex(validatedResponse));
                        responseData = new byte[validatedResponse.length];
                        System.arraycopy(validatedResponse, 0, responseData, 0, validatedResponse.length);
                    } else {
                        Logger.logInfo("SDK::USB Controller", "Wrong command response received: " + responseText);
                        responseData = null;
                    }
                    break;
                }
                ++responseCount;
            }
            // After 80 polls without an answer responseData becomes {0}, which sendAndReceive
            // returns to its caller.
            if (responseCount >= 80) {
                responseCount = 0;
                responseData = new byte[1];
                responseData[0] = 0;
            }
            polling = false;
        }
    }

    /**
     * Reconnect loop started by findDevice and startConnectionMonitor. After a 300 ms delay it
     * calls connectWithPermission every 2 s until one call returns true or usbManager becomes
     * null. An interrupt during the first delay cuts the delay short and runs the same loop.
     */
    private class ConnectionMonitor extends Thread {
        public boolean stopRequested = false;

        public ConnectionMonitor(ConnectionMonitor unused) {
        }

        @Override
        public void run() {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();

                while (!this.stopRequested && UsbController.this.usbManager != null) {
                    // stopRequested takes the attempt's result, so a successful connection ends
                    // the loop.
                    this.stopRequested = connectWithPermission();

                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }

                return;
            }

            while (!this.stopRequested && UsbController.this.usbManager != null) {
                this.stopRequested = connectWithPermission();

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called by openDevice when the matching device lacks permission, and by PermissionReceiver
     * with the device the user refused.
     */
    interface PermissionCallback {
        void requestPermission(UsbDevice device);
    }

    /**
     * Background listener that stops when stopListening clears running. DEVICE_MINISMART_II passes
     * on ICC events read with readPacket while CardReader.busy is set. Other models read swipe
     * data with readRawData while EMV detection and listening are on. Otherwise, listening models
     * without EMV report a status or fetched data about once a second.
     */
    class DataListenerThread extends Thread {
        public boolean running = true;

        public DataListenerThread(DataListenerThread unused) {
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            int readCount = 0;

            while (this.running) {
                if (ReaderUtils.currentDevice == DeviceModel.DEVICE_MINISMART_II) {
                    if (CardReader.busy && !CardReader.readInProgress) {
                        CardReader.cardInserted = true;

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // readPacket returns the packet with its framing. The 3 leading and 3
                        // trailing bytes are dropped, so a 22-byte packet gives 16 event bytes
                        // from buffer[3..18].
                        readCount = readPacket(buffer);
                        if (readCount > 0) {
                            readCount -= 6;
                            byte[] iccEvent = new byte[readCount];
                            System.arraycopy(buffer, 3, iccEvent, 0, readCount);
                            Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(iccEvent));
                            ((CardReader.UsbDeviceCallback) UsbController.this.readerListener).onIccEvent(iccEvent);
                        }

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                } else if (CardReader.emvDetected && CardReader.listenEnabled && !CardReader.readInProgress && !ReaderUtils.connected) {
                    CardReader.cardInserted = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    readCount = readRawData(buffer);
                    if (readCount > 0) {
                        byte[] cardData;
                        if (ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB) {
                            // DEVICE_NEO2_USB data whose bytes 10 and 11 are 97 and 1 is ignored,
                            // and the loop starts its next pass.
                            if (readCount > 12 && buffer[10] == 97 && buffer[11] == 1) {
                                try {
                                    Thread.sleep(30L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                        } else if (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_USB && readCount > 12 && buffer[10] == 2 && buffer[11] == -96) {
                            ReaderResult statusResult = new ReaderResult();
                            statusResult.statusCode = 61088;
                            ((CardReader.UsbDeviceCallback) UsbController.this.readerListener).onCardData(statusResult);

                            try {
                                Thread.sleep(30L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // Any other data is copied to its exact length and parsed with
                        // ReaderUtils.parseMsrData before delivery.
                        cardData = new byte[readCount];
                        System.arraycopy(buffer, 0, cardData, 0, readCount);
                        ReaderResult cardResult = new ReaderResult();
                        ReaderUtils.parseMsrData(cardData, cardResult);
                        Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(cardData));
                        ((CardReader.UsbDeviceCallback) UsbController.this.readerListener).onCardData(cardResult);
                    }

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Listening models without EMV wait a further 950 ms, so each pass of this
                    // branch takes about one second, then deliver one result unless a read has
                    // started in the meantime.
                    if (!CardReader.emvDetected && CardReader.listenEnabled && (ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_AJ_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_UNIPAY_I_V || ReaderUtils.currentDevice == DeviceModel.DEVICE_UNIPAY_I_V_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP3300_BT_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_NEO2_USB || ReaderUtils.currentDevice == DeviceModel.DEVICE_VP8800)) {
                        try {
                            Thread.sleep(950L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (!CardReader.readInProgress) {
                            ReaderResult readerResults;
                            // Models outside the VP3300 group always get status 61092. VP3300
                            // models send a fixed command when CardReader.ready is set, and
                            // otherwise also get 61092.
                            if (ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_USB && ReaderUtils.currentDevice != DeviceModel.DEVICE_VP3300_BT_USB) {
                                readerResults = new ReaderResult();
                                readerResults.statusCode = 61092;
                            } else if (CardReader.ready) {
                                readerResults = new ReaderResult();
                                byte[] command = ReaderUtils.hexStringToBytes("105669564F7465636832000340000096E2");
                                byte[] lengthBuffer = sendAndReceive(command, 1);
                                int dataLength = 0;
                                if (lengthBuffer != null && lengthBuffer.length > 13) {
                                    // The reply's big-endian length in bytes 12 and 13. A reply of
                                    // 13 bytes or fewer leaves it at 0, and only a length above 7
                                    // is parsed with parseReaderData.
                                    dataLength = ((lengthBuffer[12] & 255) * 256) + (lengthBuffer[13] & 255);
                                }

                                if (dataLength > 7) {
                                    ReaderUtils.parseReaderData(lengthBuffer, readerResults);
                                    Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(lengthBuffer));
                                } else {
                                    readerResults.statusCode = 61092;
                                }
                            } else {
                                readerResults = new ReaderResult();
                                readerResults.statusCode = 61092;
                            }

                            ((CardReader.UsbDeviceCallback) UsbController.this.readerListener).onCardData(readerResults);
                        }
                    }
                    // This branch skips the cardInserted reset below.
                    continue;
                }

                // Cleared after each read pass that did not continue early, so cardInserted marks
                // a pass still under way.
                CardReader.cardInserted = false;
            }

            // Clearing the field makes stopListening return false once this thread has ended.
            UsbController.this.dataListener = null;
        }
    }
}

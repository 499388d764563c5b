/*
 * Drives a card reader over a fixed serial device: commands go out as 64-byte reports that each
 * start with a header byte, and responses are read by polling available() and reassembling those
 * reports. sendCommand blocks until a response matching the command arrives,
 * ReaderUtils.timeoutSeconds passes or CardReader.aborted is set, and passes a good response to
 * the CardReader listener. DataListener and ResponseReader are background threads that share the
 * port, the streams and readBuffer, and report through the RS232SerialCallback. DeviceMonitor
 * retries attachDevice until the port opens, and close() sets closing, then waits for ioActive to
 * clear before releasing the port.
 */
package app.reader.serial;

import app.packet.PacketParser;

import android.content.Context;
import android.os.Handler;

import android_serialport_api.SerialPort;

import app.tlv.CardReader;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.comm.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class SerialController {
    /**
     * When false, openPort drops the port it has just opened and reports failure.
     */
    public static boolean connectAllowed = true;
    /**
     * Static, so it is shared by every controller; attachDevice uses it to turn away a second
     * attach while one is running.
     */
    public static boolean connecting;
    /**
     * Milliseconds sendCommand sleeps before writing; 0 unless set elsewhere.
     */
    public static int sendDelayMs;
    /**
     * Milliseconds sendCommand sleeps after writing, before its first read attempt.
     */
    public static int responseDelayMs;

    /**
     * Thread created anew on each startMonitor call; only the latest one is referenced here.
     */
    public DeviceMonitor monitor;
    /**
     * stopPolling ends this reader by setting its finished flag.
     */
    public ResponseReader responseReader;
    /**
     * Set by openPort together with input and output and cleared together with them by close;
     * every read and write path checks these for null first.
     */
    public SerialPort port;
    public InputStream input;
    public OutputStream output;
    /**
     * Cast to CardReader.RS232SerialCallback wherever it is used, so any other implementation
     * throws ClassCastException.
     */
    public ResponseCallback callback;
    /**
     * isDeviceFound casts this to Rs232Reader.PollingCallback to reach the linked controller.
     */
    public ConnectionListener listener;
    /**
     * sendCommand and sendQuick refuse to run while this is set; stopPolling, ResponseReader and
     * each exit of sendCommand except the timeout return clear it.
     */
    public boolean commandBusy;
    /**
     * True only while a single read, write or available() call is in progress; close() spins until
     * it is false before closing the port.
     */
    public boolean ioActive;
    /**
     * Once set, reads and writes return early instead of starting new I/O, and DeviceMonitor stops
     * retrying.
     */
    public boolean closing;
    /**
     * Count of failed ResponseReader passes, compared against maxRetries; nothing in this class
     * resets it.
     */
    public int retryCount;
    /**
     * DataListener sets this back to null when its loop ends.
     */
    public DataListener listenerThread;
    /**
     * Bound to the main looper, so attachTask runs on the main thread.
     */
    public Handler mainHandler;
    public Runnable attachTask;
    /**
     * Set by attachDevice and cleared by close; isRunning reports it unless a reconnect is
     * pending.
     */
    public boolean running;
    /**
     * ResponseReader assembles each decoded response here before copying out its first length
     * bytes.
     */
    public byte[] responseBuffer;
    /**
     * Raw read buffer shared by sendCommand, DataListener and ResponseReader; ResponseReader
     * replaces it with a new array on each pass.
     */
    public byte[] readBuffer;
    /**
     * Upper bound on failed ResponseReader passes before onSwipeTimeout fires.
     */
    public int maxRetries;

    /**
     * Only wires callbacks, buffers and the main-thread Handler; no port is opened until openPort
     * or attachDevice runs.
     */
    public SerialController(Context appContext, ResponseCallback responseHandler, ConnectionListener connectionHandler, String serialPath, String baudStr, int timeout) {
        listenerThread = null;
        mainHandler = null;
        attachTask = new Rs232AttachTask(this);
        running = false;
        new IntentReceiver(this);
        callback = responseHandler;
        listener = connectionHandler;
        responseBuffer = new byte[4096];
        readBuffer = new byte[4096];
        maxRetries = 200;
        mainHandler = new Handler(appContext.getMainLooper());
    }

    /**
     * ResponseReader exits after its current pass, and clearing commandBusy lets sendCommand run
     * again right away.
     */
    public void stopPolling() {
        Logger.logInfo("SDK::RS232 Controller", "SDK stops polling card data from reader.");
        ResponseReader reader = this.responseReader;
        if (reader != null) {
            reader.finished = true;
        }
        commandBusy = false;
    }

    /**
     * Opens the fixed device path at 115200 baud once; if a port is already open it returns true
     * without touching it.
     */
    public boolean openPort() {
        if (port == null) {
            try {
                port = new SerialPort(new File("/dev/ttyHSL3"), 115200, 0);
                if (!SerialController.connectAllowed) {
                    // Assigning null and comparing the result yields false while dropping the port
                    // reference, so later calls will try to open again.
                    return (port = null) != null;
                }
            } catch (SecurityException securityException) {
                return (port = null) != null;
            } catch (IOException ioException) {
                return (port = null) != null;
            }
            // The streams are taken from the SerialPort's own fields, so they stay valid only as
            // long as that port is open.
            input = port.mFileInputStream;
            output = port.mFileOutputStream;
            return true;
        }
        return true;
    }

    /**
     * On failure it starts monitoring on the controller linked from the listener's reader, which
     * then keeps retrying attachDevice every 2 s.
     */
    public boolean isDeviceFound() {
        if (openPort()) {
            Logger.logInfo("SDK::RS232 Controller", "RS232 device is found.");
            return true;
        }
        Logger.logInfo("SDK::RS232 Controller", "RS232 device is not found.");
        // The listener must be an Rs232Reader.PollingCallback, or this cast throws.
        SerialController controller = ((Rs232Reader.PollingCallback) listener).reader.link;
        if (controller != null) {
            controller.startMonitor();
        }
        return false;
    }

    /**
     * A pending reconnect is reported as running so callers do not tear the reader down in the
     * meantime.
     */
    public boolean isRunning() {
        if (CardReader.awaitingReconnect) {
            return true;
        }
        return running;
    }

    /**
     * Skipped while a reconnect is pending; otherwise each call starts a new monitor thread, even
     * if one is still running.
     */
    public void startMonitor() {
        if (CardReader.awaitingReconnect) {
            return;
        }
        Logger.logInfo("SDK::RS232 Controller", "SDK starts monitoring if reader is connected.");
        monitor = new DeviceMonitor();
        monitor.start();
    }

    /**
     * During a pending reconnect only running is cleared and the port stays open.
     */
    public void close() {
        if (CardReader.awaitingReconnect) {
            running = false;
            return;
        }
        Logger.logInfo("SDK::RS232 Controller", "A Broadcast receiver unregistered.");
        // Set before waiting so that read and write loops stop starting new I/O and ioActive can
        // settle at false.
        closing = true;
        // wait until no read or write is in progress
        do {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        } while (ioActive);
        // Port and both streams are cleared together so that the null checks in every read and
        // write path stay in step.
        if (port != null) {
            port.close();
            port = null;
            input = null;
            output = null;
        }
        System.gc();
        running = false;
    }

    /**
     * Returns null when the port is closed, commandBusy is set, CardReader.aborted is raised or no
     * response is assembled; returns a single zero byte on timeout; otherwise returns the response
     * and also hands it to the CardReader listener. The match check at the end reads
     * commandBytes[11], so commands need at least 12 bytes. The caller's array is changed by
     * writeBytes.
     */
    public byte[] sendCommand(byte[] commandBytes, int expectedLength) {
        if (port != null && !commandBusy) {
            try {
                Thread.sleep(sendDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Assembled response without report headers; a fresh array per call, so unfilled bytes
            // read as zero.
            byte[] receiveBuffer = new byte[4096];

            if (commandBytes != null) {
                writeBytes(commandBytes, commandBytes.length);
            }

            Logger.logInfo("**send command**", ReaderUtils.bytesToHex(commandBytes));
            // The deadline is counted from after the write, so sendDelayMs is not part of the
            // timeout.
            long startTime = System.currentTimeMillis();

            try {
                Thread.sleep(responseDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Starting now at startTime makes the first pass see zero elapsed time; now is
            // refreshed only after a failed or mismatched attempt, so one attempt may run past the
            // deadline.
            long now = startTime;
            int responseLen = 0;
            double timeElapsed;
            while (true) {
                timeElapsed = now - startTime;
                // Example: timeoutSeconds 3 gives a 3000 ms budget; once elapsed exceeds it the
                // loop ends and the timeout return below fires.
                if (!(timeElapsed <= ReaderUtils.timeoutSeconds * 1000.0)) {
                    break;
                }
                // An abort is checked once per attempt and returns null without notifying the
                // listener.
                if (CardReader.aborted) {
                    commandBusy = false;
                    return null;
                }

                readDone:
                {
                    framesParsed:
                    {
                        if (port != null && input != null) {
                            // Cleared on each attempt so the length read from bytes 13 and 14
                            // never comes from an earlier response.
                            Arrays.fill(readBuffer, (byte) 0);

                            byte[] chunk = new byte[4096];

                            int chunkSize = 0;
                            int totalBytesRead = 0;
                            int payloadLen = 0;

                            readLoop:
                            while (true) {
                                // A read that returns -1 ends collection and goes straight to
                                // frame parsing with whatever was gathered.
                                if (chunkSize != -1) {
                                    // On close the attempt yields nothing, but this method still
                                    // keeps retrying until the deadline or an abort.
                                    if (closing) {
                                        responseLen = 0;
                                        break readDone;
                                    }
                                    ioActive = true;
                                    int totalAvail = 0;
                                    int pollCount = 0;
                                    while (true) {
                                        // Polls available() up to six times 50 ms apart, about 300
                                        // ms, before reading; the counters reset for every chunk.
                                        if (totalAvail == 0 && pollCount < 6) {
                                            try {
                                                totalAvail = input.available();
                                                Logger.logInfo("SDK::RS232 Controller", "availbytes: " + totalAvail);
                                                try {
                                                    Thread.sleep(50L);
                                                } catch (InterruptedException interruptedException) {
                                                }
                                                pollCount++;
                                                continue;
                                            } catch (IOException e) {
                                                chunkSize = 0;
                                            }
                                        } else {
                                            // Six empty polls end this attempt with no response
                                            // and clear ioActive so that close() can proceed.
                                            if (pollCount >= 6) {
                                                responseLen = 0;
                                                ioActive = false;
                                                break readDone;
                                            }
                                            try {
                                                Arrays.fill(chunk, (byte) 0);
                                                chunkSize = input.read(chunk);
                                                ReaderUtils.bytesToHex(chunk);
                                                Logger.logInfo("SDK::RS232 Controller", "res: " + chunkSize);
                                                Logger.logInfo("SDK::RS232 Controller", "res: " + chunkSize);
                                            } catch (IOException ex) {
                                                chunkSize = 0;
                                            }
                                        }
                                        ioActive = false;
                                        // Zero-length reads and I/O errors just poll again; only
                                        // positive counts are appended.
                                        if (chunkSize > 0) {
                                            // A chunk that would overflow the 4096-byte buffer
                                            // stops collection and parses what is already there.
                                            if (totalBytesRead + chunkSize > readBuffer.length) {
                                                break;
                                            }
                                            System.arraycopy(chunk, 0, readBuffer, totalBytesRead, chunkSize);
                                            if (totalBytesRead == 0) {
                                                // payload length is carried big-endian in bytes 13 and 14
                                                payloadLen = (readBuffer[13] & 255) << 8 | readBuffer[14] & 255;
                                            }
                                            totalBytesRead += chunkSize;
                                            // Example: payloadLen 48 needs at least 64 bytes in
                                            // total, one full report, before parsing starts.
                                            if (payloadLen + 16 <= totalBytesRead) {
                                                break;
                                            }
                                        }
                                        continue readLoop;
                                    }
                                }

                                // the response arrives in 64-byte reports, each starting with a header byte
                                int totalFrames = totalBytesRead / 64;

                                // In this mode each report carries 63 payload bytes after its
                                // header, copied back to back into receiveBuffer.
                                if (ReaderUtils.frameSent) {
                                    int frameLen = (readBuffer[13] & 255) << 8 | readBuffer[14] & 255;

                                    if (totalFrames > 0) {
                                        // Example: a length field of 100 gives responseLen 116,
                                        // which is the payload plus 16 bytes of framing.
                                        responseLen = 2 + (frameLen + 14);
                                    } else {
                                        responseLen = 0;
                                    }
                                    if (totalFrames >= 1) {
                                        for (int k = 0; k < totalFrames; ++k) {
                                            // A lone report of all zeros counts as no data and
                                            // this attempt yields nothing.
                                            if (totalFrames == 1) {
                                                boolean isZeroFrame = true;
                                                for (int j = 0; j < 64; ++j) {
                                                    if (readBuffer[j] != 0) {
                                                        isZeroFrame = false;
                                                    }
                                                }
                                                if (isZeroFrame) {
                                                    break readLoop;
                                                }
                                            }
                                            // Example: responseLen 116 over 2 frames copies 63
                                            // bytes, then 116 - 63 = 53 from the second report.
                                            if (k == totalFrames - 1) {
                                                int lastLen = responseLen - k * 63;
                                                // Out-of-range lengths discard the response; for
                                                // example, responseLen 16 over 2 frames gives
                                                // lastLen -47.
                                                if (responseLen > receiveBuffer.length || lastLen < 0
                                                        || k * 64 + 1 + lastLen > readBuffer.length) {
                                                    responseLen = 0;
                                                    break;
                                                }
                                                System.arraycopy(readBuffer, k * 64 + 1, receiveBuffer, k * 63, lastLen);
                                            } else {
                                                System.arraycopy(readBuffer, k * 64 + 1, receiveBuffer, k * 63, 63);
                                            }
                                        }
                                    }
                                    break framesParsed;
                                }

                                // Without frameSent a single report is read as a fixed 16-byte
                                // response taken from bytes 1 to 16.
                                if (totalFrames == 1) {
                                    System.arraycopy(readBuffer, 1, receiveBuffer, 0, 16);
                                    responseLen = 16;
                                    break framesParsed;
                                }
                                if (totalFrames > 1) {
                                    int dataLen = (readBuffer[13] & 255) << 8 | readBuffer[14] & 255;

                                    // Example: dataLen 60 gives responseLen 76, which is the 14
                                    // header bytes plus 62 data bytes.
                                    responseLen = dataLen + 16;
                                    if (responseLen > receiveBuffer.length) {
                                        responseLen = 0;
                                        break framesParsed;
                                    }
                                    // Only the 14 bytes after the first header are kept from the
                                    // first report; its remaining bytes are skipped.
                                    System.arraycopy(readBuffer, 1, receiveBuffer, 0, 14);
                                    int remaining = dataLen + 2;
                                    // Byte 74 is offset 10 in the second report; for any other
                                    // value only the 14 header bytes are filled and the rest of
                                    // the response stays zero.
                                    if (readBuffer[74] == 68) {
                                        if (remaining <= 53) {
                                            System.arraycopy(readBuffer, 75, receiveBuffer, 14, remaining);
                                        } else {
                                            System.arraycopy(readBuffer, 75, receiveBuffer, 14, 53);
                                            remaining -= 53;
                                            int offset = 67;
                                            // Continuing the dataLen 60 example: 53 bytes come
                                            // from the second report, the remaining 9 from the
                                            // third at offset 67.
                                            for (int frame = 2; frame < totalFrames; ++frame) {
                                                if (63 - remaining >= 0) {
                                                    System.arraycopy(readBuffer, frame * 64 + 1, receiveBuffer, offset, remaining);
                                                    break;
                                                }
                                                System.arraycopy(readBuffer, frame * 64 + 1, receiveBuffer, offset, 63);
                                                remaining -= 63;
                                                offset += 63;
                                            }
                                        }
                                    }
                                    break framesParsed;
                                }
                                break;
                            }
                        }
                        // Reached when the port or streams are missing, the read was empty, or a
                        // lone zero report arrived.
                        responseLen = 0;
                    }
                }

                // No usable response: wait 50 ms, refresh the clock and try again until the
                // deadline.
                if (responseLen <= 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    now = System.currentTimeMillis();
                    continue;
                }
                // accept the response only if it answers the command that was sent
                if (responseLen <= 12 || receiveBuffer[10] == commandBytes[11]) {
                    break;
                }
                // A response longer than 12 bytes whose byte 10 differs from the command's byte 11
                // is dropped and polling goes on within the same deadline.
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                now = System.currentTimeMillis();
                responseLen = 0;
            }

            // Only a loop exit through the deadline check can exceed the budget, so this
            // identifies a timeout; the listener is not notified and commandBusy is left as it
            // was.
            if (timeElapsed > ReaderUtils.timeoutSeconds * 1000.0) {
                return new byte[]{0};
            }

            if (responseLen > 0) {
                byte[] response = new byte[responseLen];
                System.arraycopy(receiveBuffer, 0, response, 0, responseLen);
                commandBusy = false;
                Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(response));
                // A matched response also goes to the CardReader listener with true, before the
                // caller gets it.
                CardReader.getListener(((CardReader.RS232SerialCallback) callback).cardReader).onResponse(response, true);
                return response;
            }
            Logger.logInfo("**getResponse**", "NULL");
        } else {
            Logger.logInfo("SDK::RS232 Controller", "Failed to send a command: ");
        }
        commandBusy = false;
        return null;
    }

    /**
     * Writes the command between two 10 ms pauses and never reads a reply, so it always returns
     * null.
     */
    public byte[] sendQuick(byte[] command, int delayMs) {

        if (port == null || commandBusy) {

            Logger.logInfo("SDK::RS232 Controller", "Failed to send a command: ");

            // A refused send also clears commandBusy, the same as sendCommand's failure exit.
            commandBusy = false;

            return null;
        }

        try {
            Thread.sleep(10);
        }
        catch (InterruptedException interruptedException) {

            interruptedException.printStackTrace();

        }

        if (command != null) {

            writeBytes(command, command.length);

        }

        try {

            Thread.sleep(10);

        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0 for an empty length, a closed port, closing or a write error. Short commands have
     * their first byte overwritten with 1 in the caller's array; longer ones drop that first byte
     * and are framed into reports, and the return value is then the size of the last report
     * written.
     */
    public int writeBytes(byte[] buffer, int length) {
        if (length <= 0) {
            return 0;
        }

        if (port == null || output == null) {

            return 0;

        }

        if (length > 64) {
            // split the payload into 64-byte reports: header 2 for the first, 3 for the middle, 4 for the last
            int payload = length - 1;
            // One header byte is added per started run of 63 payload bytes. Example: length 100
            // gives payload 99, framedLength 99 / 63 + 1 + 99 = 101 and numBlocks 2.
            int framedLength = payload / 63 + 1 + payload;
            byte[] tempBuffer = new byte[framedLength];
            int numBlocks = framedLength / 64 + 1;

            for (int k = 0; k < numBlocks; k++) {
                // Continuing the example: block 0 gets header 2 and buffer bytes 1 to 63; the last
                // block gets header 4 and the remaining 36 bytes from buffer byte 64.
                if (k == numBlocks - 1) {
                    tempBuffer[k * 64] = 4;
                    System.arraycopy(buffer, k * 63 + 1, tempBuffer, k * 64 + 1, payload - k * 63);
                } else if (k == 0) {
                    tempBuffer[0] = 2;
                    System.arraycopy(buffer, 1, tempBuffer, 1, 63);
                } else {

                    tempBuffer[k * 64] = 3;

                    System.arraycopy(buffer, k * 63 + 1, tempBuffer, k * 64 + 1, 63);
                }
            }

            // Reports are sent one at a time; with framedLength 101 the first write is 64 bytes
            // and the second 37.
            int block = 0;
            length = 0;
            while (true) {
                int start = block * 64;
                if (start >= framedLength) {
                    break;
                }
                byte[] report = new byte[64];
                block++;
                int end = block * 64;

                if (end > framedLength) {

                    System.arraycopy(tempBuffer, start, report, 0, framedLength - start);

                } else {

                    System.arraycopy(tempBuffer, start, report, 0, 64);

                }

                // Checked before each report, so a close can leave a command partly sent.
                if (closing) {
                    return 0;
                }

                // ioActive covers only the single write call, so close() can continue between
                // reports.
                ioActive = true;

                try {
                    if (end > framedLength) {
                        length = framedLength - start;
                        output.write(report, 0, length);
                    } else {
                        output.write(report, 0, 64);
                        length = 64;
                    }
                } catch (IOException ioException) {

                    length = 0;

                }
                ioActive = false;

                Logger.logInfo("**USB bulkTransfer 1**", "write res=" + length);
            }
        }
        else {
            // Commands of 64 bytes or fewer go out as one write under the same closing and
            // ioActive rules.
            if (closing) {
                return 0;
            }
            ioActive = true;

            try {
                buffer[0] = 1;
                output.write(buffer, 0, length);
            }
            catch (IOException ioException) {
                length = 0;
            }
            ioActive = false;

            Logger.logInfo("**USB bulkTransfer 2**", "write res=" + length);
        }

        Logger.logInfo("**USB SEND**", "write res=" + length);

        return length;
    }

    public boolean attachDevice() {
        if (connecting) {
            return false;
        }
        // running is set before the open attempt and stays true even if opening fails.
        connecting = true;
        running = true;
        if (openPort()) {
            Logger.logInfo("SDK::RS232 Controller", "RS232 device is found.");

            Logger.logInfo("SDK::RS232 Controller", "Sending attached for device_filter");

            // Success posts attachTask to the main thread and returns before it runs.
            mainHandler.post(attachTask);
            connecting = false;
            return true;
        }
        connecting = false;
        return false;
    }

    /**
     * Writes one zero byte when the port is open and not closing; it returns 0 in every case.
     */
    public int flushOutput() {
        if (port == null || output == null) {
            return 0;
        }

        if (closing) {
            return 0;
        }

        ioActive = true;
        try {
            output.write(new byte[1]);
        } catch (IOException ioEx) {
        }
        ioActive = false;
        Logger.logInfo("**USB bulkTransfer**", "write res=" + 0);

        return 0;
    }

    /**
     * Background loop for card data. It reads only while CardReader.emvDetected and listenEnabled are
     * set, readInProgress is clear and ReaderUtils.connected is false. CardReader.cardInserted stays true
     * for the length of that read.
     */
    class DataListener extends Thread
    {
        /**
         * The loop checks this once per pass; clearing it ends the thread after the current pass.
         */
        public boolean running;

        public DataListener() {
            this.running = true;
        }

        @Override
        public void run() {
            // Collects report payloads with their header bytes removed, at most 4096 bytes.
            byte[] incomingData = new byte[4096];

            while (this.running) {
                if (CardReader.emvDetected && CardReader.listenEnabled && !CardReader.readInProgress && !ReaderUtils.connected) {

                    CardReader.cardInserted = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    int totalLength;
                    readDone:
                    {
                        if (port != null && input != null) {
                            Arrays.fill(readBuffer, (byte) 0);

                            byte[] chunk = new byte[64];

                            int chunkSize = 0;
                            totalLength = 0;
                            // Becomes true once data has been received and a later poll finds
                            // nothing pending, which marks the message as complete.
                            boolean drained = false;

                            readLoop:
                            while (true) {
                                if (chunkSize != -1) {
                                    // Closing discards the partial message and delivers nothing.
                                    if (closing) {
                                        break;
                                    }

                                    ioActive = true;

                                    int pollCount = 0;
                                    int availableBytes = 0;
                                    while (true) {
                                        readEnd:
                                        {
                                            readFailed:
                                            {
                                                if (availableBytes == 0 && pollCount < 6) {
                                                    try {
                                                        availableBytes = input.available();
                                                        if (availableBytes > 0) {
                                                            Logger.logInfo("SDK::RS232 Controller", "availbytes > 0");
                                                        }
                                                        // Before any data arrives the six polls (about 300
                                                        // ms) run in full; after data has arrived, the first
                                                        // empty poll ends collection.
                                                        if (availableBytes != 0 || totalLength <= 0) {
                                                            try {
                                                                Thread.sleep(50L);
                                                            } catch (InterruptedException interruptedException) {
                                                            }
                                                            pollCount++;
                                                            continue;
                                                        }
                                                        // nothing more pending after data was received
                                                        drained = true;
                                                    } catch (IOException ioException) {
                                                        break readFailed;
                                                    }
                                                }
                                                if (drained) {
                                                    ioActive = false;
                                                    break;
                                                }
                                                // Six empty polls with nothing collected end this
                                                // read with no data.
                                                if (pollCount >= 6) {
                                                    ioActive = false;
                                                    break readLoop;
                                                }
                                                try {
                                                    chunkSize = input.read(chunk);
                                                    break readEnd;
                                                } catch (IOException ex) {
                                                }
                                            }
                                            chunkSize = 0;
                                        }
                                        ioActive = false;
                                        // A full 64-byte report adds 63 payload bytes; a report
                                        // that would overflow 4096 bytes stops collection with
                                        // what is already gathered.
                                        if (chunkSize == 64) {
                                            if (totalLength + 63 > incomingData.length) {
                                                break;
                                            }
                                            // skip the header byte of each report
                                            System.arraycopy(chunk, 1, incomingData, totalLength, 63);
                                            totalLength += 63;
                                            continue readLoop;
                                        }
                                        // End of stream delivers whatever was gathered so far.
                                        if (chunkSize == -1) {
                                            break;
                                        }
                                        // Zero bytes or a read error start polling again.
                                        if (chunkSize <= 0) {
                                            continue readLoop;
                                        }
                                        if (totalLength + chunkSize > incomingData.length) {
                                            break;
                                        }
                                        System.arraycopy(chunk, 1, incomingData, totalLength, chunkSize);
                                        // Advances by chunkSize - 1, the report without its
                                        // header, so the extra byte copied past that is
                                        // overwritten by the next append.
                                        totalLength = chunkSize - 1 + totalLength;
                                        continue readLoop;
                                    }
                                }

                                // strip trailing zero padding
                                while (true) {
                                    int last = totalLength - 1;
                                    if (last < 0 || incomingData[last] != 0) {
                                        break readDone;
                                    }
                                    // A message of only zeros shrinks to 0 and nothing is
                                    // delivered.
                                    totalLength = last;
                                }
                            }
                        }
                        totalLength = 0;
                    }

                    if (totalLength > 0) {
                        // A message longer than 12 bytes with bytes 10 and 11 equal to 2 and -96
                        // is reported only as status 61088, not parsed.
                        if (totalLength > 12 && incomingData[10] == 2 && incomingData[11] == -96) {

                            ReaderResult statusResult = new ReaderResult();
                            statusResult.statusCode = 61088;

                            ((CardReader.RS232SerialCallback) callback).onCardData(statusResult);

                            try {
                                Thread.sleep(30L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }

                            // This continue skips the reset of CardReader.cardInserted at the end
                            // of the read.
                            continue;
                        }

                        // Any other message is copied out at its exact length, parsed as MSR data
                        // and passed to onCardData.
                        byte[] array = new byte[totalLength];

                        System.arraycopy(incomingData, 0, array, 0, totalLength);

                        ReaderResult readerResult = new ReaderResult();
                        ReaderUtils.parseMsrData(array, readerResult);

                        Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(array));

                        ((CardReader.RS232SerialCallback) callback).onCardData(readerResult);
                    }

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }

                    CardReader.cardInserted = false;

                    continue;
                }

                // Idle path, checked every 30 ms. The status query below waits another 950 ms, so
                // it runs about once a second while emvDetected is clear and listenEnabled is set.
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                if (CardReader.emvDetected || !CardReader.listenEnabled) {
                    continue;
                }

                try {

                    Thread.sleep(950L);

                } catch (InterruptedException interruptedException) {

                    interruptedException.printStackTrace();
                }
                // A read started during the 950 ms wait skips this status query.
                if (CardReader.readInProgress) {
                    continue;
                }

                ReaderResult readerResult;
                if (CardReader.ready) {
                    readerResult = new ReaderResult();

                    byte[] msrCommand = ReaderUtils.hexStringToBytes("5669564F7465636832000340000096E2");
                    // Runs on this thread and blocks it for up to ReaderUtils.timeoutSeconds.
                    byte[] sendResponse = sendCommand(msrCommand, 1);
                    int dataLength = 0;
                    if (sendResponse != null && sendResponse.length > 13) {
                        // Big-endian length from bytes 12 and 13; a timeout reply of one zero byte
                        // or a null gives 0 and so status 61092.
                        dataLength = (sendResponse[12] & 255) * 256 + (sendResponse[13] & 255);
                    }
                    if (dataLength > 7) {

                        ReaderUtils.parseReaderData(sendResponse, readerResult);

                        Logger.logInfo("listenForDataOnThread", "got: " + ReaderUtils.describeBytes(sendResponse));
                    } else {
                        readerResult.statusCode = 61092;
                    }
                } else {
                    // While the reader is not ready, status 61092 is reported about once a second
                    // without touching the port.
                    readerResult = new ReaderResult();
                    readerResult.statusCode = 61092;
                }
                ((CardReader.RS232SerialCallback) callback).onCardData(readerResult);
            }
            // Cleared only after the loop ends, so a non-null listenerThread does not prove the
            // thread is still reading.
            listenerThread = null;
        }
    }

    /**
     * Reads one swiped-card response in passes about 100 ms apart, decodes the first usable one,
     * delivers it and stops. After maxRetries failed passes it reports onSwipeTimeout instead;
     * either way it clears commandBusy and CardReader.readInProgress on exit.
     */
    class ResponseReader extends Thread
    {
        /**
         * Set by stopPolling, by a successful decode, or when the retries run out.
         */
        public boolean finished;

        public ResponseReader() {
            this.finished = false;
        }

        @Override
        public void run() {
            // retryCount lives on the controller and is not reset here, so a new reader starts
            // from whatever count is left.
            while (retryCount < maxRetries && !this.finished) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                int length;
                readDone:
                {
                    if (port != null && input != null) {
                        // A fresh zeroed buffer each pass, so the header bytes checked below never
                        // come from an earlier read.
                        readBuffer = new byte[4096];

                        if (!closing) {

                            ioActive = true;

                            int availableBytes = 0;
                            int retries = 0;
                            while (true) {
                                int chunkSize;
                                // Up to six polls 50 ms apart; when none finds data, or
                                // available() throws, the pass ends with length 0.
                                if (availableBytes == 0 && retries < 6) {
                                    try {
                                        availableBytes = input.available();

                                        try {
                                            Thread.sleep(50L);
                                        } catch (InterruptedException interruptedException) {
                                        }

                                        retries++;
                                        continue;
                                    } catch (IOException unused) {
                                        chunkSize = 0;
                                    }
                                } else {
                                    if (retries >= 6) {
                                        ioActive = false;
                                        break;
                                    }
                                    try {
                                        // A single read per pass; everything below works on what
                                        // that one call returned.
                                        chunkSize = input.read(readBuffer);
                                    } catch (IOException ex) {
                                        chunkSize = 0;
                                    }
                                }

                                ioActive = false;

                                if (chunkSize > 0) {
                                    // Accepted when byte 0 equals the 16-bit value in bytes 2
                                    // (low) and 3 (high) plus 6 and is under 64. Example: bytes 2
                                    // and 3 of 16 and 0 require byte 0 to be 22.
                                    if (readBuffer[1] == 2) {
                                        length = readBuffer[0] & 255;
                                        int lowByte = readBuffer[2] & 255;
                                        if (length == (readBuffer[3] & 255) * 256 + lowByte + 6 && length < 64) {
                                            for (int i = 0; i < length + 1; ++i) {
                                                responseBuffer[i] = readBuffer[i + 1];
                                            }
                                            break readDone;
                                        }
                                    }

                                    // Otherwise a byte 0 under 64 is taken as the count of bytes
                                    // that follow it.
                                    length = readBuffer[0] & 255;

                                    if (length < 64) {
                                        for (int j = 0; j < length + 1; ++j) {
                                            responseBuffer[j] = readBuffer[j + 1];
                                        }
                                        break readDone;
                                    }
                                    if (length == 191) {
                                        // 191 marks a full continued report; every 64-byte report starts with a header byte
                                        int outIndex = 0;
                                        int headerCount = 0;
                                        length = 0;
                                        while (true) {
                                            // position is the raw index, outIndex plus the header
                                            // bytes passed so far; a header is expected at each
                                            // multiple of 64.
                                            int position = outIndex + headerCount;
                                            if (position >= 4096) {
                                                break;
                                            }
                                            // Example: headers 191, 191 and 10 give length 63 + 63
                                            // + 10 = 136, and the last 10 bytes come from raw 129
                                            // to 138 into output 126 to 135.
                                            if (position % 64 == 0) {
                                                int header = readBuffer[position] & 255;
                                                if (header == 191) {
                                                    length += 63;
                                                } else {
                                                    if (header < 64 && header > 0) {
                                                        length += header;
                                                        int skip = headerCount + 1;
                                                        for (int k = 0; k < header; ++k) {
                                                            responseBuffer[outIndex + k] = readBuffer[outIndex + skip + k];
                                                        }
                                                        break;
                                                    }
                                                    // A zero header stops assembly; header values from
                                                    // 64 to 190 or above 191 are skipped without adding
                                                    // to length.
                                                    if (header == 0) {
                                                        break;
                                                    }
                                                }
                                                headerCount++;
                                            }
                                            responseBuffer[outIndex] = readBuffer[outIndex + headerCount];
                                            outIndex++;
                                        }
                                        break readDone;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    length = 0;
                }

                // Each empty pass costs about 500 ms (100 ms before, about 300 ms of polls, 100 ms
                // after), so 200 retries take roughly 100 s before the swipe timeout.
                if (length <= 0) {
                    retryCount++;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // The first non-empty response ends the loop after it is delivered.
                    finished = true;
                    ReaderResult readerResult = new ReaderResult();
                    byte[] response = new byte[length];
                    System.arraycopy(responseBuffer, 0, response, 0, length);

                    // Byte 0 equal to 2 with byte 3 in the listed set uses the enhanced parser;
                    // the same pattern shifted by one leading byte uses parseEnhancedSkipFirst;
                    // anything else is parsed as track data.
                    if (response.length > 3 && response[0] == 2 && (response[3] == -128 || response[3] == -127 || response[3] == -125 ||
                            response[3] == -124 || response[3] == -123 || response[3] == -122 || response[3] == -64)) {
                        PacketParser.parseEnhanced(response, readerResult);
                    } else if (response.length > 4 && response[1] == 2 && (response[4] == -128 ||
                            response[4] == -127 || response[4] == -125 ||
                            response[4] == -124 || response[4] == -123 ||
                            response[4] == -122 || response[4] == -64)) {
                        PacketParser.parseEnhancedSkipFirst(response, readerResult);
                    } else {
                        PacketParser.parseTracks(response, readerResult);
                    }

                    Logger.logInfo("SDK::RS232 Controller", "got: " + ReaderUtils.describeBytes(responseBuffer));

                    ((CardReader.RS232SerialCallback) callback).onCardData(readerResult);
                }
            }
            // Only exhausted retries report a timeout; a stop through finished ends without a
            // callback.
            if (retryCount >= maxRetries) {
                finished = true;
                ((CardReader.RS232SerialCallback) callback).onSwipeTimeout();
            }
            // Cleared on every exit so sendCommand and a new read can start again.
            commandBusy = false;
            CardReader.readInProgress = false;
        }
    }

/**
 * Calls attachDevice every 2 s after a 300 ms start delay, until it succeeds, a port is open or
 * close() was called. A false return while another attach runs just repeats the attempt.
 */
private class DeviceMonitor extends Thread
{
    /**
     * Becomes true when attachDevice succeeds, which ends the loop on its next check.
     */
    public boolean attached;

    public DeviceMonitor() {
        this.attached = false;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException ex) {

            ex.printStackTrace();

        }
        // keep trying to open the port until it is attached
        while (true) {

            if (this.attached) {
                break;
            }

            // Stops if the port was opened by another path, or the reader was stopped (close()).
            if (port != null || closing) {
                break;
            }

            // A successful attempt still sleeps 2 s before the loop sees attached and exits.
            this.attached = attachDevice();

            try {

                Thread.sleep(2000L);
            } catch (InterruptedException ex) {

                ex.printStackTrace();

            }
        }
    }
}
    }

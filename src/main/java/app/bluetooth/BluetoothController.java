/*
 * Talks to a classic Bluetooth card reader over an RFCOMM serial socket. connect picks a bonded
 * device by name prefix for the current model, opens the socket and sets the shared active flag;
 * every I/O method refuses to run until then, and disconnect undoes it. Commands go out through
 * transceive or sendCommand. Replies are read either inside transceive or by waitForResponse. Card
 * data is collected by a background PollingThread that calls readData until a frame arrives or its
 * pass budget runs out. The busy flag keeps these from using the streams at once, and results go
 * to the static callback host.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import app.packet.PacketParser;

import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.comm.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BluetoothController extends Activity {
    /**
     * Static, so each new controller replaces the host for all instances; it is cast to
     * CardReader.BluetoothCallback wherever it is used, so the host passed in must be one.
     */
    public static ReaderHost callback;
    public InputStream inputStream = null;

    public OutputStream outputStream = null;

    public BluetoothAdapter adapter;
    public BluetoothDevice device = null;
    public Context context = null;
    public BluetoothSocket socket = null;
    /**
     * Set while a poll, transceive or sendCommand owns the streams; startPolling, transceive and
     * sendCommand refuse to start while it is set.
     */
    public boolean busy = false;
    public BroadcastReceiver receiver = null;
    /**
     * Static and shared by all instances; set only after connect obtained both streams and cleared
     * by disconnect, so every I/O method returns early while it is false.
     */
    public static boolean active;
    public int pollCount = 0;
    public boolean receiverRegistered = false;
    public byte[] commandBuffer;
    /**
     * Limit on polling passes, not milliseconds; PollingThread reports a swipe timeout once
     * pollCount reaches it.
     */
    public int timeout;

    public PollingThread pollingThread = null;
    public byte[] readBuffer;
    public Set<BluetoothDevice> bondedDevices;

    public BluetoothController(Context context, ReaderHost host, ReaderCallback readerCallback)  {
        this.context = context;
        callback = host;
        commandBuffer = new byte[1024];
        timeout = 200;
    }

    /**
     * Only raises the thread's stop flag, so a readData call already under way still finishes;
     * busy is cleared at once, which lets a new startPolling or transceive begin before the old
     * thread has ended.
     */
    public void stopPolling() {
        Logger.logInfo("SDK::BT Controller", "SDK stops polling card data from reader.");
        if (pollingThread != null) {
            pollingThread.stopRequested = true;
        }
        busy = false;
    }

    /**
     * Returns false without side effects when not connected or busy; otherwise starts a fresh
     * thread with pollCount reset to zero.
     */
    public boolean startPolling() {
        if (!active || busy) {
            return false;
        }
        Logger.logInfo("SDK::BT Controller", "SDK starts polling card data from reader.");
        // Asks any earlier thread to stop so two pollers don't read the same stream.
        if (pollingThread != null) {
            pollingThread.stopRequested = true;
        }
        pollingThread = new PollingThread();
        busy = true;
        pollCount = 0;
        pollingThread.start();
        return true;
    }

    /**
     * Returns true at once if already connected; returns false when there is no adapter, Bluetooth
     * is off, or there is no device to use.
     */
    public boolean connect() {
        boolean err;
        if (active) {
            return true;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (this.adapter == null) {
            return false;
        }
        if (!this.adapter.isEnabled()) {
            return false;
        }
        // For these two models the device is the first bonded device whose name starts with the
        // model's prefix. For any other model the device field is used as already set, and null
        // there means failure below.
        if ((ReaderUtils.currentDevice == DeviceModel.DEVICE_BTPAY) || (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTMAG)) {
            this.device = null;
            this.bondedDevices = this.adapter.getBondedDevices();

            String prefix = null;
            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTPAY) {
                prefix = "BTPay";

            } else if (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTMAG) {
                prefix = "BT MAG";
            }

            Iterator i = this.bondedDevices.iterator();
            while (i.hasNext()) {
                BluetoothDevice d = (BluetoothDevice) i.next();
                if (d.getName() != null && d.getName().startsWith(prefix)) {
                    this.device = d;
                    break;
                }
            }
        }
        if (device == null) {
                return false;
        }

        UUID SPP_UUID = UUID
                .fromString("00001101-0000-1000-8000-00805f9b34fb");
        err = false;
        try {
            // connect blocks until the link is up or throws; an IOException from either call
            // counts as failure.
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException e) {
            err = true;
        }
        // On failure the half-open socket is closed and all link fields are cleared, so a later
        // connect starts over.
        if (err) {
            inputStream = null;
            outputStream = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            socket = null;
        } else {
            try {
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
                active = true;
            } catch (IOException e) {
                inputStream = null;
                outputStream = null;
            }
        }
        return !err;
    }

    /**
     * Unregisters the receiver only if registerReceivers ran, then closes the socket and clears
     * the streams when connected; errors while closing are ignored.
     */
    public void disconnect() {
        Logger.logInfo("SDK::BT Controller", "A Broadcast receiver unregistered.");
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
        }
        if (active) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
            }
            socket = null;
            inputStream = null;
            outputStream = null;
            active = false;
            active = false;
        }
        System.gc();
        receiverRegistered = false;
    }

    /**
     * Reads one frame into buffer and returns its payload length. It returns 0 when not connected,
     * when nothing is waiting after a 300 ms pause, on a read error, or when the data is not a
     * valid frame. For DEVICE_BTMAG the payload is the frame without its first and last bytes; for
     * other models it is the declared length after a 3-byte header.
     */
    public int readData(byte[] buffer) {
        int numRead = 0;
        if (!active) {
            return 0;
        }
        readBuffer = new byte[1024];
        try {
            Thread.sleep(300);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        int av = 0;
        try {
            av = inputStream.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (av == 0) {
            return 0;
        }
        byte[] frame;
        int got = 0;
        while (true) {
            try {
                // Each read appends at offset got, so a frame that arrives in pieces is rebuilt in
                // readBuffer; the 150 ms pause gives the next piece time to come.
                av = inputStream.read(readBuffer, got, readBuffer.length - got);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            // A closed stream, a full buffer or data not starting with the start byte ends the
            // read; short pieces are joined until a BTPay frame holds the length it gives.
            if (av <= 0 || readBuffer[0] != 2) {
                return 0;
            }
            got += av;
            av = got;
            // A frame is complete once more than 5 bytes are held and, except for DEVICE_BTMAG,
            // the total covers the 3-byte header plus the little-endian length in bytes 1 and 2.
            // For example, bytes 2, 0x10, 0x00 declare 16 bytes, so the loop waits for 19.
            if (av > 5 && (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTMAG || av >= 3 + (readBuffer[1] & 0xFF) + (readBuffer[2] & 0xFF) * 256)) {
                frame = readBuffer;
                if (frame[0] == 2) {
                    break;
                }
            }
        }

        if (av <= 0) {
            return 0;
        }
        byte[] tmp;
        if (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTMAG) {
            // Drops the leading start byte and one trailing byte; for example, 12 bytes read give
            // 10 bytes copied from index 1.
            numRead = av - 2;
            System.arraycopy(frame, 1, buffer, 0, numRead);
        } else {
            numRead = (frame[1] & 0xFF) + ((frame[2] & 0xFF) * 256);
            // Rejects a declared length longer than the frame buffer or the caller's buffer before
            // copying.
            if (numRead > frame.length - 3 || numRead > buffer.length) {
                return 0;
            }
            System.arraycopy(frame, 3, buffer, 0, numRead);

            tmp = new byte[numRead];
            System.arraycopy(readBuffer, 3, tmp, 0, numRead);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }

        return numRead;
    }


    /**
     * Writes command and waits for one reply, returning a copy of it and also passing it to the
     * CardReader listener. Returns null when not connected, when busy, or when no reply came.
     * timeout is in seconds.
     */
    public byte[] transceive(byte[] command, int timeout) {
        if (!active || busy) {
            Logger.logInfo("SDK::BT Controller", "Failed to send a command: ");
            return null;
        }
        busy = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        long startTime = System.currentTimeMillis();
        int available = 0;
        byte[] buf = new byte[BUF_SIZE];
        // Throws away bytes already waiting so an earlier reply is not taken for this one.
        drainStream(inputStream);
        try {
            outputStream.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e12) {
            e12.printStackTrace();
        }

        // The window is timeout plus 3 seconds, so timeout 5 gives 8000 ms, counted from before
        // the second 300 ms pause. With timeout 0 each pass that does not break resets startTime,
        // so the wait ends only on a reply that breaks the loop.
        while (((System.currentTimeMillis() - startTime) < ((timeout + 3) * 1000))) {
            try {
                available = inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (available > 0) {
                try {
                    // Each read fills buf from index 0, so only the most recent chunk is kept;
                    // available holds its length, or 0 if this pass found nothing waiting.
                    available = inputStream.read(buf);

                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }

            if (ReaderUtils.currentDevice == DeviceModel.DEVICE_BTPAY) {
                if (available > 0) {

                    // For DEVICE_BTPAY only a chunk starting with byte 2 whose fourth byte is 6 or
                    // 21 ends the wait; any other data is passed over, and the loop sleeps 700 ms
                    // and polls again.
                    if (buf[0] == 2) {
                        if ((buf[3] != 6) && (buf[3] != 21)) {
                            try {
                                Thread.sleep(700);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                            if (timeout == 0) {
                                startTime = System.currentTimeMillis();
                            }
                        } else {
                            break;
                        }

                    } else {

                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        if (timeout == 0) {
                            startTime = System.currentTimeMillis();
                        }
                    }

                } else {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    if (timeout == 0) {
                        startTime = System.currentTimeMillis();
                    }
                }

            } else {
                // Other models accept the first chunk of any content.
                if (available > 0) {
                    break;
                }
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                if (timeout == 0) {
                    startTime = System.currentTimeMillis();
                }
            }
        }
        // Discards whatever follows the accepted chunk so it doesn't leak into the next exchange.
        drainStream(inputStream);
        if (available <= 0) {
            busy = false;
            return null;
        }

        // Found the packet now
        byte[] tmp = new byte[available];
        System.arraycopy(buf, 0, tmp, 0, available);

        busy = false;

        Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(tmp));

        CardReader.getListener(((CardReader.BluetoothCallback) callback).cardReader).onResponse(tmp, true);
        return tmp;
    }

    private static final int BUF_SIZE = 2048;

    /**
     * Background loop started by startPolling. It calls readData until it gets a frame, is asked
     * to stop, or has made timeout passes, and clears busy and CardReader.readInProgress however
     * it ends.
     */
    private class PollingThread extends Thread {
        public boolean stopRequested = false;

        @Override
        public void run() {
            int av = 0;
            // While connected, each pass takes at least 500 ms (two 100 ms pauses plus the 300 ms
            // wait inside readData), so the default 200 passes last at least 100 seconds.
            while ((pollCount < timeout) && !stopRequested) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                av = readData(commandBuffer);
                if (av > 0) {
                    stopRequested = true;
                    ReaderResult rr = new ReaderResult();
                    byte[] tmp = new byte[av];
                    System.arraycopy(commandBuffer, 0, tmp, 0, av);
                    // Chooses the parser by layout. Start byte 2 with a listed code at index 3
                    // goes to parseEnhanced, the same pattern shifted one byte right goes to
                    // parseEnhancedSkipFirst, and anything else is parsed as track data.
                    if (tmp[0] == 2 && (tmp[3] == -128 || tmp[3] == -127 || tmp[3] == -125 || tmp[3] == -124 || tmp[3] == -123 || tmp[3] == -122 || tmp[3] == -64)) {
                        PacketParser.parseEnhanced(tmp, rr);
                    } else if (tmp[1] == 2 && (tmp[4] == -128 || tmp[4] == -127 || tmp[4] == -125 || tmp[4] == -124 || tmp[4] == -123 || tmp[4] == -122 || tmp[4] == -64)) {
                        PacketParser.parseEnhancedSkipFirst(tmp, rr);
                    } else {
                        PacketParser.parseTracks(tmp, rr);
                    }
                    Logger.logInfo("SDK::BT Controller", "got: " + ReaderUtils.describeBytes(commandBuffer));

                    ((CardReader.BluetoothCallback) callback).onCardData(rr);
                    break;
                }
                pollCount++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
            // Only a run that used up its passes reports a timeout; a stop request or a card read
            // does not.
            if (pollCount >= timeout) {
                stopRequested = true;
                ((CardReader.BluetoothCallback) callback).onSwipeTimeout();
            }
            busy = false;
            CardReader.readInProgress = false;
        }
    }

    /**
     * Discards one read of up to BUF_SIZE bytes if any are waiting; anything beyond that stays in
     * the stream.
     */
    public final void drainStream(InputStream is) {
        int available = 0;
        byte[] buf = new byte[BUF_SIZE];
        try {
            available = is.available();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (available > 0) {
            try {
                is.read(buf);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Waits up to timeout seconds from the caller's startTime for one reply, polling every 300 ms.
     * On success it stores the reply without its first 3 and last 3 bytes in callbackData.data and
     * passes it to the host. Returns false when not connected, cancelled or timed out, or when the
     * reply has 6 bytes or fewer.
     */
    public boolean waitForResponse(int timeout, long startTime, ResponseBuffer callbackData) {
        int available = 0;
        if (!active) {
            return false;
        }
        callbackData.data = new byte[3]; // reset local command buffer
        // On any false return, callers see this 3-byte placeholder in callbackData.data.
        callbackData.data[1] = 0x0D;
        byte[] buf = new byte[BUF_SIZE];
        long now = System.currentTimeMillis();
        available = 0;
        while (((now - startTime) <= timeout * 1000)) {
            // Cancel and abort are honoured only while CardReader.awaitingDeviceReply is set; this
            // exit leaves that flag set, while every later path clears it.
            if (CardReader.awaitingDeviceReply && ( CardReader.cancelled ||  CardReader.aborted)) {
                Log.i("SDK::BT Controller", "## Transaction Cancelled ");
                return false;
            }
            try {
                available = inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (available > 0) {
                try {
                    available = inputStream.read(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (available > 0) {
                break;
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            now = System.currentTimeMillis();
        }

        drainStream(inputStream);
        CardReader.awaitingDeviceReply = false;
        if (now - startTime > timeout * 1000) {
            return false;
        }
        if (available <= 0) {
            return false;
        }

        // Needs more than the 6 framing bytes; for example, a 10-byte read yields 4 bytes copied
        // from index 3.
        if (available <= 6) {
            return false;
        }
        callbackData.data = null;
        callbackData.data = new byte[available - 6];

        System.arraycopy(buf, 3, callbackData.data, 0, available - 6);
        Logger.logInfo("**getResponse**", ReaderUtils.bytesToHex(callbackData.data));
        ((CardReader.BluetoothCallback)callback).onResponse(callbackData.data);
        return true;
    }


    /**
     * Writes command after a 300 ms pause and a drain, without reading any reply; it always
     * returns null, and busy is held only for the duration of the write.
     */
    public byte[] sendCommand(byte[] command, int timeout) {
        if (!active || busy) {
            Logger.logInfo("SDK::BT Controller", "Failed to send a command: ");
            return null;
        }
        busy = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        drainStream(inputStream);
        try {
            outputStream.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        busy = false;
        return null;
    }


    /**
     * One receiver instance handles device-found, ACL-connected and ACL-disconnected broadcasts;
     * setting receiverRegistered makes disconnect unregister it.
     */
    public void registerReceivers() {
        Logger.logInfo("SDK::BT Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
        receiver = new DeviceFoundReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(receiver, filter2);
        context.registerReceiver(receiver, filter3);
        receiverRegistered = true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isReceiverRegistered() {
        return receiverRegistered;
    }
}

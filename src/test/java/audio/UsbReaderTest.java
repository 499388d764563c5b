/*
 * Exercises the USB HID reader path. connect plugs a UsbHidReader in, builds an SdkTask with a
 * Listener, and then grants the permission the UsbController asked for; the controller already
 * holds a connection at that point, but the SDK reports connected only after the grant. The
 * Listener keeps only ready, stopped and the last card, in volatile fields that waitFor, taken
 * from AppTest, polls while idling the main looper. The tests cover a swipe, detach and re-plug, a
 * reply stuck in a pending status, and parsing card data without any device.
 */
package audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brirato.brirato.AppTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

import app.packet.PacketParser;
import app.tlv.AudioConfig;
import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.EmvData;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.tlv.SdkTask;
import app.tlv.TransactionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import standin.ShadowHidConnection;
import standin.UsbHidReader;

/** A card read on a USB HID reader through SdkTask, CardReader and the USB transport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowHidConnection.class)
public class UsbReaderTest {
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2709101000000000000?";
    static final String TRACK2 = ";4111111111111111=27091010000000000000?";

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets a fresh device; a test that needs another product id must replace it
     * before connect plugs it in.
     */
    UsbHidReader device = new UsbHidReader(13616);
    final Listener listener = new Listener();
    SdkTask sdk;

    @Test
    public void swipeArrivesAsReaderResult() throws Exception {
        connect(DeviceModel.DEVICE_VP3300_USB);
        CardReader reader = SdkTask.reader;
        reader.handler.post(reader.swipeStarter);
        // One idle runs the posted swipeStarter before the track data is sent.
        shadowOf(Looper.getMainLooper()).idle();
        device.swipe(TRACK1, TRACK2);
        waitFor(() -> listener.card != null);
        assertEquals(0, listener.card.statusCode);
        assertEquals(TRACK1, listener.card.track1);
        assertEquals(TRACK2, listener.card.track2);
    }

    @Test
    public void detachEndsTheConnection() throws Exception {
        connect(DeviceModel.DEVICE_VP3300_USB);
        UsbController controller = SdkTask.reader.usbReader.reader;
        // The connection object is kept so the re-plug check can detect a new connection by
        // identity rather than by null.
        UsbDeviceConnection before = controller.connection;
        device.unplug(context);
        waitFor(() -> listener.stopped);
        assertFalse(sdk.isConnected());
        // plugged back in: the monitor the detach started finds the reader again (and ends)
        device.plugIn(context);
        // This fails at waitFor's 15 s limit if the monitor never opens a new connection.
        waitFor(() -> controller.connection != before);
    }

    @Test
    public void pendingStatusStillEndsTheWaitAtItsTimeout() throws Exception {
        device = new UsbHidReader(0); // the product id the reader core gives a NEO2
        connect(DeviceModel.DEVICE_NEO2_USB);
        // the NEO2 answers "pending" (61 01) for longer than the caller waits
        for (int i = 0; i < 30; i++) device.send(ReaderUtils.buildViVoFrame((byte) 0x61, (byte) 0x01, new byte[0]));
        CardReader.cancelled = false; // as a transaction's start clears it
        long start = System.currentTimeMillis();
        assertFalse(SdkTask.reader.usbReader.readResponse(1, start, new ResponseBuffer(), true));
        // Under 2000 ms shows the pending replies did not keep pushing the deadline back.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    /**
     * An Augusta's card data as UsbController parses it: the reply to its card-data request (status,
     * then a non-ISO swipe frame with a byte between the tracks), and EMV data holding only DFEE23.
     */
    @Test
    public void augustaCardDataParses() {
        // currentDevice is static, so it is saved and restored in finally to keep the Augusta
        // setting out of other tests.
        DeviceModel before = ReaderUtils.currentDevice;
        ReaderUtils.setCurrentDevice(DeviceModel.DEVICE_AUGUSTA);
        try {
            byte[] t1 = TRACK1.getBytes(), t2 = TRACK2.getBytes();
            // Layout: a 14-byte header whose bytes 9 and 10 hold the two track lengths, then t1
            // from byte 14, one byte left zero at 14 + t1.length, then t2 from 15 + t1.length;
            // each length takes a single header byte.
            byte[] reply = new byte[15 + t1.length + t2.length];
            System.arraycopy(new byte[]{2, 0, 0, 0, 2, 0, 0, (byte) 0x83, 0, (byte) t1.length, (byte) t2.length, 0, 3, 0}, 0, reply, 0, 14);
            System.arraycopy(t1, 0, reply, 14, t1.length);
            System.arraycopy(t2, 0, reply, 15 + t1.length, t2.length);
            ReaderResult card = new ReaderResult();
            PacketParser.parseDevice(reply, card);
            assertEquals(TRACK1, card.track1);
            assertEquals(TRACK2, card.track2);

            byte[] emv = new byte[24];
            // Index 6 holds 17 and exactly 17 bytes follow it (24 − 7), all zero, so the tag
            // brings no data and payload must come out empty.
            System.arraycopy(new byte[]{0, (byte) 0xDF, (byte) 0xEE, 0x23, (byte) 0x82, 0, 17}, 0, emv, 0, 7);
            ReaderResult result = new ReaderResult();
            ReaderUtils.parseMsrData(emv, result);
            assertArrayEquals(new byte[0], result.payload);
        } finally {
            ReaderUtils.setCurrentDevice(before);
        }
    }

    /** Plugs the reader in, sets the USB model and lets the permission broadcast connect it. */
    void connect(DeviceModel model) throws Exception {
        // Order matters: the device must be attached before setDeviceType so the controller can
        // open it, and the permission can only be granted once controller.permissionIntent exists.
        device.plugIn(context);
        sdk = new SdkTask(listener, context);
        assertTrue(sdk.setDeviceType(model));
        UsbController controller = SdkTask.reader.usbReader.reader;
        waitFor(() -> controller.connection != null);
        // Still disconnected here: having a connection is not enough without the permission.
        assertFalse(sdk.isConnected());
        device.grantPermission(context, controller.permissionIntent);
        waitFor(() -> listener.ready);
        assertTrue(sdk.isConnected());
    }

    /**
     * Only three callbacks keep state; the fields are volatile so a write from a reader thread is
     * seen by the polling test thread.
     */
    static class Listener implements TransactionListener {
        volatile boolean ready;
        volatile boolean stopped;
        volatile ReaderResult card;

        @Override public void onReaderReady() { ready = true; }
        @Override public void onStopped() { stopped = true; }
        /**
         * Each card read overwrites the last, so a test sees the most recent result.
         */
        @Override public void onCardRead(ReaderResult result) { card = result; }
        @Override public void onResult(AudioConfig config) { }
        @Override public void onStatus(int progress) { }
        @Override public void notifyConnecting() { }
        @Override public void onRequestForInsert() { }
        @Override public void onTransactionCancelled() { }
        @Override public void onMessage(int code, String message) { }
        @Override public void onDisplay(int mode, String[] lines, int timeout) { }
        @Override public void onDisplay(int mode, String[] lines, int timeout, byte[] languages, byte displayMessage) { }
        @Override public void onEmvData(EmvData emvData) { }
        @Override public void onDataMessage(byte[] data, String message) { }
        @Override public void onResponse(byte[] data, boolean isIncoming) { }
        @Override public void onStatusCode(int code) { }
        @Override public void onEvent(int code) { }
    }
}

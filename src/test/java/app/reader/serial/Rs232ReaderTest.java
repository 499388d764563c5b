/*
 * Drives an RS-232 reader end to end under Robolectric. connect builds an SdkTask around a
 * recording proxy listener, sets the VP3300 COM model and waits for onReaderReady, with the
 * SerialReader plugged in either before or after so the reader's monitor thread must find it.
 * Every listener call lands in the shared calls list, which called() searches by method name.
 * waitFor polls while idling the main looper so posted work runs. The tests send a command, swipe
 * tracks, feed a reply in pieces through the device's toHost file, and check that reads leave
 * ioActive cleared before tearDown stops the reader.
 */
package app.reader.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.tlv.SdkTask;
import app.tlv.TransactionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AudioJackReader;
import standin.SerialReader;

/** A card read on an RS-232 reader through SdkTask, CardReader and the serial transport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Rs232ReaderTest {
    /**
     * Both strings go through swipe unchanged and must come back character for character in the
     * ReaderResult, so editing them changes what the assertions expect.
     */
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2709101000000000000?";
    static final String TRACK2 = ";4111111111111111=27091010000000000000?";

    /**
     * A copy-on-write list because listener calls may arrive on threads other than the test's
     * while called() iterates it; insertion order is kept, so called() sees the earliest call of
     * each name.
     */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * The proxy answers every TransactionListener method by recording its name and arguments;
     * returning null works only while those methods return void or objects, since a primitive
     * return type would make the proxy throw.
     */
    final TransactionListener listener = (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                // args is null for methods with no parameters, such as onReaderReady; called()
                // turns that into an empty array.
                calls.add(new Object[]{method.getName(), args});
                return null;
            });
    SerialReader device;
    SdkTask sdk;

    @Test
    public void swipeArrivesAsReaderResult() throws Exception {
        Rs232Reader reader = connect(true);
        // a command goes out in reports; the reader's answer is returned and reaches the listener
        byte[] frame = ReaderUtils.buildViVoFrame((byte) 0x29, (byte) 0, new byte[0]);
        // command holds the frame from index 1 on and leaves index 0 zero, so it is one byte
        // longer than the frame.
        byte[] command = new byte[frame.length + 1];
        System.arraycopy(frame, 0, command, 1, frame.length);
        byte[] reply = reader.link.sendCommand(command, 0);
        // called() returns the first onResponse recorded, so this holds only if no earlier
        // onResponse, for instance during connect, carried other bytes.
        assertArrayEquals(reply, (byte[]) called("onResponse")[0]);
        // Posting swipeStarter starts the swipe wait as a transaction would; the swipe is written
        // only once responseReader exists, so the track data has a reader waiting for it.
        SdkTask.reader.handler.post(SdkTask.reader.swipeStarter);
        waitFor(() -> reader.link.responseReader != null);
        device.swipe(TRACK1, TRACK2);
        waitFor(() -> called("onCardRead") != null);
        ReaderResult card = (ReaderResult) called("onCardRead")[0];
        assertEquals(0, card.statusCode);
        assertEquals(TRACK1, card.track1);
        assertEquals(TRACK2, card.track2);
    }

    @Test
    public void noCardIsSwipeTimeout() throws Exception {
        Rs232Reader reader = connect(true);
        // Fewer retries shorten the wait before the reader gives up on a card that never comes.
        reader.link.maxRetries = 3;
        assertTrue(reader.enableSwipe());
        waitFor(() -> called("onEvent") != null);
        // The event code is compared exactly, so renumbering events breaks this test.
        assertEquals(24, called("onEvent")[0]);
        assertNull(called("onCardRead"));
    }

    @Test
    public void replyArrivingInPiecesIsReadWholeAndNoReplyLeavesNoReadInFlight() throws Exception {
        Rs232Reader reader = connect(true);
        byte[] data = new byte[120];
        // data[i] = i gives 120 distinct bytes, so a dropped or reordered piece shows up in the
        // array comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        byte[] frame = AudioJackReader.reply((byte) 0x29, data);
        // the reader's three 64-byte reports reach the port in pieces: 10 bytes, then up to 84, then the rest
        byte[] wire = new byte[192];
        // Each 63-byte chunk goes to offset 1 of its own 64-byte report: pos 0 to byte 1, pos 63
        // to byte 65, pos 126 to byte 129. Byte 0 of a report is 0xBF while more than 63 bytes
        // remain, else the count left, so the last report carries its real length and its unused
        // tail stays zero. The frame must fit in 3 × 63 = 189 bytes or the copy runs past wire.
        for (int pos = 0; pos < frame.length; pos += 63) {
            wire[pos / 63 * 64] = (byte) (frame.length - pos > 63 ? 0xBF : frame.length - pos);
            System.arraycopy(frame, pos, wire, pos / 63 * 64 + 1, Math.min(63, frame.length - pos));
        }
        Thread line = new Thread(() -> {
            // The stream opens in append mode so the writes add to what the device file already
            // holds; the 150 ms sleeps make readResponse see partial reports, with cuts 10 bytes
            // into report 0 and 20 bytes into report 1.
            try (FileOutputStream out = new FileOutputStream(device.toHost, true)) {
                out.write(wire, 0, 10);
                Thread.sleep(150);
                out.write(wire, 10, 74);
                Thread.sleep(150);
                out.write(wire, 84, 108);
            } catch (Exception e) {
                // An exception here ends only the writer thread; the test sees it through the
                // reply assertions.
                throw new RuntimeException(e);
            }
        });
        line.start();
        CardReader.cancelled = false; // as a transaction's start clears it
        ResponseBuffer response = new ResponseBuffer();
        // readResponse returns true only after the whole frame is in the buffer, which the next
        // line compares byte for byte.
        assertTrue(reader.readResponse(5, System.currentTimeMillis(), response, false));
        assertArrayEquals(frame, response.data);
        // Joining after the read makes sure the writer is done before the port is read again.
        line.join();

        // Nothing more is sent, so this read must time out and return false, and that failing path
        // must still clear ioActive.
        assertFalse(reader.readResponse(1, System.currentTimeMillis(), new ResponseBuffer(), false));
        assertNoReadInFlight(reader);
    }

    @Test
    public void listenedReadsLeaveNoReadInFlight() throws Exception {
        Rs232Reader reader = connect(true);
        // Both flags are static on CardReader, so the finally block resets them so that they
        // cannot leak into later tests.
        CardReader.emvDetected = CardReader.listenEnabled = true;
        try {
            listenOnePass(reader, false);
            assertNoReadInFlight(reader);
            listenOnePass(reader, true);
        } finally {
            CardReader.emvDetected = CardReader.listenEnabled = false;
        }
        // The card swiped in the second pass is reported asynchronously, so the check waits for
        // onCardRead before looking at the flag again.
        waitFor(() -> called("onCardRead") != null);
        assertNoReadInFlight(reader);
    }

    /** Lets the listener make one pass, a card swiped during it or none, and waits for it to end. */
    void listenOnePass(Rs232Reader reader, boolean swipe) throws Exception {
        assertTrue(reader.enableListen());
        SerialController.DataListener listener = reader.link.listenerThread;
        // cardInserted shows the listener thread has made a pass; clearing running then lets it
        // leave after its current pass, and a swipe written in between falls into that last pass.
        // join(3000) only bounds the wait and does not fail if the thread outlives it.
        waitFor(() -> CardReader.cardInserted);
        listener.running = false;
        if (swipe) device.swipe(TRACK1, TRACK2);
        listener.join(3000);
    }

    /** close() waits as long as a read is marked in flight; none may be left once reads end. */
    static void assertNoReadInFlight(Rs232Reader reader) {
        // The flag is read, then cleared, then asserted, so a failing assertion still lets
        // tearDown finish.
        boolean inFlight = reader.link.ioActive;
        reader.link.ioActive = false; // else tearDown's close would wait for ever
        assertFalse(inFlight);
    }

    @Test
    public void monitorStopsWithTheReaderAndFindsALaterPlug() throws Exception {
        // No plugIn happens before setDeviceType, so the monitor thread is left looking for the
        // reader; stopReader must end it within 3 s, and connect(false) then needs a new SdkTask's
        // monitor to find a later plug.
        device = new SerialReader();
        sdk = new SdkTask(listener, RuntimeEnvironment.getApplication());
        sdk.setDeviceType(DeviceModel.DEVICE_VP3300_COM);
        Thread monitor = SdkTask.reader.rs232Reader.link.monitor;
        assertTrue(monitor.isAlive());
        SdkTask.reader.rs232Reader.stopReader();
        monitor.join(3000);
        assertFalse(monitor.isAlive());
        connect(false);
    }

    /** Sets the RS-232 model with the reader plugged in before, or after (its monitor finds it). */
    Rs232Reader connect(boolean pluggedFirst) throws Exception {
        // An existing device is reused, so the monitor test's SerialReader carries into its own
        // connect call.
        if (device == null) device = new SerialReader();
        if (pluggedFirst) device.plugIn();
        sdk = new SdkTask(listener, RuntimeEnvironment.getApplication());
        assertTrue(sdk.setDeviceType(DeviceModel.DEVICE_VP3300_COM));
        if (!pluggedFirst) device.plugIn();
        waitFor(() -> called("onReaderReady") != null);
        assertTrue(sdk.isConnected());
        return SdkTask.reader.rs232Reader;
    }

    /** The arguments of the first call of that name, or null when there was none. */
    Object[] called(String name) {
        for (Object[] call : calls) {
            if (call[0].equals(name)) return call[1] == null ? new Object[0] : (Object[]) call[1];
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop fails on the check after the 501st sleep of 20 ms, about 10 s plus looper time;
        // each pass idles the main looper so posted callbacks can run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws Exception {
        // SdkTask.reader is static, so the reader is stopped here even when a test fails partway,
        // before the device is unplugged.
        SdkTask.reader.rs232Reader.stopReader();
        device.unplug();
    }
}

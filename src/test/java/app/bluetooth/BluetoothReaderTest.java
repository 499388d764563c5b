/*
 * Connects SdkTask to a bonded classic reader (the BtSppReader shadow) or to an LE reader
 * (BtLeReader). It checks that a swipe arrives as a ReaderResult with both tracks intact and that
 * a swipe timeout is event 24. It also covers links under split input, concurrent use and repeated
 * disconnects. attach builds the SdkTask and captures the static SdkTask.reader, connect waits for
 * onReaderReady, and startSwipe posts the reader's own swipe starter. The @After hook tears down
 * whichever transport was used and clears the static flags.
 */
package app.bluetooth;

import static com.brirato.brirato.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.SdkTask;
import app.tlv.TransactionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.AudioJackReader;
import standin.BtLeReader;
import standin.BtSppReader;

/** A card read on a classic (SPP) and an LE Bluetooth reader through SdkTask, CardReader and app.bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BtSppReader.class)
public class BluetoothReaderTest {
    /**
     * Full track strings with their sentinels; assertCard expects both back unchanged.
     */
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2709101000000000000?";
    static final String TRACK2 = ";4111111111111111=27091010000000000000?";

    /** The listener's calls by name: the last argument each was called with. */
    final Map<String, Object> calls = new ConcurrentHashMap<>();
    CardReader reader;

    /** The transports keep their state in statics: disconnect as the app would, clear the listen flags. */
    @After
    public void disconnect() {
        // Each test builds only one transport, so the other field is null.
        if (reader.bleReader != null) {
            reader.bleReader.disableListen();
            reader.bleReader.stopReader();
        }
        if (reader.bluetoothReader != null) {
            reader.bluetoothReader.reader.stopPolling();
            reader.bluetoothReader.stopListening();
        }
        // These static flags outlive the test instance, so if left set they would carry into the
        // next test.
        CardReader.emvDetected = CardReader.listenEnabled = false;
    }

    @Test
    public void classicSwipeArrivesAsReaderResult() throws Exception {
        BtSppReader device = BtSppReader.bond("BTPay 0001");
        connect(DeviceModel.DEVICE_BTPAY);
        startSwipe();
        device.swipe(TRACK1, TRACK2);
        assertCard();
    }

    @Test
    public void classicSwipeTimesOut() {
        BtSppReader.bond("BTPay 0001");
        connect(DeviceModel.DEVICE_BTPAY);
        // The timeout is shortened so it fires within waitFor's wait.
        reader.bluetoothReader.reader.timeout = 2;
        startSwipe();
        waitFor(() -> calls.containsKey("onEvent"));
        assertEquals(24, calls.get("onEvent"));
        // A timeout must end the swipe without any card read.
        assertFalse(calls.containsKey("onCardRead"));
    }

    /** The swipe reaches the phone in pieces: the start byte, the length and some data, the rest. */
    @Test
    public void classicSwipeInPiecesArrivesAsReaderResult() throws Exception {
        BtSppReader device = BtSppReader.bond("BTPay 0001");
        connect(DeviceModel.DEVICE_BTPAY);
        startSwipe();
        byte[] frame = AudioJackReader.swipeFrame(TRACK1, TRACK2);
        PipedOutputStream link = shadowOf(device.socket).getInputStreamFeeder();
        // The start byte arrives alone and the link stays quiet for 800 ms, so the reader has to
        // wait for the rest instead of dropping a partial frame.
        link.write(2);
        link.flush();
        Thread.sleep(800);
        // The length goes low byte first, and each cast keeps 8 bits; e.g. a 300-byte frame is
        // sent as 0x2C, 0x01.
        link.write(new byte[]{(byte) frame.length, (byte) (frame.length >> 8)});
        // The frame is split after 10 bytes with a 300 ms gap, so reassembly has to span separate
        // reads.
        link.write(frame, 0, 10);
        link.flush();
        Thread.sleep(300);
        link.write(Arrays.copyOfRange(frame, 10, frame.length));
        link.flush();
        assertCard();
    }

    /** A command and a swipe do not share the link: each is refused while the other runs. */
    @Test
    public void classicCommandAndSwipeTakeTurns() throws Exception {
        BtSppReader.bond("BTPay 0001");
        connect(DeviceModel.DEVICE_BTPAY);
        BluetoothController controller = reader.bluetoothReader.reader;
        byte[] command = {2, 1, 0, 0x52, 0x52, 3};
        Thread sending = new Thread(() -> controller.transceive(command, 1));
        sending.start();
        // The 100 ms pause gives the command time to hold the link, so polling is refused while
        // the command runs.
        Thread.sleep(100);
        assertFalse(controller.startPolling());
        sending.join();
        startSwipe();
        // Once the swipe holds the link, a command gets null and a second startPolling is refused
        // too.
        assertNull(controller.transceive(command, 1));
        assertFalse(controller.startPolling());
    }

    /** Another bonded device whose name the phone does not know yet is passed over; disconnecting twice is harmless. */
    @Test
    public void classicConnectsBesideANamelessDeviceAndDisconnectsTwice() {
        BtSppReader.bond("BTPay 0001");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The nameless device comes first in the LinkedHashSet, so connecting has to pass over it
        // before it reaches the named reader.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(adapter.getRemoteDevice("02:00:00:00:00:09")));
        bonded.addAll(adapter.getBondedDevices());
        shadowOf(adapter).setBondedDevices(bonded);
        connect(DeviceModel.DEVICE_BTPAY);
        reader.bluetoothReader.reader.disconnect();
        // The second disconnect must not throw.
        reader.bluetoothReader.reader.disconnect();
        assertFalse(reader.bluetoothReader.isReady());
    }

    @Test
    public void leSwipeArrivesAsReaderResult() {
        BtLeReader device = new BtLeReader("VP3300 BT 0001");
        connect(DeviceModel.DEVICE_VP3300_BT);
        startSwipe();
        device.swipe(TRACK1, TRACK2);
        assertCard();
        // Powering off must reach the listener as onStopped and leave the reader disconnected.
        device.powerOff();
        waitFor(() -> calls.containsKey("onStopped"));
        assertFalse(reader.isConnected());
    }

    /** The reader is out of range: the link never comes up. Disconnecting closes the GATT opened for it, twice is harmless. */
    @Test
    public void leDisconnectClosesALinkThatNeverCameUp() {
        BtLeReader device = new BtLeReader("VP3300 BT 0001");
        // An interceptor that does nothing keeps the GATT connection from ever completing, so
        // onReaderReady never comes and attach is used instead of connect.
        shadowOf(device.device).setGattConnectionInterceptor(gatt -> { });
        attach(DeviceModel.DEVICE_VP3300_BT);
        // gatt becomes non-null once the connect attempt has opened a GATT object.
        waitFor(() -> reader.bleReader.reader.gatt != null);
        BluetoothGatt gatt = reader.bleReader.reader.gatt;
        reader.bleReader.reader.disconnect();
        reader.bleReader.reader.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
    }

    void connect(DeviceModel model) {
        SdkTask sdk = attach(model);
        waitFor(() -> calls.containsKey("onReaderReady"));
        assertTrue(sdk.isConnected());
    }

    SdkTask attach(DeviceModel model) {
        TransactionListener listener = (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                    // ConcurrentHashMap rejects null values, so calls without arguments are stored
                    // as an empty string; only the last argument for each method name is kept.
                    calls.put(method.getName(), args == null ? "" : args[0]);
                    return null;
                });
        Application context = RuntimeEnvironment.getApplication();
        SdkTask sdk = new SdkTask(listener, context);
        // The SdkTask constructor leaves the new reader core in the static SdkTask.reader, which
        // is read here for the helpers and the teardown.
        reader = SdkTask.reader;
        assertTrue(sdk.setDeviceType(model));
        return sdk;
    }

    void startSwipe() {
        reader.handler.post(reader.swipeStarter);
        // Idling the main looper runs the posted swipeStarter at once, which the startStatus check
        // relies on; 0 is the expected start status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reader.startStatus);
    }

    void assertCard() {
        waitFor(() -> calls.containsKey("onCardRead"));
        ReaderResult card = (ReaderResult) calls.get("onCardRead");
        assertEquals(0, card.statusCode);
        assertEquals(TRACK1, card.track1);
        assertEquals(TRACK2, card.track2);
    }
}

package app.bluetooth;

import static com.brirato.brirato.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.BtLeReader;
import standin.BtSppReader;

/** J27: a card read on a classic (SPP) and an LE Bluetooth reader through SdkTask, CardReader and app.bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BtSppReader.class)
public class BluetoothReaderTest {
    static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2709101000000000000?";
    static final String TRACK2 = ";4111111111111111=27091010000000000000?";

    /** The listener's calls by name: the last argument each was called with. */
    final Map<String, Object> calls = new ConcurrentHashMap<>();
    CardReader reader;

    /** The transports keep their state in statics: disconnect as the app would, clear the listen flags. */
    @After
    public void disconnect() {
        if (reader.bleReader != null) {
            reader.bleReader.disableListen();
            reader.bleReader.stopReader();
        }
        if (reader.bluetoothReader != null) {
            reader.bluetoothReader.reader.stopPolling();
            reader.bluetoothReader.stopListening();
        }
        CardReader.emvDetected = CardReader.cancelled2 = false;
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
        reader.bluetoothReader.reader.timeout = 2;
        startSwipe();
        waitFor(() -> calls.containsKey("onEvent"));
        assertEquals(24, calls.get("onEvent"));
        assertFalse(calls.containsKey("onCardRead"));
    }

    @Test
    public void leSwipeArrivesAsReaderResult() {
        BtLeReader device = new BtLeReader("VP3300 BT 0001");
        connect(DeviceModel.DEVICE_VP3300_BT);
        startSwipe();
        device.swipe(TRACK1, TRACK2);
        assertCard();
        device.powerOff();
        waitFor(() -> calls.containsKey("onStopped"));
        assertFalse(reader.isConnected());
    }

    void connect(DeviceModel model) {
        TransactionListener listener = (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                    calls.put(method.getName(), args == null ? "" : args[0]);
                    return null;
                });
        Application context = RuntimeEnvironment.getApplication();
        SdkTask sdk = new SdkTask(listener, context);
        reader = SdkTask.reader;
        assertTrue(sdk.setDeviceType(model));
        waitFor(() -> calls.containsKey("onReaderReady"));
        assertTrue(sdk.isConnected());
    }

    void startSwipe() {
        reader.handler.post(reader.swipeStarter);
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

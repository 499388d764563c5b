/*
 * Exercises the audio-jack reader with AudioJackReader shadowing the device. The first test runs
 * the whole app, from login and auto config to a swiped card filling the sale screen. The other
 * tests use a bare SdkTask whose listener is a proxy that records every call. Reader state lives
 * in the static SdkTask.reader, so the @After hook stops its task and reading to keep tests apart.
 * await advances both the main looper's clock and real time, because the reader runs its own
 * listener thread.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brirato.brirato.AppTest;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;
import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;
import com.brirato.brirato.activities.creditcard.AppSignatureActivity;
import com.brirato.brirato.swiper.SwiperAppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.tlv.AudioConfig;
import app.tlv.DeviceModel;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.SdkTask;
import app.tlv.TrackParser;
import app.tlv.TransactionListener;
import standin.AudioJackReader;

/** A card swiped on the audio-jack reader stand-in, and the swipe read's failure rules. */
@Config(shadows = AudioJackReader.class)
public class AudioJackTest extends AppTest {

    @Before
    public void plugInReader() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the reader is plugged in and before any activity
        // starts, so the app's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioJackReader.plugIn(app);
    }

    @After
    public void unplug() {
        // The reader is null when a test never built one; otherwise the next test would inherit a
        // running task and read loop.
        if (SdkTask.reader != null) {
            SdkTask.reader.taskManager.stopTask();
            SdkTask.reader.commManager.stopReading();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time; after 1500
        // rounds, at least 30 s of real time, the test fails. Delayed main-thread posts fire on
        // the fake clock, while the sleep lets the reader's threads run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1500) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void swipedCardReachesTheSale() {
        AppHomeScreenActivity home = login("merchant", "merchant123");
        SwiperAppContext app = (SwiperAppContext) home.getApplication();
        // no profile for this phone: the bundled XML has none either, so auto config finds the line settings
        await(() -> app.getString(R.string.swiper_found_message).equals(app.getStatusMessage()));

        Intent intent = new Intent(app, AppCreditCardInfoActivity.class).putExtra("total_amount", "12.34");
        AppCreditCardInfoActivity card = Robolectric.buildActivity(AppCreditCardInfoActivity.class, intent).setup().get();
        // No frame is sent until AudioJackReader.armed is true. Before each bad frame the loop
        // below resets it, so seeing it true again shows that a new read has started.
        await(() -> AudioJackReader.armed);
        await(() -> app.getString(R.string.connected_to_audio_swiper).equals(app.getStatusMessage()));
        // swipes that read badly (no card frame; no track 1) end the read; a new one starts
        byte[] noTrack1 = AudioJackReader.swipeFrame("", ";4111111111111111=3012?");
        noTrack1[8] = (byte) 0x82; // track 1 not read
        // Both frames must fail: the raw text has no card frame and the edited frame lacks track
        // 1. After each one the status must return to connected with armed true again.
        for (byte[] bad : new byte[][]{"NOT A CARD".getBytes(), noTrack1}) {
            AudioJackReader.armed = false;
            AudioJackReader.sendFrame(bad);
            await(() -> AudioJackReader.armed && app.getString(R.string.connected_to_audio_swiper).equals(app.getStatusMessage()));
        }
        assertTrue(AudioJackReader.swipe("4111111111111111", "Jane Doe", EXPIRY));

        // The card number, expiry and cardholder fields are filled from the swipe; the name comes
        // back surname first and uppercased.
        await(() -> "4111111111111111".equals(((EditText) card.findViewById(R.id.id_credit_sale_info_swipe_text)).getText().toString()));
        assertEquals(EXPIRY, ((EditText) card.findViewById(R.id.id_credit_sale_info_mmyy_text)).getText().toString());
        assertEquals("DOE JANE", ((EditText) card.findViewById(R.id.id_credit_sale_info_cardholder_text)).getText().toString());
        next(card, AppSignatureActivity.class);
    }

    /** A bare reader core on the stand-in, its listener calls recorded by name. */
    List<Object[]> calls = new CopyOnWriteArrayList<>();

    SdkTask connectedReader() {
        // Every TransactionListener method is void, so the handler can return null. It keeps only
        // the method name and the first argument, or null for calls without arguments.
        TransactionListener listener = (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                });
        SdkTask sdk = new SdkTask(listener, RuntimeEnvironment.getApplication());
        sdk.setDeviceType(DeviceModel.DEVICE_VP3300_AJ);
        // connectWithProfile must accept a default AudioConfig; the reader counts as connected
        // only once onReaderReady is recorded.
        assertTrue(sdk.connectWithProfile(new AudioConfig()));
        await(() -> called("onReaderReady") != null);
        return sdk;
    }

    Object[] called(String name) {
        // Returns the earliest matching call, so a test clears calls before it waits for a second
        // call of the same name.
        for (Object[] call : calls) {
            if (call[0].equals(name)) return call;
        }
        return null;
    }

    @Test
    public void badFrameAndLineErrorAreFailedReads() {
        SdkTask sdk = connectedReader();
        sdk.reader.taskManager.startSwipeRead();
        AudioJackReader.sendFrame("NOT A CARD".getBytes());
        await(() -> called("onCardRead") != null);
        assertNotEquals(0, ((ReaderResult) called("onCardRead")[1]).statusCode);

        calls.clear();
        // The next read starts only once the failed read's task has ended, so startSwipeRead is
        // never issued over a running task.
        await(() -> sdk.reader.taskManager.currentTask == null);
        sdk.reader.taskManager.startSwipeRead();
        AudioJackReader.sendLineError();
        await(() -> called("onCardRead") != null);
        assertNotEquals(0, ((ReaderResult) called("onCardRead")[1]).statusCode);
    }

    @Test
    public void releaseStopsTheListener() throws InterruptedException {
        SdkTask sdk = connectedReader();
        Thread listener = sdk.reader.commManager.listenerThread;
        sdk.release();
        // The join is bounded, so a listener thread that keeps running fails the assert instead of
        // hanging the test.
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void swipeTimeoutIsEvent24() {
        SdkTask sdk = connectedReader();
        // The timeout is shortened so it fires well inside await's limit; 24 is the swipe timeout
        // code in TransactionListener.
        sdk.reader.taskManager.swipeTimeout = 1.0;
        sdk.reader.taskManager.startSwipeRead();
        await(() -> called("onEvent") != null);
        assertEquals(24, called("onEvent")[1]);
    }

    @Test
    public void toneSamplesHoldOnePeriod() {
        // 2400 Hz at 48 kHz: 20 stereo samples
        assertEquals(40, ReaderUtils.buildToneSamples(48000, 2400, 0).length);
    }

    /** Swiped track text: track 1 missing one sentinel, track 2, the loose form and text with no separator. */
    @Test
    public void trackTextParses() {
        TrackParser parser = new TrackParser();
        // Track 1 must parse without its leading %, and on the next line without its closing ?.
        assertTrue(parser.parseTrack1("B4111111111111111^DOE/JOHN^2709101000000000000?".getBytes()));
        assertTrue(parser.parseTrack1("%B4111111111111111^DOE/JOHN^2709101000000000000".getBytes()));
        // A fresh parser means accountNumber can only come from track 2.
        parser = new TrackParser();
        assertTrue(parser.parseTrack2(";4111111111111111=27091010000000000000?".getBytes()));
        assertEquals("4111111111111111", parser.accountNumber);
        assertTrue(parser.parseLooseTrack("%B4111111111111111^DOE/JOHN^2709101000000000000?".getBytes()));
        assertEquals("DOE ", parser.accountNumber);
        assertFalse(parser.parseLooseTrack(";4111111111111111=27091010000000000000?".getBytes()));
    }
}

// Stand-in for a classic Bluetooth (SPP) card reader, a BTPay, bonded to the phone. It is the
// shadow of its BluetoothDevice: the adapter (Robolectric's BluetoothAdapter shadow, switched on)
// lists it as bonded under its name, and the RFCOMM socket the app opens to it is a Robolectric
// BluetoothSocket whose streams are the reader's end of the link. A card given to it goes out on
// the socket as one write: its swipe frame (the enhanced MSR frame, AudioJackReader.swipeFrame)
// inside the BTPay envelope 02, length low, length high. Use: @Config(shadows = BtSppReader.class).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class BtSppReader extends ShadowBluetoothDevice {
    /** The socket the app opened to the reader, null before. */
    public volatile BluetoothSocket socket;

    /** Switches Bluetooth on and bonds a reader named name to the phone. */
    public static BtSppReader bond(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("02:00:00:00:00:01");
        BtSppReader reader = Shadow.extract(device);
        reader.setName(name);
        reader.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return reader;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // The uuid is ignored, so any UUID yields the reader's socket; on Android it names the
        // service record that connect() looks up, and an unknown one makes connect() fail.
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        return socket;
    }

    /** A card swiped through the reader. */
    public void swipe(String track1, String track2) throws IOException {
        byte[] frame = AudioJackReader.swipeFrame(track1, track2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, (byte) frame.length, (byte) (frame.length >> 8)});
        out.write(frame);
        shadowOf(socket).getInputStreamFeeder().write(out.toByteArray());
    }
}

// Stand-in for a Bluetooth LE card reader (a VP3300 BT) bonded to the phone, on Robolectric's
// BluetoothAdapter, BluetoothDevice and BluetoothGatt shadows. When the app opens a GATT link to
// it, it offers a UART service (write characteristic ...8841, notify characteristic ...1E4D with
// its client configuration descriptor) and the link comes up. It hears the ViVO commands written
// to it and answers each, once notifications are on, in 20-byte notifications: the status command
// (03 41) with its settings as TLVs (DF891B 00 and FFF7 01: it sends card data unasked), others with
// status 00. A card given to it goes out the same way as a ViVO frame (status 00) whose data is a
// flags byte 00 and the tag DFEE23 holding the swipe frame (AudioJackReader.swipeFrame).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.tlv.ReaderUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BtLeReader {
    static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattDescriptor txConfig = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
    final ByteArrayOutputStream command = new ByteArrayOutputStream();
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    /** Switches Bluetooth on and bonds a reader named name to the phone. */
    public BtLeReader(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("02:00:00:00:00:02");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        tx.addDescriptor(txConfig);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(gatt -> link(gatt, service));
    }

    /** The app opened a GATT link: the reader offers its service and the link comes up a moment later. */
    void link(BluetoothGatt gatt, BluetoothGattService service) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        app = shadow.getGattCallback();
        // the reader's side of the link: hears what is written to it, the rest goes to the app
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (characteristic == rx) {
                    hear(characteristic.getValue());
                }
            }
        });
        new Thread(() -> {
            pause(100);
            shadow.notifyConnection(device.getAddress());
        }).start();
    }

    /** The link goes down (the reader is switched off). */
    public void powerOff() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Collects a written command (14-byte header, data, CRC) and answers it when whole. */
    synchronized void hear(byte[] chunk) {
        command.writeBytes(chunk);
        byte[] cmd = command.toByteArray();
        // A command is answered once its declared length has arrived, always with status 00 and
        // with no CRC check, where a real reader answers a bad CRC or an unknown command with an
        // error status.
        if (cmd.length < 14 || cmd.length < 16 + ((cmd[12] & 0xFF) << 8 | cmd[13] & 0xFF)) {
            return;
        }
        command.reset();
        byte[] data = cmd[10] == 0x03 && cmd[11] == 0x41 ? ReaderUtils.hexStringToBytes("DF891B0100FFF70101") : new byte[0];
        byte[] reply = AudioJackReader.reply(cmd[10], data);
        new Thread(() -> send(reply)).start();
    }

    /** A card swiped through the reader. */
    public void swipe(String track1, String track2) {
        byte[] frame = AudioJackReader.swipeFrame(track1, track2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(new byte[]{0, (byte) 0xDF, (byte) 0xEE, 0x23, (byte) 0x82, (byte) (frame.length >> 8), (byte) frame.length});
        data.writeBytes(frame);
        send(AudioJackReader.reply((byte) 0x02, data.toByteArray()));
    }

    /** Notifies bytes in 20-byte pieces, as the radio carries them; nothing while notifications are off. */
    synchronized void send(byte[] bytes) {
        if (!Arrays.equals(txConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int pos = 0; pos < bytes.length; pos += 20) {
            byte[] piece = Arrays.copyOfRange(bytes, pos, Math.min(bytes.length, pos + 20));
            tx.setValue(piece);
            app.onCharacteristicChanged(gatt, tx, piece);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

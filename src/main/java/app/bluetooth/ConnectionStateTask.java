/*
 * Handles one GATT connection state change off the callback thread. On connect it resets the
 * controller's connection flags, starts service discovery and drops queued frames;
 * ServicesDiscoveredTask finishes the setup once discovery reports back. On disconnect it marks
 * the link down, tells the listener when the mode calls for it and closes the GATT client. While
 * scanning, it also reconnects to a bonded device with the same name.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.tlv.CardReader;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

public class ConnectionStateTask implements Runnable {
    public final GattCallback callback;
    public final int status;
    public final int newState;
    public final BluetoothGatt gatt;

    @Override
    public void run() {
        Log.i("onConnectionStateChange", "Status: " + status);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.i("gattCallback", "STATE_CONNECTED");
                // connected and notifyReceived stay false until service discovery has set up
                // notifications.
                BluetoothController2.connected = false;
                GattCallback.getController(callback).notifyReceived = false;
                gatt.discoverServices();
                BluetoothController2.getPendingFrames(GattCallback.getController(callback)).clear();
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                Log.e("gattCallback", "STATE_DISCONNECTED");
                BluetoothController2.connected = false;
                // && binds tighter than ||, so mode 2 always reports the disconnect, while mode 1
                // does so only when neither auto-reconnect nor scanning is on.
                if (BluetoothController2.mode == 1 && !CardReader.autoReconnect && !CardReader.scanning
                        || BluetoothController2.mode == 2) {
                    ((CardReader.BluetoothCallback) BluetoothController2.listener)
                            .onDisconnected();
                }
                if (BluetoothController2.getGatt(GattCallback.getController(callback)) != null) {
                    BluetoothController2.getGatt(GattCallback.getController(callback)).close();
                    BluetoothController2.setGatt(GattCallback.getController(callback), null);
                }

                if (CardReader.scanning) {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                            .getDefaultAdapter();
                    Set<BluetoothDevice> bondedDevices = mBluetoothAdapter
                            .getBondedDevices();
                    boolean findDevice = false;
                    // The reconnect target is matched by name only among bonded devices; if none
                    // matches, the task returns with scanning still set.
                    String targetDevice = BluetoothController2.connectedDevice.getName();
                    for (Iterator<BluetoothDevice> iterator = bondedDevices.iterator(); iterator.hasNext(); ) {
                        BluetoothDevice btDevice = iterator.next();
                        if (Objects.equals(btDevice.getName(), targetDevice)) {
                            findDevice = true;
                        }
                    }
                    if (findDevice) {
                        CardReader.scanning = false;
                        BluetoothController2 controller = GattCallback.getController(callback);
                        BluetoothDevice device = BluetoothController2.connectedDevice;
                        // A new GATT connection is opened only when the controller holds none, and
                        // its events go to the controller's gattCallback.
                        if (controller.gatt == null) {
                            controller.gatt = device.connectGatt(controller.context, false, controller.gattCallback);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                break;
            default:
                Log.e("gattCallback", "STATE_OTHER");
        }
    }

    public ConnectionStateTask(GattCallback cb, int status, int newState, BluetoothGatt gatt) {
        this.callback = cb;
        this.status = status;
        this.newState = newState;
        this.gatt = gatt;

    }
}

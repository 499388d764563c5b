/*
 * Only ACL disconnects of the controller's own device have an effect; every other intent,
 * including one without a device extra, falls through unchanged.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tlv.CardReader;

/**
 * The classic controller's receiver (ACTION_FOUND, ACL_CONNECTED, ACL_DISCONNECTED). The link to
 * the reader going down ends the connection: active is cleared and the host told. A found device
 * and a link coming up need nothing: connect() picks the bonded reader and its caller reports it.
 */
public class DeviceFoundReceiver extends BroadcastReceiver {

    public final BluetoothController controller;

    public DeviceFoundReceiver(BluetoothController cntrl) {
        this.controller = cntrl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // BluetoothDevice.equals compares hardware addresses, so a disconnect of another device
        // leaves the connection alone.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && device != null && device.equals(controller.device)) {
            // active is cleared before the host callback, so the callback already sees the link as
            // down.
            BluetoothController.active = false;
            ((CardReader.BluetoothCallback) BluetoothController.callback).onDisconnected();
        }
    }
}

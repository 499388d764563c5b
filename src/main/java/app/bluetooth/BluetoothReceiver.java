/*
 * Reacts to Bluetooth broadcasts for a BluetoothController2. Device-found is ignored. An ACL
 * connection is reported only once the controller has set notifyReceived. An ACL disconnection
 * clears the connection flags and is reported to the listener.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tlv.CardReader;

public class BluetoothReceiver extends BroadcastReceiver {

    public final BluetoothController2 controller;

    public BluetoothReceiver(BluetoothController2 cntrl) {
        this.controller = cntrl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // Polls up to 100 times at 50 ms intervals, about 5 seconds, for notifyReceived; if it
            // never turns true, no onConnected is sent.
            for (int i = 0; i < 100 && !controller.notifyReceived; i++) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                }
            }
            if (controller.notifyReceived) {
                ((CardReader.BluetoothCallback) BluetoothController2.listener).onConnected();
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothController2.connected = false;
            controller.notifyReceived = false;
            ((CardReader.BluetoothCallback) BluetoothController2.listener).onDisconnected();
        }
    }
}

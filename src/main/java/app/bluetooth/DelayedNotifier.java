/*
 * When run, enables notifications on the given controller and then marks it connected, in that
 * order; it keeps no other state.
 */
package app.bluetooth;

import android.util.Log;

public class DelayedNotifier implements Runnable {

    public final BluetoothController2 controller;

    public DelayedNotifier(BluetoothController2 cntrl) {
        controller = cntrl;
    }

    @Override
    public void run() {
        Log.i("SDK::BTLE Controller", "@@ delayed to enableNotification");
        BluetoothController2.enableNotificationsFor(controller);
        BluetoothController2.notifyConnected(controller);
    }
}

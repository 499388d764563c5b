package app.bluetooth;

import android.util.Log;

public class DelayedNotifier implements Runnable {

    public final BluetoothController2 bluetoothController2;

    public DelayedNotifier(BluetoothController2 cntrl) {
        bluetoothController2 = cntrl;
    }

    @Override
    public void run() {
        Log.i("SDK::BTLE Controller", "@@ delayed to enableNotification");
        BluetoothController2.enableNotificationsFor(bluetoothController2);
        BluetoothController2.notifyConnected(bluetoothController2);
    }
}

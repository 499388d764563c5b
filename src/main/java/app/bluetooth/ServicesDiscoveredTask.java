/*
 * Finishes BLE setup once services are discovered, on a thread started by GattCallback. Mode 1
 * looks for one characteristic by a fixed UUID in any service and enables its notifications by
 * writing the client configuration descriptor itself. Mode 2, on success only, looks for separate
 * write and notify characteristics in the service at uartServiceUuid, falls back to the vendor
 * service, and then lets the controller enable notifications. A successful path marks the
 * controller connected and then either reports onConnected and sets CardReader.paired, or, during
 * auto-reconnect, clears that flag instead.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import app.tlv.CardReader;

import java.util.Iterator;
import java.util.List;

public class ServicesDiscoveredTask implements Runnable {

    public final GattCallback callback;
    public final BluetoothGatt gatt;
    public final int status;

    @Override
    public void run() {
        // Any mode other than 1 or 2 does nothing.
        switch (BluetoothController2.mode) {
            case 1:
                List<BluetoothGattService> services = this.gatt.getServices();
                Log.i("onServicesDiscovered", services.toString());
                boolean foundIt = false;
                for (Iterator<BluetoothGattService> iterator = services.iterator(); iterator.hasNext(); ) {

                    BluetoothGattService gattService = iterator.next();
                    // The field is overwritten on every pass, so it ends up holding the first
                    // matching characteristic, or null when no service has one.
                    BluetoothController2.setShortWriteChar(GattCallback.getController(callback), gattService
                            .getCharacteristic(BluetoothController2.charUuid2A80));
                    if (BluetoothController2.getShortWriteChar(GattCallback.getController(callback)) == null)
                        continue;
                    Log.i("SDK::BTLE Controller", "##Got characteristic");
                    // A service whose characteristic refuses local notification is skipped, and
                    // the search continues with the next service.
                    if (!BluetoothController2.getGatt(GattCallback.getController(callback)).setCharacteristicNotification(
                            BluetoothController2.getShortWriteChar(GattCallback.getController(callback)), true)) {
                        Log.i("SDK::BTLE Controller", "##Could not set characteristic");
                        continue;
                    }
                    BluetoothGattDescriptor descriptor = BluetoothController2
                            .getShortWriteChar(GattCallback.getController(callback))
                            .getDescriptor(BluetoothController2.clientConfigUuid);
                    // Notifications also need the remote client configuration descriptor set;
                    // foundIt is true only if the descriptor write was started.
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    foundIt = BluetoothController2.getGatt(GattCallback.getController(callback)).writeDescriptor(descriptor);
                    break;
                }
                if (BluetoothController2.getShortWriteChar(GattCallback.getController(callback)) == null)
                    Log.i("SDK::BTLE Controller", "##Could not get characteristic");
                if (foundIt) {
                    BluetoothController2.notifyConnected(GattCallback.getController(callback));

                }
                // The else branch also runs when nothing was found, so a failed discovery ends
                // auto-reconnect without calling onConnected.
                if (foundIt && !CardReader.autoReconnect) {
                    CardReader.paired = true;
                    ((CardReader.BluetoothCallback) BluetoothController2.listener).onConnected();
                } else {
                    CardReader.autoReconnect = false;
                }
                break;
            case 2:
                Log.i("@@@@onServicesDiscovered", "Status: " + status);
                // Any status other than GATT_SUCCESS leaves the controller unconfigured.
                switch (status) {
                    case BluetoothGatt.GATT_SUCCESS:
                        // The service and characteristics are looked up only while still null, so
                        // values kept from an earlier discovery are reused.
                        if (BluetoothController2.getService(GattCallback.getController(callback)) == null) {
                            BluetoothController2.setService(GattCallback.getController(callback),
                                    BluetoothController2.getGatt(GattCallback.getController(callback))
                                            .getService(BluetoothController2.uartServiceUuid));
                        }
                        boolean success = false;
                        if (BluetoothController2.getService(GattCallback.getController(callback)) != null) {
                            // The write characteristic prefers uartAckUuid and falls back to
                            // uartRxUuid; notifications come from uartTxUuid.
                            if (BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) == null) {
                                BluetoothController2.setLongWriteChar(GattCallback.getController(callback),
                                        BluetoothController2.getService(GattCallback.getController(callback))
                                                .getCharacteristic(BluetoothController2.uartAckUuid));
                            }
                            if (BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) == null) {
                                BluetoothController2.setLongWriteChar(GattCallback.getController(callback),
                                        BluetoothController2.getService(GattCallback.getController(callback))
                                                .getCharacteristic(BluetoothController2.uartRxUuid));
                            }
                            if (BluetoothController2.getNotifyChar(GattCallback.getController(callback)) == null) {
                                BluetoothController2.setNotifyChar(GattCallback.getController(callback),
                                        BluetoothController2.getService(GattCallback.getController(callback))
                                                .getCharacteristic(BluetoothController2.uartTxUuid));
                            }
                            Log.i("SDK::BTLE Controller", String.format(
                                    "@@found BM71 Tx:%b, Rx:%b, ",
                                    BluetoothController2.getNotifyChar(GattCallback.getController(callback)) != null,
                                    BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) != null));
                            // Both must be present; the 500 ms pause comes before notifications
                            // are enabled and the controller is marked connected.
                            if (BluetoothController2.getNotifyChar(GattCallback.getController(callback)) != null
                                    && BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) != null) {
                                success = true;
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                                BluetoothController2.enableNotificationsFor(GattCallback.getController(callback));
                                BluetoothController2.notifyConnected(GattCallback.getController(callback));
                                // During auto-reconnect the listener is not told; instead scanning
                                // is turned back on and the auto-reconnect flag is cleared.
                                if (CardReader.autoReconnect) {
                                    CardReader.scanning = true;
                                    CardReader.autoReconnect = false;
                                } else {
                                    CardReader.paired = true;
                                    ((CardReader.BluetoothCallback) BluetoothController2.listener)
                                            .onConnected();
                                }
                            }
                        }
                        if (BluetoothController2.getService(GattCallback.getController(callback)) == null) {
                            Log.i("SDK::BTLE Controller", "##BM71, Could not get characteristic");
                        }
                        if (success) {
                            return;
                        }
                        // Falls back to the vendor service, replacing the stored service; a
                        // characteristic already found on the first service is kept, so only the
                        // missing one is taken from here.
                        BluetoothController2.setService(GattCallback.getController(callback),
                                BluetoothController2.getGatt(GattCallback.getController(callback))
                                        .getService(BluetoothController2.vendorServiceUuid));
                        if (BluetoothController2.getService(GattCallback.getController(callback)) == null) {
                            if (BluetoothController2.getService(GattCallback.getController(callback)) == null) {
                                Log.i("SDK::BTLE Controller", "## Lerda , Could not get characteristic");
                            }
                            return;
                        }
                        // On this service the write characteristic is vendorCharC8Uuid and the
                        // notify characteristic is vendorCharC6Uuid.
                        if (BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) == null) {
                            BluetoothController2.setLongWriteChar(GattCallback.getController(callback),
                                    BluetoothController2.getService(GattCallback.getController(callback))
                                            .getCharacteristic(BluetoothController2.vendorCharC8Uuid));
                        }
                        if (BluetoothController2.getNotifyChar(GattCallback.getController(callback)) == null) {
                            BluetoothController2.setNotifyChar(GattCallback.getController(callback),
                                    BluetoothController2.getService(GattCallback.getController(callback))
                                            .getCharacteristic(BluetoothController2.vendorCharC6Uuid));
                        }
                        Log.i("SDK::BTLE Controller", String.format(
                                "@@found Lerda Tx:%b, Rx:%b, ",
                                BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) != null,
                                BluetoothController2.getNotifyChar(GattCallback.getController(callback)) != null));
                        // Without both, the task ends with no listener call.
                        if (BluetoothController2.getLongWriteChar(GattCallback.getController(callback)) == null
                                || BluetoothController2.getNotifyChar(GattCallback.getController(callback)) == null) {
                            return;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        // Same completion steps as the first service's path.
                        BluetoothController2.enableNotificationsFor(GattCallback.getController(callback));
                        BluetoothController2.notifyConnected(GattCallback.getController(callback));
                        if (CardReader.autoReconnect) {
                            CardReader.scanning = true;
                            CardReader.autoReconnect = false;
                        } else {
                            CardReader.paired = true;
                            ((CardReader.BluetoothCallback) BluetoothController2.listener)
                                    .onConnected();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    public ServicesDiscoveredTask(GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }
}

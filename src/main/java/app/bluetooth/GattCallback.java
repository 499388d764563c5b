/*
 * Receives GATT events for a BluetoothController2. Connection-state changes and service discovery
 * are each handed to a new thread running ConnectionStateTask or ServicesDiscoveredTask, so their
 * sleeps and follow-up GATT calls run off this callback. Characteristic notifications set
 * responseSeen and are passed to the controller as frames. Read, write and descriptor results are
 * only logged.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import app.tlv.ReaderUtils;

public class GattCallback extends BluetoothGattCallback {

    public final BluetoothController2 controller;

    public GattCallback(BluetoothController2 cntrl) {
            this.controller = cntrl;
        }

    public static BluetoothController2 getController(GattCallback callback) {
        return callback.controller;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // A new thread per event means two quick state changes can be handled at the same time.
        new Thread(new ConnectionStateTask(this, status, newState, gatt)).start();

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i("SDK::BTLE Controller", "onDescriptorWrite " + status);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        super.onServicesDiscovered(gatt, status);
        new Thread(new ServicesDiscoveredTask(this, gatt, status)).start();
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BluetoothController2.mode == 2) {
            byte[] value = characteristic.getValue();
            // In mode 2, a notification beginning with the three listed bytes gets an extra 200 ms
            // pause before delivery.
            if (value.length > 2 && (value[0] == 86) && (value[1] == 105) && (value[2] == 86)) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Flagged before delivery; both sleeps run on the thread that delivered the notification.
        this.controller.responseSeen = true;
        Log.i("SDK::BTLE Controller", "##Changed = " + ReaderUtils.bytesToHex(characteristic.getValue()));
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ignored) {
        }
        BluetoothController2.deliverFrame(controller, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i("SDK::BTLE Controller", "##Read = " + ReaderUtils.bytesToHex(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i("SDK::BTLE Controller", "##Write = " + ReaderUtils.bytesToHex(characteristic.getValue()));
    }


}

/*
 * Broadcast receiver for USB detach events that reacts only when the detached device's vendor and
 * product ids match its controller. On a match, with both the card callback and the reader
 * listener present, it marks the owning UsbReader disconnected, tells that reader's event
 * listener, and restarts the controller's connection monitor.
 */
package audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import app.tlv.CardReader;
import app.comm.Logger;

public class UsbDetachReceiver extends BroadcastReceiver {
    public final UsbController connection;

    @Override
    public void onReceive(Context appContext, Intent intent) {
        if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            UsbDevice detachedDevice = intent.getParcelableExtra("device");
            // A missing device extra or any other device is ignored.
            if (detachedDevice != null && detachedDevice.getVendorId() == this.connection.vendorId && detachedDevice.getProductId() == this.connection.productId) {
                Logger.logInfo("SDK::USB Controller", "USB device detached: " + detachedDevice.getVendorId());
                ConnectionCallback callback = this.connection.cardCallback;
                if (callback != null && this.connection.readerListener != null) {
                    UsbReader.setConnected(((UsbReader.ConnectionListener) callback).getReader(), false);
                    ((CardReader.UsbDeviceCallback) (((UsbReader.ConnectionListener) callback).getReader()).events).onDisconnected();
                    // The monitor is restarted only when the reader still holds a controller.
                    if (((UsbReader.ConnectionListener) callback).getReader().reader != null)
                        ((UsbReader.ConnectionListener) callback).getReader().reader.startConnectionMonitor();
                }
            }

        }
    }

    public UsbDetachReceiver(UsbController usbController) {
        this.connection = usbController;
    }
}

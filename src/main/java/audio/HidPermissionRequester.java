/*
 * Permission callback that asks the Android UsbManager for access to a USB device through the
 * controller's pending intent, unless CardReader.bondingRequired is set.
 */
package audio;

import android.hardware.usb.UsbDevice;

import app.tlv.CardReader;
import app.comm.Logger;

public class HidPermissionRequester implements UsbController.PermissionCallback {
    public final UsbController connection;

    @Override
    public void requestPermission(UsbDevice usbDevice) {
        // With bondingRequired set, the request is skipped and nothing is logged.
        if (!CardReader.bondingRequired) {
            Logger.logInfo("SDK::USB Controller", "Asking a permission for accessing USB-HID device");
            UsbController usbController = this.connection;
            usbController.usbManager.requestPermission(usbDevice, usbController.permissionIntent);
        }
    }

    public HidPermissionRequester(UsbController usbController) {
        this.connection = usbController;
    }
}

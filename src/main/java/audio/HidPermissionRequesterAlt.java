package audio;

import android.hardware.usb.UsbDevice;

import app.tlv.CardReader;
import app.comm.Logger;

/**
 * Same behaviour as HidPermissionRequester: requests permission with the controller's
 * permissionIntent unless bondingRequired is set.
 */
public class HidPermissionRequesterAlt implements UsbController.PermissionCallback {
    public final UsbController connection;

    @Override
    public void requestPermission(UsbDevice usbDevice) {
        if (!CardReader.bondingRequired) {
            Logger.logInfo("SDK::USB Controller", "Asking a permission for accessing USB-HID device");
            UsbController usbController = this.connection;
            usbController.usbManager.requestPermission(usbDevice, usbController.permissionIntent);
        }
    }

    public HidPermissionRequesterAlt(UsbController usbController) {
        this.connection = usbController;
    }
}

/*
 * Permission callback that only logs the id of the refused device; the controller passed to the
 * constructor is not kept.
 */
package audio;

import android.hardware.usb.UsbDevice;

import app.comm.Logger;

public class PermissionDeniedListener implements UsbController.PermissionCallback {
    public PermissionDeniedListener(UsbController usbController) {
    }

    @Override
    public void requestPermission(UsbDevice usbDevice) {
        Logger.logInfo("SDK::USB Controller", "Permission denied on " + usbDevice.getDeviceId());
    }
}

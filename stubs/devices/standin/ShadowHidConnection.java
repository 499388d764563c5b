// Stand-in for the USB wire between the phone and a plugged-in UsbHidReader. Robolectric's own
// UsbDeviceConnection shadow never fills IN buffers; this one hands every transfer to the reader by
// direction: bulk IN reads its input reports, bulk OUT writes to it, control IN is GET_REPORT and
// control OUT is SET_REPORT.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowHidConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbHidReader reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbHidReader.find(device);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbHidReader reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return reader.read(buffer, offset, length, timeout);
        }
        return reader.write(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbHidReader reader = reader();
        if (reader == null) {
            return -1;
        }
        // Only the direction bit counts: request, value, index and timeout are ignored, so every
        // IN control transfer acts as GET_REPORT and every OUT one as SET_REPORT, unlike real HID
        // hardware.
        if ((requestType & UsbConstants.USB_DIR_IN) != 0) {
            return reader.getReport(buffer, length);
        }
        return reader.write(buffer, 0, length);
    }
}

// Stand-in for a USB HID card reader (vendor 2765) plugged into the phone. It is enumerated through
// Robolectric's UsbManager shadow and talks to the app through ShadowHidConnection: it keeps what
// the host writes to it and hands out its input reports; a card given to it becomes its swipe frame
// (02, length, encode type 80, track lengths and flags, the tracks, LRC, sum, 03) split into
// 64-byte reports, 0xBF heading a full one and the byte count heading the last.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbHidReader {
    public static final int VENDOR_ID = 2765;
    private static final Map<String, UsbHidReader> plugged = new HashMap<>();
    private static int address = 1;

    public final UsbDevice device;
    /** Input reports waiting for the host. */
    private final ArrayDeque<byte[]> reports = new ArrayDeque<>();
    private byte[] lastReport;
    /** What the host wrote, one entry per transfer. */
    public final List<byte[]> received = new ArrayList<>();

    public UsbHidReader(int productId) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++address), VENDOR_ID, productId, 0, 0, 0,
                "Card reader", "USB HID reader", "1.00", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    public static synchronized UsbHidReader find(UsbDevice device) {
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    /** Plugged in: listed by UsbManager, no permission yet. */
    public void plugIn(Context context) {
        synchronized (UsbHidReader.class) {
            plugged.put(device.getDeviceName(), this);
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
    }

    /** What the system does when the user allows access: grants it and sends the app's permission intent. */
    public void grantPermission(Context context, PendingIntent permissionIntent) throws PendingIntent.CanceledException {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        permissionIntent.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** Unplugged: gone from UsbManager, transfers fail, the system broadcasts the detach. */
    public void unplug(Context context) {
        synchronized (UsbHidReader.class) {
            plugged.remove(device.getDeviceName());
        }
        synchronized (this) {
            notifyAll();
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A card swiped through the reader: its tracks go out as the swipe frame. */
    public void swipe(String track1, String track2) {
        byte[] t1 = track1.getBytes(StandardCharsets.US_ASCII);
        byte[] t2 = track2.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // encode type ISO/ABA, no attributes, track lengths, tracks 1 and 2 present, nothing encrypted
        data.write(new byte[]{(byte) 0x80, 0, (byte) t1.length, (byte) t2.length, 0, 3, 0}, 0, 7);
        data.write(t1, 0, t1.length);
        data.write(t2, 0, t2.length);
        byte[] body = data.toByteArray();
        byte lrc = 0;
        byte sum = 0;
        for (byte b : body) {
            lrc ^= b;
            sum += b;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[]{2, (byte) body.length, (byte) (body.length >> 8)}, 0, 3);
        frame.write(body, 0, body.length);
        frame.write(new byte[]{lrc, sum, 3}, 0, 3);
        send(frame.toByteArray());
    }

    /** Splits a frame into input reports. */
    public synchronized void send(byte[] frame) {
        for (int pos = 0; pos < frame.length; pos += 63) {
            int n = Math.min(63, frame.length - pos);
            byte[] report = new byte[64];
            report[0] = (byte) (frame.length - pos > 63 ? 0xBF : n);
            System.arraycopy(frame, pos, report, 1, n);
            reports.add(report);
        }
        notifyAll();
    }

    /** An IN transfer: waits up to timeout ms for reports and returns as many whole ones as fit, -1 when none came. */
    public synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        // A timeout of 0 or less waits only 1 ms here, while Android's UsbDeviceConnection treats
        // a timeout of 0 as waiting with no limit.
        long end = System.currentTimeMillis() + Math.max(timeout, 1);
        while (reports.isEmpty() && find(device) == this) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        if (reports.isEmpty()) {
            return -1;
        }
        int count = 0;
        do {
            lastReport = reports.poll();
            int n = Math.min(64, length - count);
            System.arraycopy(lastReport, 0, buffer, offset + count, n);
            count += n;
        } while (!reports.isEmpty() && count + 64 <= length);
        return count;
    }

    /** An OUT transfer: kept as written. */
    public synchronized int write(byte[] buffer, int offset, int length) {
        if (find(device) != this) {
            return -1;
        }
        received.add(buffer == null ? new byte[0] : Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    /** GET_REPORT: the next input report, or the current one again when nothing new is waiting. */
    public synchronized int getReport(byte[] buffer, int length) {
        if (!reports.isEmpty()) {
            lastReport = reports.poll();
        }
        if (lastReport == null) {
            return 0;
        }
        int n = Math.min(length, lastReport.length);
        System.arraycopy(lastReport, 0, buffer, 0, n);
        return n;
    }
}

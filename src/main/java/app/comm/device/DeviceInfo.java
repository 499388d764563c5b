/*
 * Reads Build.MANUFACTURER and Build.MODEL once at construction; the two final fields never change
 * afterwards.
 */
package app.comm.device;

import android.content.Context;
import android.os.Build;

import app.tlv.TransactionListener;

/**
 * The phone the audio reader is plugged into, as the SDK logs it.
 */
public class DeviceInfo {
    public final String manufacturer;
    public final String model;

    public DeviceInfo(TransactionListener listener, Context context, int major, int minor) {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
    }
}

/*
 * Stores the chosen reader type in private shared preferences as an int under "swiper_type" and
 * maps it back to a SwiperType. The singleton holds no state of its own, so every call reads or
 * writes the preferences directly.
 */
package app.swiper;

import android.content.Context;
import android.content.SharedPreferences;

import app.tlv.DeviceModel;

public class SwiperSettings {
    public static SwiperSettings instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static SwiperSettings getInstance() {
        if (instance == null) {
            instance = new SwiperSettings();
        }

        return instance;
    }

    /**
     * Three values take DeviceModel ordinals, so saved ints depend on DeviceModel's declaration
     * order; reordering it changes what a stored value means.
     */
    public enum SwiperType {
        audioJack(DeviceModel.DEVICE_VP3300_AJ.ordinal()),
        bluetooth(DeviceModel.DEVICE_VP3300_BT.ordinal()),
        usb(DeviceModel.DEVICE_VP3300_AJ_USB.ordinal()),
        noSwiper(7000);

        public final int value;
        private SwiperType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int toInt() {
            return value;
        }
    }

    /**
     * An unsaved or unknown value returns null: nothing saved reads as -1, which matches no type,
     * while a saved 7000 maps back to noSwiper.
     */
    public SwiperType getSwiperType(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Cash Practice Mobile", Context.MODE_PRIVATE);
        int type = sp.getInt("swiper_type", -1);
        if (type == SwiperType.audioJack.toInt()) {
            return SwiperType.audioJack;
        }
        if (type == SwiperType.bluetooth.toInt()) {
            return SwiperType.bluetooth;
        }
        if (type == SwiperType.usb.toInt()) {
            return SwiperType.usb;
        }
        if (type == SwiperType.noSwiper.toInt()) {
            return SwiperType.noSwiper;
        }
        return null;
    }

    /**
     * The type must be non-null, since getValue is called on it; commit writes to disk
     * synchronously before returning.
     */
    public void saveSwiperType(Context context, SwiperType type) {
        SharedPreferences sp = context.getSharedPreferences("Cash Practice Mobile", Context.MODE_PRIVATE);
        sp.edit().putInt("swiper_type", type.getValue()).commit();
    }
}

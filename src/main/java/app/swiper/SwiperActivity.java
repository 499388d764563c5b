/*
 * Activity that makes itself the swiper context's primary listener while started: it connects on
 * start, detaches on stop and cleans the swiper up on destroy. Most listener callbacks do nothing
 * here; a granted permission is forwarded to the swiper context, and a denial goes to onError,
 * which is empty in this class.
 */
package app.swiper;

import android.Manifest;
import android.os.Bundle;

import app.tlv.AudioConfig;
import app.tlv.ReaderResult;

import com.brirato.brirato.R;

import java.util.ArrayList;

import app.ui.main.MainActivity;

public class SwiperActivity extends MainActivity implements SwiperListener {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onStart() {
        super.onStart();

        // Connection only happens if this activity is still the primary listener after setting it.
        swiperContext.setPrimaryListener(this);

        if (swiperContext != null && swiperContext.getPrimaryListener() != null &&
                swiperContext.getPrimaryListener().equals(this)) {
                swiperContext.connectToSwiper();
        }

    }

    @Override public void onDestroy() {
        super.onDestroy();

        swiperContext.cleanupSwiper();
    }

    @Override public void onStop() {
        super.onStop();

        // Detaching here means callbacks arriving while the activity is stopped are not delivered
        // to it.
        swiperContext.setPrimaryListener(null);
    }

    @Override public void onStopped() {
    }

    @Override public void onStatus(AudioConfig config) {}

    @Override public void onTransaction(ReaderResult result, String cardNumber, String expirationDate, String cardholderName) {}

    @Override public void onError(String message) {}

    @Override public void onMessage(String message) {}

    @Override public void onPermissionsGranted(String [] permissions, int request) {
        swiperContext.onPermissionGranted();
    }

    @Override public void onPermissionsDenied(String [] permissions, int request) {
        this.onError(getResources().getString(R.string.failed_to_find_swiper));
    }

    /**
     * Only the audio jack type adds permissions; for bluetooth, usb and noSwiper the list is empty
     * and the result depends on MainActivity.requestPermissions.
     */
    @Override public boolean requestSwiperPermissions(SwiperSettings.SwiperType type) {
        ArrayList<String> permissions = new ArrayList<>();
        if (type == SwiperSettings.SwiperType.audioJack) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return this.requestPermissions(permissions, 501);
    }
}

/*
 * Callbacks a swiper context uses to report status, card data, errors, stopping and messages, and
 * to ask its host for the permissions a reader type needs.
 */
package app.swiper;

import app.tlv.AudioConfig;
import app.tlv.ReaderResult;

public interface SwiperListener {
    void onStatus(AudioConfig result);

    void onTransaction(ReaderResult result, String cardNumber, String expirationDate, String cardholderName);

    void onError(String message);

    void onStopped();

    boolean requestSwiperPermissions(SwiperSettings.SwiperType type);

    void onMessage(String message);
}

/*
 * Tears down the USB reader in a fixed order (stop listening, disconnect, release), clears the
 * reference so a later run does nothing, and logs the step; no timeout is cleared here.
 */
package app.swiper;

import com.brirato.brirato.swiper.SwiperAppContext;

public class UsbCleanupTask implements Runnable {
    public final SwiperAppContext swiper;

    public UsbCleanupTask(SwiperAppContext context) {
        this.swiper = context;
    }

    @Override
    public void run() {
        if (SwiperAppContext.getUsbReader(swiper) != null) {
            SwiperAppContext.getUsbReader(swiper).stopListening();
            SwiperAppContext.getUsbReader(swiper).disconnect();
            SwiperAppContext.getUsbReader(swiper).release();
            SwiperAppContext.setUsbReader(swiper, null);
            SwiperAppContext.logStatusMessage(swiper, "cleanupUSBReader mUSBReader");
        }
    }
}

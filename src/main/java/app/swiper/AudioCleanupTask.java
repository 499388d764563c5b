/*
 * Tears down the audio reader in a fixed order (stop listening, disconnect, release), then clears
 * the stored reference so later checks see no reader. The audio timeout is cleared on every run,
 * even when no reader exists.
 */
package app.swiper;

import com.brirato.brirato.swiper.SwiperAppContext;

public class AudioCleanupTask implements Runnable {
    public final SwiperAppContext swiper;

    public AudioCleanupTask(SwiperAppContext context) {
        this.swiper = context;
    }

    @Override
    public void run() {
        if (SwiperAppContext.getAudioReader(swiper) != null) {
            SwiperAppContext.getAudioReader(swiper).stopListening();
            SwiperAppContext.getAudioReader(swiper).disconnect();
            SwiperAppContext.getAudioReader(swiper).release();
            // Clearing the reference makes a second run skip the teardown instead of releasing the
            // same reader twice.
            SwiperAppContext.setAudioReader(swiper, null);
            SwiperAppContext.logStatusMessage(swiper, "cleanupAudioReader mAudioReader");
        }

        SwiperAppContext.cleanupAudioTimeout(swiper);
    }
}

/*
 * Logs and shows the "failed to find swiper" status when it runs; it only reports and leaves any
 * reader in place.
 */
package app.swiper;

import com.brirato.brirato.R;
import com.brirato.brirato.swiper.SwiperAppContext;

public class AudioTimeoutTask implements Runnable {
    public final SwiperAppContext swiper;

    public AudioTimeoutTask(SwiperAppContext context) {
        this.swiper = context;
    }

    @Override
    public void run() {
        SwiperAppContext.logStatusMessage(swiper, "mAudioTimeoutRunnable");
        swiper.showStatus(swiper.getResources().getString(R.string.failed_to_find_swiper));
    }
}

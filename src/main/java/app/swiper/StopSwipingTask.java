/*
 * Ends a pending swipe: the amount is always cleared, and the reader is told to cancel only when
 * it exists and is ready.
 */
package app.swiper;

import com.brirato.brirato.swiper.SwiperAppContext;

public class StopSwipingTask implements Runnable {
    public final SwiperAppContext swiper;

    public StopSwipingTask(SwiperAppContext context) {
        this.swiper = context;
    }

    @Override
    public void run() {
        SwiperAppContext.setSwipeAmount(swiper, null);
        // Setting the ready flag to false afterwards stops a second run from cancelling the same
        // transaction again.
        if (SwiperAppContext.getAudioReader(swiper) != null && SwiperAppContext.isSwipeReady(swiper)) {
            SwiperAppContext.logStatusMessage(swiper, "stopSwiping mAudioReader.device_cancelTransaction()");
            SwiperAppContext.getAudioReader(swiper).cancelTransaction();
            SwiperAppContext.setSwipeReady(swiper, false);
        }

    }
}

package app.swiper;

import com.brirato.brirato.swiper.SwiperAppContext;

public class MessageTask implements Runnable {
    public final SwiperAppContext swiper;
    public final String message;

    public MessageTask(SwiperAppContext context, String message) {
        this.swiper = context;
        this.message = message;
    }

    @Override
    public void run() {
        // Hands the message unchanged to runAutoConfig.
        SwiperAppContext.runAutoConfig(swiper, message);
    }
}

/*
 * Defers one runAutoConfig call with a config path fixed at construction; both fields are final,
 * so each path needs its own task.
 */
package app.swiper;

import com.brirato.brirato.swiper.SwiperAppContext;

public class MessageTask implements Runnable {
    public final SwiperAppContext swiper;
    public final String configPath;

    public MessageTask(SwiperAppContext context, String configPath) {
        this.swiper = context;
        this.configPath = configPath;
    }

    @Override
    public void run() {
        // Hands the path unchanged to runAutoConfig.
        SwiperAppContext.runAutoConfig(swiper, configPath);
    }
}

package app.session;

/**
 * The owner of a ReaderSession (SwiperAppContext).
 */
public interface SessionController {
}

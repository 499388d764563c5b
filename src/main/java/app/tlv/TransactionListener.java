/*
 * Lets the reader tasks report back to the app: whether a reader is present and answering, what
 * auto config found, what a card read produced, what should be shown, the raw bytes exchanged and
 * any timeouts. A read ends either in onCardRead, where a nonzero statusCode means a failed read,
 * or in onEvent with a timeout code. The tests wait for onReaderReady before they start a swipe.
 * They see a swipe timeout arrive as onEvent(24) with no onCardRead.
 */
package app.tlv;

/**
 * The app's listener on the reader (SwiperAppContext implements it). The reader tasks call it with
 * connection changes, auto-config results, card reads, timeouts and the raw data going to and from
 * the reader.
 */
public interface TransactionListener {
    /** Auto config found these settings (null: none found). */
    void onResult(AudioConfig config);

    /** Auto config progress. */
    void onStatus(int progress);

    /** The reader went away. */
    void onStopped();

    /** The reader is connected and answers. */
    void onReaderReady();

    void notifyConnecting();

    void onRequestForInsert();

    void onTransactionCancelled();

    void onMessage(int code, String message);

    /** Lines the reader wants shown. */
    void onDisplay(int mode, String[] lines, int timeout);

    void onDisplay(int mode, String[] lines, int timeout, byte[] languages, byte displayMessage);

    void onEmvData(EmvData emvData);

    void onDataMessage(byte[] data, String message);

    /** Bytes sent to (isIncoming false) or received from (true) the reader. */
    void onResponse(byte[] data, boolean isIncoming);

    /** A card was read; statusCode 0 is a good read. */
    void onCardRead(ReaderResult result);

    /** A reader status code (61088: see the phone). */
    void onStatusCode(int code);

    /** A timeout: 23 connection, 24 MSR swipe, 25 auto config. */
    void onEvent(int code);
}

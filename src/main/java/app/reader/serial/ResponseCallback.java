package app.reader.serial;

/**
 * What a serial reader reports to; the reader core's CardReader.SerialCallback and
 * RS232SerialCallback implement it, and the transport casts it back to those.
 */
public interface ResponseCallback {
}

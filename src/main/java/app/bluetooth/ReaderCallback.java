package app.bluetooth;

/**
 * What the Bluetooth readers hand their controllers besides the host; it has no calls (the readers
 * pass an empty NullListener).
 */
public interface ReaderCallback {
}

package audio;

/**
 * Marker type for the reader side of a USB connection. UsbController and UsbReader cast it to
 * CardReader.UsbDeviceCallback to report connect, disconnect, responses and card data.
 */
public interface ReaderListener {
}

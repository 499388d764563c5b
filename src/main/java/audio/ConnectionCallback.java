/*
 * Marker type with no methods; code casts it to UsbReader.ConnectionListener to use it.
 */
package audio;

public interface ConnectionCallback {
}

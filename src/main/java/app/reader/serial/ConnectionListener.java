/*
 * Declares an empty listener type that SerialController stores and later casts to a concrete
 * callback.
 */
package app.reader.serial;

public interface ConnectionListener {
}

/*
 * Empty type; the readers only pass it through to their controllers.
 */
package app.bluetooth;

public interface ReaderHost {
	
}

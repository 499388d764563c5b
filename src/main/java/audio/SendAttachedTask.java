/*
 * Runnable that logs and then calls onConnected on the controller's card callback, which must be a
 * UsbReader.ConnectionListener or the cast fails.
 */
package audio;

import app.comm.Logger;

public class SendAttachedTask implements Runnable {
    public final UsbController connection;

    @Override
    public void run() {
        Logger.logInfo("SDK::USB Controller", "Sending attached for device_filter");
        ((UsbReader.ConnectionListener) this.connection.cardCallback).onConnected();
    }

    public SendAttachedTask(UsbController usbController) {
        this.connection = usbController;
    }
}

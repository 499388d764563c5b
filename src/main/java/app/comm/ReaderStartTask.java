/*
 * Runnable posted to the main looper by CommManager.onConnected that resets the retry count to 2
 * and tells the manager's app listener that the reader is ready.
 */
package app.comm;

import app.tlv.CardReader;

public class ReaderStartTask implements Runnable {
    public final CommManager manager;

    public ReaderStartTask(CommManager commManager) {
        manager = commManager;
    }

    @Override
    public void run() {
        CardReader.retryCount = 2;
        manager.listener.onReaderReady();
    }
}

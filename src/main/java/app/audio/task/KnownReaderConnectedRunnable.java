/*
 * Overrides nothing, so run behaves exactly like ReaderConnectedRunnable's with the given type.
 */
package app.audio.task;

import app.tlv.ReaderUtils;

/**
 * Follow-up of a connect with a reader type given up front (no probe).
 */
public class KnownReaderConnectedRunnable extends ReaderConnectedRunnable {

    public KnownReaderConnectedRunnable(ConnectTask owner, ReaderUtils.ReaderType info) {
        super(owner, info);
    }
}

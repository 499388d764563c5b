/*
 * run first updates the manager's device type and then connects with the owner's current listening
 * state, so onConnected already sees the new model.
 */
package app.audio.task;

import app.comm.CommManager;
import app.tlv.ReaderUtils;

/**
 * Follow-up of a probe the reader answered: the model it named (if any) becomes the current one,
 * then the reader is connected.
 */
public class ReaderConnectedRunnable implements Runnable {
    public final ConnectTask owner;
    public final ReaderUtils.ReaderType info;

    public ReaderConnectedRunnable(ConnectTask owner, ReaderUtils.ReaderType info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        CommManager manager = owner.request;
        // A probe reply that names no model keeps the current type.
        if (info.readerType != null) {
            manager.deviceTypeHolder.setDeviceType(info.readerType);
        }
        manager.onConnected(owner.processor.getState());
    }
}

/*
 * Forwards the owner's MSR response data, if present, to its callback through PacketParser; with
 * no data it does nothing.
 */
package app.audio.task;

import app.packet.PacketParser;

import app.comm.Logger;

public class MsrResponseRunnable implements Runnable {
    public final MsrTask owner;

    public MsrResponseRunnable(MsrTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (MsrTask.getResponseData(owner) != null) {
            Logger.logInfo(owner.taskName, "Response MSR Data - Runnable");
            PacketParser.dispatch(owner.callback, MsrTask.getResponseData(owner));
        }
    }
}

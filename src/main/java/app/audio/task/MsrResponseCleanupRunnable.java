/*
 * Forwards the owner's MSR response data, if any, to its callback through PacketParser, then
 * clears the session processor state.
 */
package app.audio.task;

import app.packet.PacketParser;

import app.comm.Logger;

public class MsrResponseCleanupRunnable implements Runnable {
    public final MsrUniMagProTask owner;

    public MsrResponseCleanupRunnable(MsrUniMagProTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // With no response data, nothing is dispatched and the state stays as it is.
        if (MsrUniMagProTask.getResponseData(owner) != null) {
            Logger.logInfo(owner.taskName, "Response MSR Data - Runnable");
            PacketParser.dispatch(owner.callback, MsrUniMagProTask.getResponseData(owner));
            owner.session.processor.setState(null);
        }
    }
}

/*
 * Sends event 24 to the owner's callback, then clears the session processor state.
 */
package app.audio.task;

public class ResetAndCleanupRunnable implements Runnable {
    public final MsrUniMagProTask owner;

    public ResetAndCleanupRunnable(MsrUniMagProTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callback.onEvent(24);
        owner.session.processor.setState(null);
    }
}

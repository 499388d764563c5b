/*
 * Sends event 24 to the owner's callback and changes nothing else.
 */
package app.audio.task;

public class ResetRunnable implements Runnable {

    public final MsrTask owner;

    public ResetRunnable(MsrTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callback.onEvent(24);
    }
}

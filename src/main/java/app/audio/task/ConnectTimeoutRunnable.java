/*
 * Reports only the event number to the owning task's callback; it changes no state and returns
 * nothing.
 */
package app.audio.task;

/**
 * Follow-up of a connect no probe was answered: timeout event 23.
 */
public class ConnectTimeoutRunnable implements Runnable {
    public final ConnectTask owner;

    public ConnectTimeoutRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callback.onEvent(23);
    }
}

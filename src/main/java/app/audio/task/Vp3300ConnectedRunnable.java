/*
 * Takes any BaseTask, so both the connect task and the auto config task can return it; run only
 * calls onConnected with the owner's listening state.
 */
package app.audio.task;

/**
 * Follow-up of a connect (or auto config) the reader answered with the VP3300 reply: the reader is
 * connected with the model it already has.
 */
public class Vp3300ConnectedRunnable implements Runnable {
    public final BaseTask owner;

    public Vp3300ConnectedRunnable(BaseTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.request.onConnected(owner.processor.getState());
    }
}

/*
 * Forwards a single status code to the controller's callback, passing it to onStatus when the task
 * runs.
 */
package app.audio.task;

public class StatusTask implements Runnable {

    public final AutoConfigTask controller;
    public final int code;

    public StatusTask(final AutoConfigTask controller, final int code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public void run() {
        this.controller.callback.onStatus(this.code);
    }
}

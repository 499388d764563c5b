/*
 * Posts an auto-config outcome back through the controller. A non-null config goes to the
 * callback's onResult; a null one makes the controller's session prepare again, then reports event
 * 25.
 */
package app.audio.task;

import app.tlv.AudioConfig;

public class ResultTask implements Runnable {

    public final AutoConfigTask controller;
    public final AudioConfig result;

    public ResultTask(final AutoConfigTask controller, AudioConfig result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public void run() {
        if (this.result != null) {
            this.controller.callback.onResult(this.result);
            return;
        }
        this.controller.session.prepare();
        this.controller.callback.onEvent(25);
    }
}

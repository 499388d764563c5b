/*
 * Holds a task manager, a USB reader and a device type holder for a session, all left null by the
 * constructor, which only rejects a null controller.
 */
package app.session;

import android.content.Context;

import app.tlv.CardReader;
import app.audio.task.TaskManager;
import audio.UsbReader;

public class ReaderSession {
    public TaskManager taskManager = null;
    public UsbReader reader = null;
    public CardReader.DeviceTypeHolder holder = null;

    public ReaderSession(SessionController controller, Context context) {
        if (controller == null) {
            throw new NullPointerException("argument must not be null");
        }

    }
}

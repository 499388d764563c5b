package app.session;

import android.content.Context;

import app.reader.sdk.MsrUniMagProTask;
import app.audio.task.TaskManager;
import audio.UsbReader;

public class ReaderSession {
    public TaskManager config = null;
    public UsbReader reader = null;
    public MsrUniMagProTask.DeviceTypeHolder callback = null;

    public ReaderSession(SessionController controller, Context context) {
        if (controller == null) {
            throw new NullPointerException("argument must not be null");
        }

    }
}

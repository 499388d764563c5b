/*
 * Each attempt applies the setting to the session first, so the probe's read uses that setting's
 * sample rate and buffers; it then waits 1.5 s for a reply. A cancel during any attempt ends the
 * task with nothing posted. Otherwise the returned runnable finishes the connect.
 */
package app.audio.task;

import app.audio.encode.CardSessionHandler;
import app.comm.CommControl;
import app.comm.CommManager;
import app.comm.Logger;
import app.tlv.AudioConfig;
import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderUtils;

import java.util.List;

/**
 * Tries each line setting in turn with the connect probe of the reader model. The first setting
 * the reader answers becomes the manager's config and the reader is connected; progress and the
 * result (null: none answered) go to the listener on the main thread.
 */
public class AutoConfigTask extends BaseTask {
    public final List<AudioConfig> configs;
    public final CardReader.DeviceTypeHolder device;

    public AutoConfigTask(TaskManager taskManager, CommControl request, boolean allowSwipe, List<AudioConfig> configs,
                          CardReader.DeviceTypeHolder device) {
        super(taskManager, request);
        this.configs = configs;
        this.device = device;
    }

    @Override
    public TaskManager.TaskKind getTaskType() {
        return TaskManager.TaskKind.AutoConfig;
    }

    @Override
    public Runnable performTask() {
        CommManager manager = this.request;
        AudioConfig found = null;
        // Stops at the first match; a null or empty list posts the null result.
        for (int i = 0; configs != null && i < configs.size() && found == null; i++) {
            AudioConfig config = configs.get(i);
            // Progress is posted before each attempt: with four settings it reads 25, 50, 75, then
            // 100.
            postToMain(new StatusTask(this, (i + 1) * 100 / configs.size()));
            Logger.logInfo(taskName, "trying " + config.name);
            this.session.applyConfig(config);
            boolean vp3300 = device.getDeviceType() == DeviceModel.DEVICE_VP3300_AJ || device.getDeviceType() == DeviceModel.DEVICE_UNIPAY_I_V;
            // The probe depends on the model: a baud command at the setting's own rate, or a setup
            // frame.
            byte[] probe = vp3300 ? ReaderUtils.buildBaudCommand(config, config.baudRate) : ReaderUtils.buildSetupFrame(config);
            CardSessionHandler.ReadResult result = manager.readCard(probe, 1.5, this, this);
            if (result.isCancelled() || this.cancelled) {
                return null;
            }
            // For the first model group only the first frame is compared; the other models accept
            // any frames that parse to a valid reader type.
            if (result.hasData() && (vp3300 ? ReaderUtils.bytesToHex(result.data.get(0)).equalsIgnoreCase(ConnectTask.VP3300_REPLY)
                    : ReaderUtils.ReaderType.parse(result.data) != ReaderUtils.ReaderType.INVALID)) {
                found = config;
            }
        }
        if (found == null) {
            postToMain(new ResultTask(this, null));
            return null;
        }
        manager.setConfig(found);
        postToMain(new ResultTask(this, found));
        // The same follow-up is returned whichever model matched.
        return new Vp3300ConnectedRunnable(this);
    }
}

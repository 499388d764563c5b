/*
 * Checks preconditions and then runs card-reader work for an audio reader: swipe reads, connects
 * and auto-configuration each run as a single background task on a new thread, while raw commands
 * go through a CommandTask. The current task, its thread and its TaskType are stored in shared
 * fields. The SDK_BUSY check reads those fields, so a new task is refused until stopTask cancels
 * and joins the old one and clears them. commControl starts as null and must be assigned before a
 * start method can pass the NO_READER check. The start methods also read its config, connected
 * flag and commHandler.
 */
package app.audio.task;

import app.packet.PacketParser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.tlv.AudioConfig;
import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;
import app.tlv.TransactionListener;
import app.comm.CommManager;
import app.comm.Logger;
import app.reader.sdk.comm.config.TemplateResult;
import app.audio.encode.CardSessionHandler;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    /**
     * Null after construction and assigned from outside this class. Until it is set, every check
     * that starts with NO_READER returns NO_READER.
     */
    public CommManager commControl;
    /**
     * Each connect sets this to true, or to false for DEVICE_UNIMAG_PRO. The value is then passed
     * to ConnectTask and AutoConfigTask.
     */
    public boolean allowSwipe = true;
    public final TransactionListener transactionListener;
    /**
     * Passed unchanged to both swipe task constructors. The constructor sets it to 32.0.
     */
    public double swipeTimeout;
    /**
     * Volatile so that a write made on one thread, such as the clearing in stopTask, is seen by
     * threads that later read it in checkConditions.
     */
    public volatile BaseTask currentTask;
    public volatile Thread taskThread;
    public volatile TaskType currentTaskType;
    /**
     * Decides which swipe task is built, whether allowSwipe is cleared on connect, and whether
     * NOT_SUPPORTED fails.
     */
    public CardReader.DeviceTypeHolder deviceTypeHolder;

    /**
     * Holds the last command task. It is never stored in currentTask, so an ongoing command does
     * not make SDK_BUSY fail.
     */
    public CommandTask commandTask;

    /**
     * Start methods return SUCCESS or the first failed condition from checkConditions. SUCCESS
     * itself is rejected as a condition to check.
     */
    public enum ResultCode {
        SUCCESS,
        NO_READER,
        SDK_BUSY,
        NO_CONFIG,
        NOT_CONNECTED,
        NOT_SUPPORTED,
        NO_RESPONSE,
        BLE_CMD_OVERFLOW
    }

    /**
     * Stored in currentTaskType by startTask and mapped to a number by getTaskCode. NONE_TASK
     * marks the idle state that stopTask restores.
     */
    public enum TaskType {
        NONE_TASK,
        TASK_MSR,
        TASK_PIN,
        TASK_EMVL2,
        TASK_CONNECT,
        TASK_COMMAND,
        TASK_AUTO_CONFIG,
        TASK_POWER,
        TASK_FW_UPDATE,
        TASK_RKI
    }

    public enum TaskKind {
        Connect,
        Swipe,
        Command,
        FwUpdate,
        RemoteKeyInjection,
        AutoConfig,
        EMVL2
    }

    /**
     * Starts idle: no comm control, no task or thread, task type NONE_TASK, swipeTimeout 32.0 and
     * allowSwipe true. The context argument is not stored.
     */
    public TaskManager(TransactionListener transactionListener, Context context, CardReader.DeviceTypeHolder deviceTypeHolder) {
        this.transactionListener = transactionListener;
        this.commControl = null;
        this.currentTask = null;
        this.taskThread = null;
        this.deviceTypeHolder = deviceTypeHolder;
        this.currentTaskType = TaskType.NONE_TASK;
        this.swipeTimeout = 32.0d;
        this.allowSwipe = true;
    }

    /**
     * Does no checks of its own, so callers run checkConditions with SDK_BUSY first. The task is
     * recorded before its thread starts, so a check made by another thread during the start
     * already sees it as busy. The thread name comes from the task's own getTaskType, not from the
     * taskType argument.
     */
    public final void startTask(BaseTask task, TaskType taskType) {
        this.currentTask = task;
        this.currentTaskType = taskType;
        this.taskThread = new Thread(this.currentTask);
        this.taskThread.setName("UMTask_" + this.currentTask.getTaskType().toString());
        this.taskThread.start();
    }

    public void setAllowSwipe(boolean allowSwipe) {
        this.allowSwipe = allowSwipe;
    }

    /**
     * Only queues a TaskClearRunnable for this manager on the main looper. The runnable runs later
     * on the main thread, not during this call.
     */
    public void postToMainThread() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new TaskClearRunnable(this));
    }

    // Returns the first condition that is not met, or SUCCESS when all of them hold.
    public final ResultCode checkConditions(ResultCode... conditions) {
        // Conditions are tested in the order given. NO_CONFIG and NOT_CONNECTED read commControl
        // without a null check, so list NO_READER before them to return early when
        // commControl is null.
        for (ResultCode resultCode : conditions) {
            // Throws IllegalArgumentException if SUCCESS is passed as a condition.
            switch (resultCode) {
                case SUCCESS:
                    throw new IllegalArgumentException();
                // Passes only when commControl is set and headsetAttached is true. A null
                // commControl is reported as NO_READER.
                case NO_READER:
                    if (this.commControl != null && this.commControl.headsetAttached) {
                        break;
                    }
                    Logger.logWarning("SDK::TaskManager", "Task not started: Reader not attached");
                    return resultCode;
                // Looks only at whether currentTask is set, not at whether its thread is still
                // alive.
                case SDK_BUSY:
                    if (this.currentTask != null) {
                        Logger.logWarning("SDK::TaskManager", "Task not started: SDK busy");
                        return resultCode;
                    }
                    break;
                case NO_CONFIG:
                    if (this.commControl.config == null) {
                        Logger.logWarning("SDK::TaskManager", "Task not started: SDK config not loaded");
                        return resultCode;
                    }
                    break;
                case NOT_CONNECTED:
                    if (!this.commControl.connected) {
                        Logger.logWarning("SDK::TaskManager", "Task not started: SDK connection state is disconnected");
                        return resultCode;
                    }
                    break;
                // Fails only for DEVICE_UNIPAY_USB. Every other device type passes.
                case NOT_SUPPORTED:
                    if (this.deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_UNIPAY_USB) {
                        Logger.logWarning("SDK::TaskManager", "Task not started: reader not supported");
                        return resultCode;
                    }
                    break;
                // NO_RESPONSE and BLE_CMD_OVERFLOW fall through here and pass without a check.
                default:
                    break;
            }
        }
        // Also reached when no conditions are given, so an empty call returns SUCCESS.
        return ResultCode.SUCCESS;
    }

    /**
     * Requires an attached reader, no current task, a loaded config and a live connection, checked
     * in that order.
     */
    public ResultCode startSwipeRead() {
        ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NO_CONFIG, ResultCode.NOT_CONNECTED);
        if (result != ResultCode.SUCCESS) {
            return result;
        }

        // DEVICE_UNIMAG and DEVICE_UNIMAG_PRO get MsrUniMagProTask, and every other device gets
        // MsrTask. Both use the same timeout and TASK_MSR.
        if (deviceTypeHolder.getDeviceType() != DeviceModel.DEVICE_UNIMAG && deviceTypeHolder.getDeviceType() != DeviceModel.DEVICE_UNIMAG_PRO) {
            startTask(new MsrTask(this, this.commControl, this.swipeTimeout), TaskType.TASK_MSR);
        } else {
            startTask(new MsrUniMagProTask(this, this.commControl, this.swipeTimeout), TaskType.TASK_MSR);
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Blocks the caller until the task thread has ended. With no current task it only clears
     * CardReader.readInProgress. Calling it from the task thread itself would wait forever, because a
     * thread never finishes while it joins itself.
     */
    public void stopTask() {
        Logger.logInfo("===task_stop=====", "====  1 ====");
        if (this.currentTask == null) {
            CardReader.readInProgress = false;
            return;
        }
        Logger.logInfo("===task_stop=====", "====  2 ====");
        if (this.currentTask != null) {
            // The task is cancelled before the join. Without that, the join would wait until the
            // task ended on its own.
            this.currentTask.cancel();
        }
        Logger.logInfo("===task_stop=====", "====  3 ====");
        if (this.taskThread != null) {
            // An interrupt is caught and ignored, and the loop joins again while the thread is
            // alive. The method returns only once the thread has really ended.
            while (this.taskThread.isAlive()) {
                try {
                    this.taskThread.join();
                } catch (InterruptedException e) {

                }
            }
        }
        Logger.logInfo("===task_stop=====", "====  4 ====");
        // These fields are cleared only after the join. SDK_BUSY therefore keeps refusing new
        // tasks until the old thread is gone.
        this.currentTask = null;
        this.currentTaskType = TaskType.NONE_TASK;
        this.taskThread = null;
    }

    /**
     * Maps the current task type to a number: TASK_MSR gives 5, TASK_PIN 6 and TASK_EMVL2 7. Every
     * other task type gives 19, and NONE_TASK gives 0.
     */
    public int getTaskCode() {
        switch (this.currentTaskType) {
            case TASK_MSR:
                return 5;
            case TASK_PIN:
                return 6;
            case TASK_EMVL2:
                return 7;
            case TASK_CONNECT:
                return 19;
            case TASK_AUTO_CONFIG:
                return 19;
            case TASK_POWER:
                return 19;
            case TASK_FW_UPDATE:
                return 19;
            case TASK_COMMAND:
                return 19;
            case TASK_RKI:
                return 19;
            default:
                return 0;
        }
    }

    /**
     * Does not check NOT_CONNECTED, since this method sets up the connection. It stops any
     * reading, stops and resets a running handler, then starts a ConnectTask.
     */
    public ResultCode connect() {
        ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NO_CONFIG);
        if (result != ResultCode.SUCCESS) {
            return result;
        }
        // The handler is read before stopReading runs, and its own stopped flag then decides
        // whether it still needs stopping and resetting.
        CardSessionHandler handler = this.commControl.commHandler;
        if (this.commControl.connected) {
            this.commControl.stopReading();
        }
        if (handler != null && !handler.stopped) {
            handler.stop();
            handler.reset();
            Logger.logInfo("SDK::TaskManager", "TaskManager -> task_start_connect");
        }

        // Recomputed on each connect: it becomes true for every device except DEVICE_UNIMAG_PRO,
        // which gets false.
        allowSwipe = true;
        if (this.deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_UNIMAG_PRO) {
            this.allowSwipe = false;
        }
        ConnectTask task = new ConnectTask(this, this.commControl, this.allowSwipe, this.deviceTypeHolder);
        startTask(task, TaskType.TASK_CONNECT);
        // Called after the thread has started, so the connect task may already be running when the
        // listener hears about it.
        this.transactionListener.notifyConnecting();
        return ResultCode.SUCCESS;
    }

    /**
     * A null readerType hands off to connect. Otherwise it does the same preparation but builds
     * the ConnectTask from readerType. Here notifyConnecting runs before the task starts.
     */
    public ResultCode connectWithConfig(ReaderUtils.ReaderType readerType) {
        if (readerType == null) {
            return connect();
        } else {
            CardSessionHandler handler;
            ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NO_CONFIG);
            if (result != ResultCode.SUCCESS) {
                return result;
            }
            handler = this.commControl.commHandler;
            if (this.commControl.connected) {
                this.commControl.stopReading();
            }
            if (handler != null && !handler.stopped) {
                handler.stop();
                handler.reset();
                Logger.logInfo("SDK::TaskManager", "TaskManager -> task_start_connect");
            }

            allowSwipe = true;
            if (this.deviceTypeHolder.getDeviceType() == DeviceModel.DEVICE_UNIMAG_PRO) {
                this.allowSwipe = false;
            }
            this.transactionListener.notifyConnecting();
            startTask(new ConnectTask(this, this.commControl, readerType), TaskType.TASK_CONNECT);
            return ResultCode.SUCCESS;
        }
    }

    /**
     * Checks for an attached reader, no current task and a supported device, but not for config or
     * connection. With a template file the list comes from that file; without one it is built from
     * fixed settings.
     */
    public ResultCode startAutoConfig(String templateFile) {

        ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NOT_SUPPORTED);
        if (result != ResultCode.SUCCESS) {
            return result;
        }
        List arrayList = null;
        if (templateFile != null) {
            TemplateResult templateResult = PacketParser.loadTemplates(templateFile, null, null, true);
            // If the file cannot be opened or parsed, only a warning is logged. arrayList stays
            // null and the task still starts with that null list.
            if (templateResult.opened) {
                arrayList = templateResult.templates;
                if (arrayList == null) {
                    Logger.logWarning("SDK::TaskManager", "AutoConfig: templates not loaded: file parsing failed");
                }
            } else {
                Logger.logWarning("SDK::TaskManager", "AutoConfig: templates not loaded: cannot open file");
            }
        } else {
            // Built-in set of audio configurations, each kept only if the device supports its sample rates.
            arrayList = new ArrayList();
            // Candidates are added in this fixed order, so AutoConfigTask receives the supported
            // ones in the same order. For example, if the device lacks 11025 Hz input, the list
            // ends at "48K 48K 4800 output:n".
            AudioConfig audioConfig = new AudioConfig();
            audioConfig.outputFrequency = 48000;
            audioConfig.inputFrequency = 48000;
            audioConfig.baudRate = 9600;
            // Only this entry and the "vol:-2" entry set volumeAdjust. The others keep the
            // AudioConfig default.
            audioConfig.volumeAdjust = 1;
            audioConfig.name = "48K 48K 9600";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig.inputFrequency, audioConfig.outputFrequency)) {
                arrayList.add(audioConfig);
            }
            AudioConfig audioConfig2 = new AudioConfig();
            audioConfig2.outputFrequency = 48000;
            audioConfig2.inputFrequency = 48000;
            audioConfig2.baudRate = 4800;
            audioConfig2.name = "48K 48K 4800";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig2.inputFrequency, audioConfig2.outputFrequency)) {
                arrayList.add(audioConfig2);
            }
            AudioConfig audioConfig3 = new AudioConfig();
            audioConfig3.outputFrequency = 48000;
            audioConfig3.inputFrequency = 44100;
            audioConfig3.baudRate = 9600;
            audioConfig3.name = "44.1K 48K 9600";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig3.inputFrequency, audioConfig3.outputFrequency)) {
                arrayList.add(audioConfig3);
            }
            AudioConfig audioConfig4 = new AudioConfig();
            audioConfig4.outputFrequency = 48000;
            audioConfig4.inputFrequency = 32000;
            audioConfig4.baudRate = 4800;
            audioConfig4.name = "48K 32K 4800";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig4.inputFrequency, audioConfig4.outputFrequency)) {
                arrayList.add(audioConfig4);
            }
            AudioConfig audioConfig5 = new AudioConfig();
            audioConfig5.outputFrequency = 48000;
            audioConfig5.inputFrequency = 24000;
            audioConfig5.baudRate = 2400;
            audioConfig5.name = "48K 24K 2400";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig5.inputFrequency, audioConfig5.outputFrequency)) {
                arrayList.add(audioConfig5);
            }
            AudioConfig audioConfig6 = new AudioConfig();
            audioConfig6.outputFrequency = 48000;
            audioConfig6.inputFrequency = 16000;
            audioConfig6.baudRate = 2400;
            audioConfig6.name = "48K 16K 2400";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig6.inputFrequency, audioConfig6.outputFrequency)) {
                arrayList.add(audioConfig6);
            }
            AudioConfig audioConfig7 = new AudioConfig();
            audioConfig7.outputFrequency = 48000;
            audioConfig7.inputFrequency = 48000;
            audioConfig7.baudRate = 4800;
            audioConfig7.volumeAdjust = 2;
            audioConfig7.name = "48K 48K 4800 vol:-2";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig7.inputFrequency, audioConfig7.outputFrequency)) {
                arrayList.add(audioConfig7);
            }
            AudioConfig audioConfig8 = new AudioConfig();
            audioConfig8.outputFrequency = 48000;
            audioConfig8.inputFrequency = 48000;
            audioConfig8.baudRate = 4800;
            audioConfig8.dirOutputWave = 0;
            audioConfig8.name = "48K 48K 4800 output:n";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig8.inputFrequency, audioConfig8.outputFrequency)) {
                arrayList.add(audioConfig8);
            }
            AudioConfig audioConfig9 = new AudioConfig();
            audioConfig9.outputFrequency = 48000;
            audioConfig9.inputFrequency = 11025;
            audioConfig9.baudRate = 2400;
            audioConfig9.channelConfig = 1;
            audioConfig9.name = "48K 11K 2400";
            if (ReaderUtils.isAudioRecordAndTrackSupported(audioConfig9.inputFrequency, audioConfig9.outputFrequency)) {
                arrayList.add(audioConfig9);
            }
        }
        // Any reading on an existing connection is stopped after the list is built and before the
        // auto-config thread starts.
        if (this.commControl.connected) {
            this.commControl.stopReading();
        }
        startTask(new AutoConfigTask(this, this.commControl, this.allowSwipe, arrayList, this.deviceTypeHolder), TaskType.TASK_AUTO_CONFIG);
        return ResultCode.SUCCESS;
    }

    /**
     * Runs through CommandTask.execute instead of startTask, so currentTask and currentTaskType
     * stay as they were. NOT_CONNECTED is not checked.
     */
    public ResultCode sendCommand(byte[] command) {
        ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NO_CONFIG);
        if (result != ResultCode.SUCCESS) {
            return result;
        }
        // Leading 0x55 bytes are left out of the logged command.
        int skip = 0;
        byte[] trimmed = command;
        if (trimmed != null) {
            // Example: {0x55, 0x55, 0x02, 0x10} gives skip 2, and the logged bytes are {0x02,
            // 0x10}. If every byte is 0x55, length minus skip is 0, no copy is made and the whole
            // command is logged.
            for (int index = 0; index < trimmed.length && trimmed[index] == (byte) 85; index++) {
                skip++;
            }
            if (trimmed.length - skip > 0) {
                int length = trimmed.length - skip;
                trimmed = new byte[length];
                System.arraycopy(command, skip, trimmed, 0, length);
            }
        }
        Logger.logInfo("**sendCommand**", command == null || trimmed == null ? "null" : ReaderUtils.toHexString(trimmed));
        // The untrimmed command is what gets sent. Trimming only affects the log line.
        this.commandTask = new CommandTask(this, this.commControl, command);
        this.commandTask.execute(null);
        return ResultCode.SUCCESS;
    }

    /**
     * Same checks and logging as sendCommand, but the response buffer is passed to execute.
     * responseCallback must not be null, because its data field is read after execute returns.
     */
    public ResultCode sendCommandWithResponse(byte[] command, final ResponseBuffer responseCallback) {
        ResultCode result = checkConditions(ResultCode.NO_READER, ResultCode.SDK_BUSY, ResultCode.NO_CONFIG);
        if (result != ResultCode.SUCCESS) {
            return result;
        }
        // Leading 0x55 bytes are left out of the logged command.
        byte[] trimmed = command;
        if (trimmed != null) {
            int skip = 0;
            for (int index = 0; index < trimmed.length && trimmed[index] == (byte) 85; index++) {
                skip++;
            }
            // An all-0x55 command leaves trimmed as the original array, so the full command is
            // logged.
            if (trimmed.length - skip > 0) {
                byte[] copy = new byte[(trimmed.length - skip)];
                System.arraycopy(command, skip, copy, 0, copy.length);
                trimmed = copy;
            }
        }
        Logger.logInfo("**sendCommand**", command == null || trimmed == null ? "null" : ReaderUtils.toHexString(trimmed));
        this.commandTask = new CommandTask(this, this.commControl, command);
        this.commandTask.execute(responseCallback);
        Logger.logInfo("**getResponse**", "okay");
        // Whatever responseCallback.data holds once execute returns is forwarded to the listener,
        // with the flag set to true.
        transactionListener.onResponse(responseCallback.data, true);

        return ResultCode.SUCCESS;
    }


}

/*
 * Connects to an audio-jack card reader and picks the Runnable to run when done. With a known
 * reader it reports success at once. Otherwise it tries up to six times to get an identifying
 * reply, by baud-rate setup frames or by a 2400 Hz tone, and pauses 0.4 s between attempts so
 * cancel() can stop it. It returns null on cancel, a device-specific success runnable, or a
 * timeout runnable.
 */
package app.audio.task;

import app.audio.encode.CardSessionHandler;
import app.audio.encode.ConnectionState;
import app.comm.CommControl;
import app.comm.Logger;
import app.tlv.CardReader;
import app.tlv.DeviceModel;
import app.tlv.ReaderUtils;

/**
 * Built either with a device-type holder to probe or with an already known ReaderType.
 */
public class ConnectTask extends BaseTask {
    /** The VP3300 AJ / UniPay I V answer to the baud-rate command. */
    public static final String VP3300_REPLY = "5669564F74656368320030000000480E";

    public final boolean useBaudRate;
    /**
     * Null when built with a known ReaderType, and then never read, because performTask returns
     * before using it.
     */
    public CardReader.DeviceTypeHolder device = null;
    public ReaderUtils.ReaderType connectedInfo = null;

	@Override
	public TaskManager.TaskKind getTaskType() {
		return TaskManager.TaskKind.Connect;
	}

	@Override
	public void cleanup() {
		if (this.session != null) {
			this.session.close();
		}
	}


	/**
	 * Overrides cleanup without the base log line; performTask drives all probing, and its result
	 * is run by BaseTask.run after cleanup.
	 */
	@Override
	public Runnable performTask() {
		if (this.connectedInfo != null) {
			Logger.logInfo(this.taskName, "connected " + connectedInfo.name);
			// After a successful connect, any volumeAdjust above 1 sets the session volume back to
			// 1.
			if (config.volumeAdjust > 1) {
				this.session.setVolume(1);
			}
			return new KnownReaderConnectedRunnable(this, this.connectedInfo);
		}

        ReaderUtils.nowMillis();

        // An unknown device is probed as a UniMag, with the session reset first.
        if (device.getDeviceType() == DeviceModel.DEVICE_UNKNOWN) {
            device.setDeviceType(DeviceModel.DEVICE_UNIMAG);
            this.session.reset();
        }

        // VP3300 AJ and UniPay I V first get two commands, 1.5 s each, whose replies are
        // discarded.
        if (device.getDeviceType() == DeviceModel.DEVICE_VP3300_AJ || device.getDeviceType() == DeviceModel.DEVICE_UNIPAY_I_V) {

            byte[] firstCommand = ReaderUtils.parseHexPairsOrNull(ReaderUtils.withPreamble("5669564F7465636832000501000092EF"));
            CardSessionHandler.ReadResult firstReply = this.request.readCardOnce(firstCommand, 1.5, this, this);
            if (firstReply.data != null) {
                firstReply.data.clear();
            }
            byte[] secondCommand = ReaderUtils.parseHexPairsOrNull(ReaderUtils.withPreamble("5669564F7465636832002C01000100380D"));
            CardSessionHandler.ReadResult secondReply = this.request.readCardOnce(secondCommand, 1.5, this, this);
            CardReader.connected2 = false;
            if (secondReply.data != null) {
                secondReply.data.clear();
            }
        }

		CardSessionHandler.ReadResult readResult = null;
		ReaderUtils.ReaderType readerInfo = null;

		// Six attempts; a reader type other than INVALID breaks out early.
		for (int i = 1; i <= 6; i++) {
			// on the last attempt, flip the output wave direction
			if (i == 6 && (device.getDeviceType() != DeviceModel.DEVICE_VP3300_AJ &&
					device.getDeviceType() != DeviceModel.DEVICE_UNIPAY_I_V)) {
				Logger.logInfo(taskName, "Connect Task: changing output wave direction");
				// Toggles between 0 and 1; any other value becomes 1. Only the sixth attempt
				// changes it, and only for devices other than the VP3300 AJ and UniPay I V.
				config.dirOutputWave = (short) ((config.dirOutputWave == 1) ? 0 : 1);
				this.session.setConfig(config);
			}

			if (this.useBaudRate) {
				Logger.logInfo(taskName, "set baud rate and channel level. baudrate = " + config.baudRate + " , level = " + config.shuttleChannel);

				if (device.getDeviceType() == DeviceModel.DEVICE_UNIMAG) {
					Logger.logInfo(taskName, "Try to connect for UNIMAG with " + config.baudRate + " baud rate");
					byte[] data = ReaderUtils.buildSetupFrame(config);
					readResult = this.request.readCard(data, 1.5, this, this);
				} else if (device.getDeviceType() == DeviceModel.DEVICE_UNIJACK) {
					Logger.logInfo(taskName, "Try to connect for UNIJACK with " + config.baudRate + " baud rate");
					byte[] data = ReaderUtils.buildSerialSetupFrame(config);
					// UniJack waits 1.0 s, the UniMag and VP3300 paths wait 1.5 s, and every other
					// device waits 3.0 s.
					readResult = this.request.readCard(data, 1.0, this, this);
				} else if (device.getDeviceType() == DeviceModel.DEVICE_VP3300_AJ || device.getDeviceType() == DeviceModel.DEVICE_UNIPAY_I_V) {
					Logger.logInfo(taskName, "Try to connect for VP3300 AJ with " + config.baudRate + " baud rate");
					byte[] data = ReaderUtils.buildBaudCommand(config, config.baudRate);
					readResult = this.request.readCard(data, 1.5, this, this);
					if (readResult.data != null && readResult.data.get(0) != null) {
						// These devices succeed only on an exact case-insensitive match of the
						// first reply packet with VP3300_REPLY. They never reach
						// ReaderConnectedRunnable, so six misses end in a timeout.
						if (ReaderUtils.bytesToHex(readResult.data.get(0)).equalsIgnoreCase(VP3300_REPLY)) {
							Logger.logInfo(taskName, "connected");
							return new Vp3300ConnectedRunnable(this);
						}
					}

				} else {
					Logger.logInfo(taskName, "Try to connect for UNIPAY with " + config.baudRate + " baud rate");
					byte[] data = ReaderUtils.buildBaudCommand(config, config.baudRate);
					readResult = this.request.readCard(data, 3.0, this, this);
				}

				// A cancelled read ends the task with no result runnable.
				if (readResult.isCancelled()) {
					return null;
				}

				if (readResult.hasData()) {
					readerInfo = ReaderUtils.ReaderType.parse(readResult.data);
					if (readerInfo != ReaderUtils.ReaderType.INVALID) {
						break;
					}
				}
			} else {
				Logger.logInfo(taskName, "tone");
				// The state is set only while the tone plays and the single read waits, then
				// cleared.
				this.processor.setState(ConnectionState.T_2400Hz);
				this.session.startTone();
				readResult = this.request.readCardOnce(null, 2.0, this, this);
				this.processor.setState(null);

				if (readResult.isCancelled()) {
					return null;
				}

				if (readResult.hasData()) {
					readerInfo = ReaderUtils.ReaderType.parse(readResult.data);
					if (readerInfo != ReaderUtils.ReaderType.INVALID) {
						break;
					}
				}
			}

			// True means cancel() notified the lock during the pause.
			if (this.waitFor(0.4)) {
				return null;
			}
		}

		// A cancel during the last pause or read can leave the loop without returning, so this
		// check is made here.
		if (this.cancelled) {
			return null;
		}

		// readerInfo stays null if no attempt got any data; in that case, or for the VP3300 AJ and
		// UniPay I V, the result is a timeout.
		if (readerInfo != null && (device.getDeviceType() != DeviceModel.DEVICE_VP3300_AJ &&
				device.getDeviceType() != DeviceModel.DEVICE_UNIPAY_I_V)) {
			Logger.logInfo(this.taskName, "connected " + readerInfo.name);
			if (config.volumeAdjust > 1) {
				this.session.setVolume(1);
			}
			return new ReaderConnectedRunnable(this, readerInfo);
		} else {
			Logger.logInfo(this.taskName, "timed out");
			return new ConnectTimeoutRunnable(this);
		}
	}

	public ConnectTask(TaskManager parent, CommControl request, boolean useBaudRate, CardReader.DeviceTypeHolder readerType) {
		super(parent, request);

		this.useBaudRate = useBaudRate;
        this.device = readerType;
	}

	public ConnectTask(TaskManager parent, CommControl request, ReaderUtils.ReaderType info) {
		super(parent, request);
		this.useBaudRate = false;
        this.device = null;
		this.connectedInfo = info;
	}
}

/*
 * Runs one audio-jack exchange at a time under readLock, and applyConfig must come first, because
 * read takes its sample rate and buffer sizes from config and the encoder builds tracks from the
 * same object. In read the microphone starts before the command plays. Every recorded sample then
 * goes to a fresh LineDecoder, and finished frames are collected until the callback is satisfied,
 * the deadline passes, stop() sets the volatile flag, or the decoder reports a line error.
 * processor carries the listening state that reset, prepare and close clear.
 */
package app.audio.encode;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.comm.Logger;
import app.tlv.AudioConfig;
import app.tlv.CardReader;
import app.tlv.TransactionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio-jack session: plays a command on AudioTrack through the encoder and records the
 * reader's answer on AudioRecord, decoding it into frames with LineDecoder.
 */
public class CardSessionHandler {
    /** Optional second listener told about connects and stops (none is set by the SDK itself). */
    public static TransactionListener transactionListener;

    public final TransactionListener listener;
    public final Context context;
    public final CardReader.DeviceTypeHolder holder;
    public final StateProcessor processor = new StateProcessor();
    /** The same state, as CommManager names it. */
    public final StateProcessor connection = processor;
    public final BaseEncoder encoder = new TrackEncoder();
    /**
     * Built with the default input frequency only so that reset() works before the first read;
     * each read replaces it with one at the configured rate.
     */
    public LineDecoder decoder = new LineDecoder(new AudioConfig().inputFrequency, 1000);
    public AudioConfig config;
    /**
     * stop() takes no lock, so it can set this while another thread is inside read; volatile makes
     * the read loop see the change.
     */
    public volatile boolean stopped;
    public boolean headsetMode;
    public final Object readLock = new Object();

    public interface ReadCallback {
        /** Frames read so far; true when they are enough. */
        boolean onResponse(List<byte[]> frames);
    }

    public interface ReadListener {
        void onCancel();
    }

    public static class ReadResult {
        public enum Status { OK, TIMEOUT, CANCELLED, ERROR }

        public Status status;
        /** The frames read, null when none. */
        public List<byte[]> data;

        public ReadResult(Status status, List<byte[]> data) {
            this.status = status;
            this.data = data;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        public boolean hasData() {
            return data != null && !data.isEmpty();
        }
    }

    public CardSessionHandler(TransactionListener listener, Context context, CardReader.DeviceTypeHolder holder) {
        this.listener = listener;
        this.context = context;
        this.holder = holder;
    }

    public void applyConfig(AudioConfig config) {
        this.config = config;
        encoder.config = config;
        // Zero or a negative value leaves the system volume as it is.
        if (config.volumeAdjust > 0) {
            setVolume(config.volumeAdjust);
        }
    }

    public void setConfig(AudioConfig config) {
        applyConfig(config);
    }

    /** Level 1 is the loudest music volume, each level above it one step lower. */
    public void setVolume(int level) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a stream maximum of 15, level 1 gives 15 and level 3 gives 13, while a
        // level of 16 or more clamps to 0.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, max - level + 1), 0);
    }

    /** Plays the power-up tone a listen-only reader needs. */
    public void startTone() {
        AudioTrack track = encoder.buildTrack(new byte[]{5});
        track.play();
    }

    /**
     * Plays cmd (if any) and records until the callback has enough frames, the timeout, stop() or
     * a line error.
     */
    public ReadResult read(byte[] cmd, double timeoutSec, ReadCallback callback, ReadListener readListener,
                           boolean longTimeout, boolean keepReading, boolean sendResponse) {
        synchronized (readLock) {
            // Cleared on entry, so a stop() that came before this read began does not cancel it.
            stopped = false;
            int rate = config.inputFrequency;
            // Takes the larger of the platform minimum and the configured size, so a configured
            // size below the minimum is raised to it.
            int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), config.recordBufferSize);
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            AudioTrack track = null;
            List<byte[]> frames = new ArrayList<>();
            ReadResult.Status status = ReadResult.Status.TIMEOUT;
            decoder = new LineDecoder(rate, 1000);
            try {
                // Returning here still runs the finally block, which releases the uninitialised
                // recorder.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    return new ReadResult(ReadResult.Status.ERROR, null);
                }
                // Recording starts before the command plays, so a reply that begins while the
                // command is still sounding is captured.
                record.startRecording();
                if (cmd != null) {
                    listener.onResponse(cmd, false);
                    track = encoder.buildTrack(cmd);
                    track.play();
                }
                // Example: a timeoutSec of 1.5 gives a 1500 ms deadline, or 3000 ms with
                // longTimeout.
                long end = System.currentTimeMillis() + (long) (timeoutSec * (longTimeout ? 2000 : 1000));
                // Without a configured size the buffer holds rate / 50 samples, one fiftieth of a
                // second, which is 882 samples at 44100 Hz.
                short[] buffer = new short[config.recordReadBufferSize > 0 ? config.recordReadBufferSize : rate / 50];
                reading:
                while (System.currentTimeMillis() < end) {
                    if (stopped) {
                        status = ReadResult.Status.CANCELLED;
                        if (readListener != null) {
                            readListener.onCancel();
                        }
                        break;
                    }
                    // A negative error code from read makes the inner loop run zero times, and
                    // reading goes on until the deadline.
                    int n = record.read(buffer, 0, buffer.length);
                    for (int i = 0; i < n; i++) {
                        byte[] frame = decoder.feed(buffer[i]);
                        // This is an identity comparison: ERROR is one shared empty array, never
                        // equal to a finished frame, which always has bytes.
                        if (frame == LineDecoder.ERROR) {
                            status = ReadResult.Status.ERROR;
                            break reading;
                        }
                        if (frame != null) {
                            frames.add(frame);
                            if (sendResponse) {
                                listener.onResponse(frame, true);
                            }
                            // Without keepReading or a callback, the first frame ends the read
                            // with OK; otherwise the callback decides, and a false answer keeps
                            // recording.
                            if (!keepReading || callback == null || callback.onResponse(frames)) {
                                status = ReadResult.Status.OK;
                                break reading;
                            }
                        }
                    }
                }
            } finally {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
                if (track != null) {
                    track.release();
                }
            }
            Logger.logInfo("SDK::Session", "read " + status + ", frames " + frames.size());
            // Frames from a timed-out or cancelled read are still returned; an empty list becomes
            // null, which hasData treats as no data.
            return new ReadResult(status, frames.isEmpty() ? null : frames);
        }
    }

    /** Makes a running read return as cancelled. */
    public void stop() {
        stopped = true;
    }

    /** Forgets the listening state and any half-read record. */
    public void reset() {
        // Closing the decoder ends any half-read record, and a fresh quiet gap is then needed
        // before the next record can start.
        processor.setState(null);
        decoder.close();
    }

    /** Ready for the next use after a failed auto config. */
    public void prepare() {
        stopped = false;
        reset();
    }

    public void close() {
        reset();
    }
}

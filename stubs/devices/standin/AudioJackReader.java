/*
 * Stands in for the audio-jack card reader (a VP3300 AJ, which speaks ViVO frames) plugged into the
 * phone's headset jack. As a Robolectric shadow of AudioTrack it hears every command the app plays,
 * decodes it with the app's own line code (LineDecoder), and answers through ShadowAudioRecord in
 * the same line code, as the reader would down the microphone wire. Given a card it sends the swipe
 * frame: the enhanced MSR frame ReaderUtils.parseDFEE23 reads (clear tracks, TDES-encrypted tracks
 * under TEST_KEY, key serial number). Use: @Config(shadows = AudioJackReader.class), plugIn(context),
 * then swipe(...).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;

import app.audio.encode.LineDecoder;
import app.audio.encode.TrackEncoder;
import app.tlv.ReaderUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(AudioTrack.class)
public class AudioJackReader extends ShadowAudioTrack {
    /** The reader's data key (TDES, 16 bytes) and key serial number. */
    public static final byte[] TEST_KEY = ReaderUtils.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
    public static final byte[] KSN = ReaderUtils.hexStringToBytes("FFFF9876543210E00001");
    public static final int LEVEL = 12000;

    /** Samples on the microphone wire, at the rate of the recording that reads them. */
    static final ArrayDeque<Short> wire = new ArrayDeque<>();
    static int recordRate = 48000;
    /** The reader was told to read a card. */
    public static volatile boolean armed;
    public static volatile int commands;

    /** Plugs the reader in: the sticky headset broadcast and the microphone source. */
    public static void plugIn(Context context) {
        synchronized (wire) {
            wire.clear();
        }
        armed = false;
        commands = 0;
        ShadowAudioRecord.setSourceProvider(record -> {
            recordRate = record.getSampleRate();
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    // A real recording blocks until the samples have arrived.
                    try {
                        Thread.sleep(Math.max(1, size * 1000L / recordRate));
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    synchronized (wire) {
                        for (int i = 0; i < size; i++) {
                            Short s = wire.poll();
                            buffer[offset + i] = s == null ? 0 : s;
                        }
                    }
                    return size;
                }
            };
        });
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    /** Swipes a card: number, holder "FIRST LAST", expiry MMYY. Sent only while the reader reads. */
    public static boolean swipe(String number, String holder, String expiryMmyy) {
        if (!armed) {
            return false;
        }
        armed = false;
        String[] names = holder.toUpperCase().split(" ");
        String name = names.length > 1 ? names[names.length - 1] + "/" + names[0] : names[0];
        String yymm = expiryMmyy.substring(2, 4) + expiryMmyy.substring(0, 2);
        send(swipeFrame("%B" + number + "^" + name + "^" + yymm + "1010000000000?", ";" + number + "=" + yymm + "1010000000000?"), 0);
        return true;
    }

    /** Sends any bytes as one record (a frame the parsers may not read). */
    public static void sendFrame(byte[] frame) {
        send(frame, 0);
    }

    /** A record broken on the line after its first byte. */
    public static void sendLineError() {
        String symbols = TrackEncoder.toSymbols(new byte[]{0x02, 0x10});
        render(symbols.substring(0, 25) + "00" + symbols.substring(27), 0);
    }

    /** The enhanced MSR frame: 02, length, ISO encode type, track lengths, status, tracks, encrypted tracks, KSN, LRC, sum, 03. */
    public static byte[] swipeFrame(String track1, String track2) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x80);
        body.write(0);
        body.write(track1.length());
        body.write(track2.length());
        body.write(0);
        body.write(0x83);
        body.write(0x03);
        body.writeBytes(track1.getBytes());
        body.writeBytes(track2.getBytes());
        body.writeBytes(encrypt(track1));
        body.writeBytes(encrypt(track2));
        body.writeBytes(KSN);
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(payload.length & 0xFF);
        frame.write(payload.length >> 8);
        frame.writeBytes(payload);
        byte lrc = 0;
        byte sum = 0;
        for (byte b : payload) {
            lrc ^= b;
            sum += b;
        }
        frame.write(lrc);
        frame.write(sum);
        frame.write(3);
        return frame.toByteArray();
    }

    static byte[] encrypt(String track) {
        try {
            byte[] clear = Arrays.copyOf(track.getBytes(), (track.length() + 7) / 8 * 8);
            byte[] key = Arrays.copyOf(TEST_KEY, 24);
            System.arraycopy(TEST_KEY, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(clear);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hears the command the app writes to the track (48 kHz stereo 8-bit) and answers it. */
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        // A new decoder is made for each write, so a command split across two writes is never
        // answered, while a real reader hears the line without breaks.
        LineDecoder decoder = new LineDecoder(48000, 32);
        for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
            byte[] record = decoder.feed((audioData[i] & 0xFF) - 128);
            if (record != null && record != LineDecoder.ERROR) {
                answer(record, sizeInBytes / 2 * 1000L / 48000);
            }
        }
        return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
    }

    /** A ViVO command (after the 55 preamble): the reply frame carries the command and status 00. */
    static void answer(byte[] record, long afterMillis) {
        int start = 0;
        while (start < record.length && record[start] == 0x55) {
            start++;
        }
        byte[] cmd = Arrays.copyOfRange(record, start, record.length);
        // Every command carrying ViVOtech2 is answered with status 00 and its CRC is never
        // checked, where a real reader answers a bad CRC or an unknown command with an error
        // status.
        if (cmd.length < 16 || !ReaderUtils.containsBytes(cmd, "ViVOtech2")) {
            return;
        }
        commands++;
        byte[] data = new byte[0];
        if (cmd[10] == 0x02 && cmd[11] == 0x40) {
            armed = true;
        } else if (cmd[10] == 0x03 && cmd[11] == 0x41) {
            data = new byte[]{0};
        } else if (cmd[10] == 0x29) {
            data = "VP3300 AJ stand-in".getBytes();
        }
        send(reply(cmd[10], data), afterMillis);
    }

    /** A ViVO reply frame, status 00; the reader sends its CRC high byte first (see ConnectTask.VP3300_REPLY). */
    public static byte[] reply(byte command, byte[] data) {
        byte[] frame = ReaderUtils.buildViVoFrame(command, (byte) 0, data);
        byte low = frame[frame.length - 2];
        frame[frame.length - 2] = frame[frame.length - 1];
        frame[frame.length - 1] = low;
        return frame;
    }

    /** Puts bytes on the wire after afterMillis of silence: a short sync tone, a gap, the record, its tail. */
    static void send(byte[] bytes, long afterMillis) {
        render(TrackEncoder.toSymbols(bytes), afterMillis);
    }

    static void render(String symbols, long afterMillis) {
        int rate = recordRate;
        synchronized (wire) {
            for (long i = rate * afterMillis / 1000 + rate / 50; i > 0; i--) {
                wire.add((short) 0);
            }
            // 10 ms of 2 kHz sync, then 20 ms of silence
            for (int i = 0; i < rate / 100; i++) {
                wire.add((short) ((i * 4000 / rate) % 2 == 0 ? -LEVEL : LEVEL));
            }
            for (int i = 0; i < rate / 50; i++) {
                wire.add((short) 0);
            }
            StringBuilder line = new StringBuilder(symbols);
            for (int i = 0; i < 192; i++) {
                line.append('1');
            }
            long sample = 0;
            for (int i = 0; i < line.length(); i++) {
                long end = TrackEncoder.centerSample(i + 1, rate);
                for (; sample < end; sample++) {
                    wire.add((short) (line.charAt(i) == '0' ? -LEVEL : LEVEL));
                }
            }
            for (int i = 0; i < rate / 50; i++) {
                wire.add((short) 0);
            }
        }
    }
}

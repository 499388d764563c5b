// Stand-in for an RS-232 card reader (a VP3300 COM) cabled to the phone's fixed serial port. It is
// the other end of the android_serialport_api.SerialPort stand-in: the port is pointed at two files
// (-Dserialport.path: what the reader sends, -Dserialport.out: what the host writes), which exist only
// while the reader is plugged in. It answers the host's ViVO commands, which come in 64-byte reports
// (header 1 a single report; 2, 3, 4 the first, middle and last), with ViVO replies (status 00; the
// firmware version for 29); a card given to it goes out as its swipe frame, the enhanced MSR frame of
// AudioJackReader.swipeFrame. What it sends is cut into 64-byte reports, 0xBF heading a full one and
// the byte count heading the last.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerialReader {
    public final File toHost;
    public final File fromHost;
    /** The ViVO commands heard, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private volatile boolean plugged;
    private Thread line;

    /** Not plugged in yet: the port is pointed at files that do not exist. */
    public SerialReader() throws IOException {
        File dir = Files.createTempDirectory("rs232").toFile();
        toHost = new File(dir, "ttyHSL3");
        fromHost = new File(dir, "ttyHSL3.out");
        System.setProperty("serialport.path", toHost.getPath());
        System.setProperty("serialport.out", fromHost.getPath());
    }

    public void plugIn() throws IOException {
        fromHost.createNewFile();
        toHost.createNewFile();
        plugged = true;
        line = new Thread(this::listen, "RS-232 reader stand-in");
        line.start();
    }

    public void unplug() throws InterruptedException {
        plugged = false;
        if (line != null) {
            line.join();
        }
        toHost.delete();
        fromHost.delete();
        toHost.getParentFile().delete();
    }

    /** A card swiped through the reader. */
    public void swipe(String track1, String track2) {
        send(AudioJackReader.swipeFrame(track1, track2));
    }

    private void listen() {
        try (FileInputStream in = new FileInputStream(fromHost)) {
            ByteArrayOutputStream heard = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            while (plugged) {
                // fromHost is a regular file, so read returns -1 at its end rather than blocking
                // as a serial device read does; the loop polls every 10 ms, and the open stream
                // keeps its position, so only newly appended bytes are read.
                int n = in.read(chunk);
                if (n > 0) {
                    heard.write(chunk, 0, n);
                    heard = answer(heard.toByteArray());
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            plugged = false;
        }
    }

    /** Answers the whole commands in the bytes heard; returns the start of an unfinished one. */
    private ByteArrayOutputStream answer(byte[] b) {
        int pos = 0;
        while (pos < b.length) {
            boolean header = b[pos] == 1 || b[pos] == 2;
            if (!header || pos + 10 <= b.length && !new String(b, pos + 1, 9, StandardCharsets.US_ASCII).equals("ViVOtech2")) {
                pos++; // a zero packet, a lone wake-up header, noise
                continue;
            }
            if (pos + 15 > b.length) {
                break;
            }
            int size = 16 + ((b[pos + 13] & 0xFF) << 8 | (b[pos + 14] & 0xFF));
            int wire = size + (size + 62) / 63;
            if (pos + wire > b.length) {
                break;
            }
            byte[] frame = new byte[size];
            for (int i = 0; i < size; i++) {
                frame[i] = b[pos + 1 + i + i / 63];
            }
            commands.add(frame);
            byte[] data = frame[10] == 0x29 ? "VP3300 COM stand-in".getBytes(StandardCharsets.US_ASCII) : new byte[0];
            send(AudioJackReader.reply(frame[10], data));
            pos += wire;
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(b, pos, b.length - pos);
        return rest;
    }

    /** Writes bytes to the host as whole 64-byte reports, in one write. */
    private synchronized void send(byte[] frame) {
        byte[] reports = new byte[(frame.length + 62) / 63 * 64];
        for (int pos = 0; pos < frame.length; pos += 63) {
            int n = Math.min(63, frame.length - pos);
            reports[pos / 63 * 64] = (byte) (frame.length - pos > 63 ? 0xBF : n);
            System.arraycopy(frame, pos, reports, pos / 63 * 64 + 1, n);
        }
        try (FileOutputStream out = new FileOutputStream(toHost, true)) {
            out.write(reports);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

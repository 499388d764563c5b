/*
 * dispatch inspects the frame's layout in a fixed order and fills one ReaderResult through the
 * matching parser. It marks the result failed when no track came out, and only then posts it to
 * the main thread. parseDevice strips a reply header and reuses the enhanced path. loadTemplates
 * reads an XML file with a pull parser and turns every matching element's attributes into an
 * AudioConfig through toConfig.
 */
package app.packet;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import app.reader.sdk.comm.config.TemplateResult;
import app.tlv.AudioConfig;
import app.tlv.ReaderResult;
import app.tlv.ReaderUtils;
import app.tlv.TransactionListener;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The one parser of card frames from the readers (all transports), and the reader config XML.
 * Card frames: the enhanced MSR frame (02 len len, encode type at [3], ReaderUtils.parseDFEE23), the
 * same after one leading byte, a ViVO reply (ReaderUtils.parseReaderData), or plain track text
 * (%...? and ;...?). A frame that yields no track is a failed read (statusCode 2).
 */
public class PacketParser {
    /**
     * The statusCode set whenever neither a plain nor an encrypted track was found.
     */
    public static final int FAILED_READ = 2;

    /** Parses a swipe frame and hands the result to the listener's card-data call on the main thread. */
    public static void dispatch(final TransactionListener listener, byte[] data) {
        final ReaderResult result = new ReaderResult();
        // The length checks guard the index read next; the enhanced layouts are tried before the
        // marker search and the plain-text check.
        if (data.length > 3 && data[0] == 2 && isEncodeType(data[3])) {
            parseEnhanced(data, result);
        } else if (data.length > 4 && data[1] == 2 && isEncodeType(data[4])) {
            parseEnhancedSkipFirst(data, result);
        } else if (ReaderUtils.containsBytes(data, "ViVOtech2")) {
            ReaderUtils.parseReaderData(data, result);
        } else if (data.length > 0 && (data[0] == '%' || data[0] == ';')) {
            parseTracks(data, result);
        }
        if (result.track1 == null && result.track2 == null && result.encTrack1 == null && result.encTrack2 == null) {
            result.statusCode = FAILED_READ;
        }
        // The result is complete before posting, so the listener runs on the main thread with no
        // further changes to it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCardRead(result);
            }
        });
    }

    public static boolean isEncodeType(byte type) {
        // Java bytes are signed, so these negative literals are byte values of 0x80 or above.
        return type == -128 || type == -127 || type == -125 || type == -124 || type == -123 || type == -122 || type == -64;
    }

    /** Enhanced MSR frame starting with 02 at index 0. */
    public static void parseEnhanced(byte[] frame, ReaderResult result) {
        result.rawData = frame;
        ReaderUtils.parseDFEE23(frame, result);
    }

    /** Enhanced MSR frame after one leading byte. */
    public static void parseEnhancedSkipFirst(byte[] frame, ReaderResult result) {
        parseEnhanced(Arrays.copyOfRange(frame, 1, frame.length), result);
    }

    /** Plain track text: track 1 from % and track 2 from ; up to their end sentinels ?. */
    public static void parseTracks(byte[] frame, ReaderResult result) {
        result.rawData = frame;
        String text = ReaderUtils.bytesToAscii(frame);
        // Example: the text %B123^X?;456=78? gives track1 %B123^X? at indices 0 to 7 and track2
        // ;456=78? at indices 8 to 15, both of length 8.
        int start1 = text.indexOf('%');
        int end1 = start1 < 0 ? -1 : text.indexOf('?', start1);
        // end1 is above zero only when both sentinels were found, since a found '%' always sits
        // before its '?'.
        if (end1 > 0) {
            result.track1 = text.substring(start1, end1 + 1);
            result.track1Len = result.track1.length();
        }
        // The search for ';' starts at track 1's end, or at 0 when there is no track 1, so a ';'
        // inside track 1 is never taken for track 2.
        int start2 = text.indexOf(';', Math.max(end1, 0));
        int end2 = start2 < 0 ? -1 : text.indexOf('?', start2);
        if (end2 > 0) {
            result.track2 = text.substring(start2, end2 + 1);
            result.track2Len = result.track2.length();
        }
    }

    /** Reply of an Augusta / MiniSmart II to the card-data request: 02 len len status, then the enhanced frame. */
    public static void parseDevice(byte[] frame, ReaderResult result) {
        if (frame.length > 4) {
            parseEnhanced(Arrays.copyOfRange(frame, 4, frame.length), result);
        }
    }

    /**
     * Reads a reader config XML: the templates (templates true) or the profiles whose manufacture
     * and model match (ignoring case).
     */
    public static TemplateResult loadTemplates(String file, String manufacture, String model, boolean templates) {
        TemplateResult result = new TemplateResult();
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (Exception e) {
            // A file that cannot be opened returns with opened still false and templates
            // untouched.
            return result;
        }
        result.opened = true;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AudioConfig> found = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // ?: binds more loosely than &&, so the whole model check is the false branch; a
                // profile without either attribute never matches.
                if (templates ? parser.getName().equals("template")
                        : parser.getName().equals("profile") && manufacture.equalsIgnoreCase(parser.getAttributeValue(null, "manufacture"))
                        && model.equalsIgnoreCase(parser.getAttributeValue(null, "model"))) {
                    found.add(toConfig(parser));
                }
            }
            result.templates = found;
            in.close();
        } catch (Exception e) {
            // Any parse error, including a bad number in toConfig, drops the whole list; opened
            // stays true, which tells a bad file apart from an absent one.
            result.templates = null;
        }
        return result;
    }

    /** The setting attributes of a profile or template (the profile server's keys). */
    public static AudioConfig toConfig(XmlPullParser parser) {
        // Attributes the element does not carry keep the AudioConfig defaults.
        AudioConfig config = new AudioConfig();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String value = parser.getAttributeValue(i);
            // Unknown names are ignored; a value that does not parse, or falls outside the short
            // or byte range, throws to loadTemplates.
            switch (parser.getAttributeName(i)) {
                case "name": config.name = value; break;
                case "baud": config.baudRate = Integer.parseInt(value); break;
                case "input_frq": config.inputFrequency = Integer.parseInt(value); break;
                case "output_frq": config.outputFrequency = Integer.parseInt(value); break;
                case "rec_buff_size": config.recordBufferSize = Integer.parseInt(value); break;
                case "rec_read_buffer_size": config.recordReadBufferSize = Integer.parseInt(value); break;
                case "volume_adjust": config.volumeAdjust = Short.parseShort(value); break;
                case "dir_output_wave": config.dirOutputWave = Short.parseShort(value); break;
                case "use_voice_recognition": config.useVoiceRecognition = Short.parseShort(value); break;
                case "shuttle_channel": config.shuttleChannel = Byte.parseByte(value); break;
                case "powerup_when_swipe": config.powerUpWhenSwipe = Short.parseShort(value); break;
                case "powerup_last_before_cmd": config.powerUpLastBeforeCmd = Short.parseShort(value); break;
                case "force_headset": config.forceHeadset = Short.parseShort(value); break;
                case "reverse_audio_events": config.reverseAudioEvents = Short.parseShort(value); break;
                default: break;
            }
        }
        return config;
    }
}

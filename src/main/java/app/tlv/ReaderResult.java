/*
 * A plain data holder with no logic: the parsers write the public fields directly and the
 * listeners read them. Besides the tracks, it keeps the raw reply and its payload with a separate
 * length, the encryption and encoding descriptors and flags, optional extra data with its flag and
 * length, and three maps keyed by string that keep plain, masked and encrypted tag values apart.
 */
package app.tlv;

import java.util.Map;

/**
 * One card read as the reader parsers fill it. statusCode 0 is a good read. track1..track3 hold the
 * track text (masked or clear, as the reader sends it); encTrack1..encTrack3 the encrypted tracks and
 * keySerial the key serial number (KSN) that goes with them.
 */
public class ReaderResult {
    public int statusCode;
    public byte[] rawData;
    public byte[] payload;
    public int payloadLength;
    public byte[] dfee23Data;
    public int state;
    public String track1;
    public String track2;
    public String track3;
    public int track1Len;
    public int track2Len;
    public int track3Len;
    public byte[] encTrack1;
    public byte[] encTrack2;
    public byte[] encTrack3;
    public byte[] keySerial;
    public byte[] keyInfo;
    public byte[] encryptionHeader;
    public byte extraDataFlag;
    public int extraDataLength;
    public byte[] extraData;
    public boolean isEncrypted;
    public boolean isSecureFlag;
    public EncryptType encryptType;
    public EncodeType encodeType;
    public CtlsApplication ctlsApplication;
    public Map<String, byte[]> tags;
    public Map<String, byte[]> maskedTags;
    public Map<String, byte[]> encryptedTags;
}

/*
 * Builds the byte frames sent to card readers and decodes what they send back, keeping all state
 * in static fields that every caller shares. Outgoing commands are hex strings that get one of
 * three treatments: a little-endian length with an XOR byte and an additive byte
 * (buildCommandFrame, buildAudioCommand, buildBaudCommand); a CRC-16 trailer over a fixed 14-byte
 * header (buildViVoFrame); or, for the audio path, one byte per symbol. Incoming data goes through
 * parseReaderData, parseCtlsData, parseResponse and parseDFEE23, which rely on parseTlvTags to
 * split tag-length-value data into plain, masked and encrypted maps on a ReaderResult. Many
 * branches depend on currentDevice, so setCurrentDevice must run before any build or parse call; a
 * null device takes the default branches.
 */
package app.tlv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;

import app.comm.Logger;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, and the mutable fields are plain public statics with no locking. Every
 * thread and every reader therefore sees and changes the same currentDevice, frameSent,
 * scaleTiming and partnerDevice values.
 */
public class ReaderUtils {
    /**
     * Uppercase nibble-to-character table read by encodeHex and indexed 0..15; bytesToHex keeps
     * its own local copy of the same digits.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public static boolean connected = false;
    /**
     * Reader model that decides frame format and parse layout in buildCommandFrame,
     * buildBaudCommand, parseResponse, parseReaderData and parseDFEE23. It stays null until
     * setCurrentDevice is called. Null matches none of the model comparisons, so each of those
     * methods then takes its default branch.
     */
    public static DeviceModel currentDevice;
    public static boolean testMode = false;
    public static double timeoutSeconds = 5.0;
    public static String filePrefix = "prefix_vr_";
    /**
     * Set to true by every buildViVoFrame call, and nothing in this class sets it back to false.
     * It therefore only records that at least one such frame has been built.
     */
    public static boolean frameSent = false;
    /**
     * When true, buildBaudCommand scales its lead, zero, gap and trail symbol counts by sampleRate
     * / 9600; when false it uses the fixed counts 20, 360, 52 and 400.
     */
    public static boolean scaleTiming = false;
    /**
     * Written by checkPartnerDevice on every call; false until that method has run.
     */
    public static boolean partnerDevice = false;
    public static String stringCache = "";
    /**
     * Lookup table for the byte-at-a-time CRC in buildViVoFrame. It must keep exactly 256 entries,
     * each within 0..0xFFFF, because the index is the running CRC's high byte XOR the next data
     * byte.
     */
    public static final int[] crcTable;
    /**
     * Filled at class load by the bitwise loop in the static block. Entries are stored as short,
     * so any with the top bit set read back as negative and need & 0xFFFF when widened.
     */
    public static final short[] crc16Table;
    /**
     * Display prompt tables indexed by the message code byte in decodeMessages. Language bytes 82,
     * 83 and 72 pick messagesFr, messagesEs and messagesZh, and any other byte picks this table.
     * The four arrays are positional and must stay aligned index for index.
     */
    public static final String[] messagesEn;
    public static final String[] messagesFr;
    public static final String[] messagesEs;
    public static final String[] messagesZh;

    static {
        // buildViVoFrame indexes this literal with the CRC high byte XOR the data byte, masked to
        // 0..255, so the order of the values matters. Entry 1 is 4129, the same value the static
        // loop below computes for crc16Table[1], which gives a quick check after any edit.
        crcTable = new int[]{
                0, 4129, 8258, 12387, 16516, 20645, 24774, 28903, 33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935,
                4657, 528, 12915, 8786, 21173, 17044, 29431, 25302, 37689, 33560, 45947, 41818, 54205, 50076, 62463, 58334,
                9314, 13379, 1056, 5121, 25830, 29895, 17572, 21637, 42346, 46411, 34088, 38153, 58862, 62927, 50604, 54669,
                13907, 9842, 5649, 1584, 30423, 26358, 22165, 18100, 46939, 42874, 38681, 34616, 63455, 59390, 55197, 51132,
                18628, 22757, 26758, 30887, 2112, 6241, 10242, 14371, 51660, 55789, 59790, 63919, 35144, 39273, 43274, 47403,
                23285, 19156, 31415, 27286, 6769, 2640, 14899, 10770, 56317, 52188, 64447, 60318, 39801, 35672, 47931, 43802,
                27814, 31879, 19684, 23749, 11298, 15363, 3168, 7233, 60846, 64911, 52716, 56781, 44330, 48395, 36200, 40265,
                32407, 28342, 24277, 20212, 15891, 11826, 7761, 3696, 65439, 61374, 57309, 53244, 48923, 44858, 40793, 36728,
                37256, 33193, 45514, 41451, 53516, 49453, 61774, 57711, 4224, 161, 12482, 8419, 20484, 16421, 28742, 24679,
                33721, 37784, 41979, 46042, 49981, 54044, 58239, 62302, 689, 4752, 8947, 13010, 16949, 21012, 25207, 29270,
                46570, 42443, 38312, 34185, 62830, 58703, 54572, 50445, 13538, 9411, 5280, 1153, 29798, 25671, 21540, 17413,
                42971, 47098, 34713, 38840, 59231, 63358, 50973, 55100, 9939, 14066, 1681, 5808, 26199, 30326, 17941, 22068,
                55628, 51565, 63758, 59695, 39368, 35305, 47498, 43435, 22596, 18533, 30726, 26663, 6336, 2273, 14466, 10403,
                52093, 56156, 60223, 64286, 35833, 39896, 43963, 48026, 19061, 23124, 27191, 31254, 2801, 6864, 10931, 14994,
                64814, 60687, 56684, 52557, 48554, 44427, 40424, 36297, 31782, 27655, 23652, 19525, 15522, 11395, 7392, 3265,
                61215, 65342, 53085, 57212, 44955, 49082, 36825, 40952, 28183, 32310, 20053, 24180, 11923, 16050, 3793, 7920};
        // Entry 0 is empty because decodeMessages only looks up codes greater than 0. The run of
        // empty strings keeps the later prompts at their fixed codes, so inserting or removing one
        // entry would shift every later code. decodeMessages accepts codes up to 111, and an index
        // past the array's end throws ArrayIndexOutOfBoundsException.
        messagesEn = new String[]{"", "AMOUNT", "AMOUNT OK ? ", "APPROVED", "CALL YOUR BANK", "CANCEL OR ENTER", "CARD ERROR",
                "DECLINED", "ENTER AMOUNT", "ENTER PIN:", "INCORRECT PIN", "SWIPE OR INSERT", "CARD", "INSERT CARD",
                "USE CHIP READER", "NOT ACCEPTED", "GET PIN OK", "PLEASE WAIT...", "PROCESSING ERROR", "USE MAGSTRIPE",
                "TRY AGAIN", "GO ONLINE", "TRANSACTION ERR", "TERMINATE", "ADVICE", "TIME OUT", "PROCESSING...",
                "PIN TRY LIMIT EX", "ISSUER AUTH FAIL", "CONTINUE PROCESS", "GET PIN ERROR", "GET PIN FAIL",
                "NO KEY GET PIN", "CANCELLED", "LAST PIN TRY", "WELCOME", "AMOUNT OTHER", "ENTER AMOUNT OTHER",
                "CAPK HASH VALUE FAIL", "REMOVE CARD", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "TRY MSR AGAIN", "LAST MSR TRY", "TRY ICC AGAIN", "REMOVE CARD",
                "THANK YOU", "NOT AUTHORIZED", "TRANSACTION COMPLETED", "FAIL", "ERROR", "STOP", "SEE MOBILE PHONE",
                "PLEASE SIGN RECEIPT", "SIGNATURE REQUIRED", "NOT CONNECTED", "TOO MANY TAPS", "FORM ERROR",
                "OFFLINE AMOUNT", "BALANCE:", "REFUND", "SWIPE CARD", "PRESENT CARD", "PLEASE TAP OR SWIPE CARD",
                "INSERT/PRESENT CARD", "INSERT/PRESENT/SWIPE CARD", "USE CHIP & PIN", "TRY OTHER INTERFACE",
                "USE OTHER CARD", "PLEASE USE OTHER VISA CARD", "USE ALTERNATIVE PAYMENT METHOD", "NO CARD",
                "PRESENT ONE CARD ONLY", "INTERNATIONAL CARD ONLY", "SWIPE CARD AGAIN", "LAST SWIPE CARD",
                "INSERT CARD AGAIN", "CARD BLOCKED", "CORRECT PIN", "ENTER PIN AGAIN", "UNABLE TO ENTER PIN",
                "SELECT NEXT CANDIDATE", "CARD READ OK - REMOVE CARD", "AVAILABLE:", "PLEASE WAIT",
                "INITIALIZING - PLEASE WAIT...", "APPROVED, BAL:", "DECLINED, BAL:", "PIN REQUIRED",
                "PAYMENT TYPE NOT ACCEPTED"};
        // Same positions as messagesEn: the prompt for code n sits at index n, so entries must be
        // edited in step with the other three tables.
        messagesFr = new String[]{"", "MONTANT", "MONTANT OK?", "APPROUVE", "APPE VOTRE BANQE", "ANNULE OU ENTRER",
                "ERREUR CARTE", "REFUSE", "ENTREZ MONTANT", "ENTREZ PIN:", "NIP INCORRECT", "PASSER OU INSERT", "CARTE",
                "INSERT CARTE", "UTI LECTEUR CHIP", "PAS ACCEPTE", "CODE OK", "ATTENDRE...", "ERREUR DE TRAITE",
                "USE MAGSTRIPE", "REESSAYER", "GO LIGNE", "ERREUR DE TRANS", "RESILIER", "CONSEILS", "TIMEOUT",
                "PROCESSUS...", "PIN TRY DEPASSE", "EMETTEUR FAIL", "CONTINUER LA", "GET PIN ERROR", "GET PIN FAIL",
                "NO KEY GET PIN", "ANNULE", "LAST PIN TRY", "BIENVENUE", "MONTANT AUTRES", "ENTRER MONTANT AUTRES",
                "CAPK HASH VALEUR FAIL", "RETIRER LA CARTE", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "TRY MSR AGAIN", "LAST MSR TRY", "INSERER VOTRE CARTE",
                "RETIRER VOTRE CARTE", "MERCI", "PAS AUTORIS\u00c9", "TRANSACTION TERMIN\u00c9E", "ECHEC", "ERREUR",
                "ARR\u00caTEZ", "VOYEZ VOTRE MOBILE", "SIGNEZ LE RE\u00c7U", "SIGNATURE REQUISE", "PAS CONNECT\u00c9",
                "TROP D'ESSAIS", "ERREUR DE FORME", "MONTANT HORS LIGNE", "SOLDE:", "REMBOURSEMENT",
                "PASSEZ VOTRE CARTE", "PR\u00c9SENTEZ VOTRE CARTE", "PRESENTEZ/PASSEZ VOTRE CARTE",
                "INS\u00c9REZ OU PRES. VOTRE CARTE", "INS\u00c9REZ OU PRES. /PASSEZ CARTE", "INS\u00c9REZ VOTRE CARTE",
                "ESSAYER UNE AUTRE INTERFACE", "UTILISEZ UNE AUTRE CARTE", "UTILISEZ UNE AUTRE CARTE VISA",
                "UTILISEZ AUTRE MODE DE PAIEMENT", "PAS DE CARTE", "PRESENTEZ UNE SEULE CARTE",
                "CARTE INTERNATI- ONALE SEULEMENT", "PASSEZ LA CARTE A NOUVEAU", "PASSEZ VOTRE DERNIERE CARTE",
                "INS\u00c9REZ VOTRE CARTE A NOUVEAU", "CARTE BLOQU\u00c9E", "CORRIGER CODE", "RE-ENTREZ VOTRE CODE",
                "IMPOSSIBLE D'ENTRER CODE", "CHOISIR LE CANDIDAT SUIVANT", "LECTURE CARTE OK RETIREZ CARTE",
                "DISPONIBLE:", "ATTENDEZ SVP", "INITIALISATION ATTENDEZ SVP", "APPROUV\u00c9, SOLDE:", "REFUSE, SOLDE:",
                "CODE REQUIS", "TYPE DE PAIEMENT PAS ACCEPT\u00c9"};
        // Prompts at the same code positions as messagesEn; decodeMessages reaches this table when
        // the language byte is 83.
        messagesEs = new String[]{"", "CANTIDAD", "MONTO ES CORRECTO?", "APROVADO", "LLAME A SU BANCO", "CANCELAR O ENTRAR",
                "ERROR DE TARJETA", "DECLINADO", "INGRESE MONTO", "ENTRAR NPI:", "NPI INCORRECTO", "MOVER O INSERT",
                "TARJETA", "INSERTAR TARJETA", "USO CHIP  LECTOR", "NO ACEPTADO", "PIN ACEPTADO", "POR FAVOR ESPERE",
                "ERROR PROCESANDO", "USO DE MAGSTRIPE", "VUELV INTENTARLO", "GO LINEA", "ERROR DE TRANSAC", "TERMINAR",
                "CONSEJOS", "TIEMPO DE ESPERA", "PROCESANDO...", "TRY PIN SUPERADA", "EMISOR FALLA", "CONTINUAR PROCES",
                "OBTENER PIN ERR", "OBTENER PIN FALL", "NO CLAVE GET PIN", "CANCELADO", "LAST PIN TRY", "BIENVENIDOS",
                "IMPORTE OTRAS", "ENTRAR IMPORTE OTRAS", "CAPK HASH VALOR FAIL", "RETIRE LA TARJETA", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "TRY MSR AGAIN",
                "LAST MSR TRY", "RETIRER VOTRE CARTE", "QUITE TARJETA", "GRACIAS", "NO AUTORIZADO",
                "TRANSACCI\u00d3N CONCLUIDA", "FALLA", "ERROR", "PARE", "VER TEL\u00c9FONO", "POR FAVOR FIRMAR RECIBO",
                "FIRMA REQUERIDA", "NO CONECTADO", "TENTATIVAS EXCEDIDO", "ERROR DE FORMA", "VALOR OFFLINE", "BALANCE:",
                "REEMBOLSO", "PASE LA TARJETA", "PRESENTE TARJETA", "PRESENTE/PASE LA TARJETA",
                "INSIRA/PRESENTE LA TARJETA", "INSIRA/PRESENTE/ PASE TARJETA", "USAR CHIP & PIN",
                "TENTE OTRA FORMA DE PAGO", "USE OTRA TARJETA", "FAVOR USE OTRA TARJETA VISA", "USE OTRA FORMA DE PAGO",
                "SIN TARJETA", "PRESENTE SOLO UNA TARJETA", "SOLO TARJETAS INTERNACIONALES", "PASE LA TARJETA DE NOVO",
                "\u00daLTIMO PASE DE LA TARJETA", "INSIRA TARJETA DE NOVO", "TARJETA BLOQUEADA", "CORREGIR PIN",
                "ENTRAR PIN DE NOVO", "NO SE PUEDE ENTRAR PIN", "ELIGE PR\u00d3XIMO CANDIDATO",
                "TARJETA OK RETIRE TARJETA", "DISPONIBLE:", "POR FAVOR ESPERE", "INICIALIZANDO POR FAVOR ESPERE",
                "APROBADO, BAL:", "RECHAZADO, BAL:", "PIN REQUERIDO", "TIPO DE PAGO NO ACEPTADO"};
        // Prompts for language byte 72, written as Unicode escapes. Positions match messagesEn, so
        // a code selects the same prompt position in every table.
        messagesZh = new String[]{"", "\u91d1\u989d", "\u786e\u5b9a\u91d1\u989d?", "\u901a\u8fc7",
                "\u8bf7\u8054\u7cfb\u60a8\u7684\u94f6\u884c", "\u53d6\u6d88\u6216\u786e\u5b9a",
                "\u8bfb\u5361\u9519\u8bef", "\u5361\u88ab\u62d2", "\u8f93\u5165\u91d1\u989d",
                "\u8bf7\u8f93\u5165\u5bc6\u7801:", "\u5bc6\u7801\u9519\u8bef", "\u8bf7\u5237\u5361\u6216\u63d2\u5361",
                "\u5361", "\u8bf7\u63d2\u5361", "\u4f7f\u7528\u82af\u7247\u5361", "\u65e0\u6cd5\u63a5\u53d7",
                "\u83b7\u53d6\u5bc6\u7801\u6b63\u786e", "\u7b49\u5019\u4e2d", "\u5904\u7406\u9519\u8bef",
                "\u4f7f\u7528\u78c1\u6761\u5361", "\u8bf7\u91cd\u8bd5", "\u5728\u7ebf", "\u4ea4\u6613\u9519\u8bef",
                "\u7ec8\u6b62", "\u5efa\u8bae", "\u8d85\u65f6", "\u5904\u7406\u4e2d...",
                "\u5bc6\u7801\u5c1d\u8bd5\u6b21\u6570\u8fc7\u591a", "\u4e0e\u53d1\u5361\u673a\u6784\u8ba4\u8bc1",
                "\u7ee7\u7eed\u5904\u7406", "\u5bc6\u7801\u9519\u8bef", "\u83b7\u53d6\u5bc6\u7801\u9519\u8bef",
                "\u65e0\u6cd5\u8f93\u5165\u5bc6\u7801", "\u53d6\u6d88",
                "\u6700\u540e\u4e00\u6b21\u8f93\u5165\u5bc6\u7801", "\u6b22\u8fce\u4f7f\u7528", "\u8fd4\u73b0",
                "\u8f93\u5165\u8fd4\u73b0", "\u516c\u94a5\u54c8\u5e0c\u503c\u9519\u8bef", "\u8bf7\u53d6\u5361", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "\u518d\u6b21\u4f7f\u7528\u78c1\u6761\u5361", "\u6700\u540e\u4e00\u6b21\u4f7f\u7528\u78c1\u6761\u5361",
                "\u516c\u94a5\u54c8\u5e0c\u503c\u9519\u8bef", "\u8bf7\u53d6\u5361", "\u8c22\u8c22\u60a8",
                "\u672a\u6388\u6743", "\u4ea4\u6613\u5b8c\u6210", "\u5931\u8d25", "\u9519\u8bef", "\u505c\u6b62",
                "\u8bf7\u67e5\u770b\u624b\u673a", "\u8bf7\u7b7e\u6536\u636e", "\u9700\u8981\u7b7e\u540d",
                "\u672a\u8fde\u63a5", "\u8fc7\u591a\u5c1d\u8bd5", "\u683c\u5f0f\u9519\u8bef",
                "\u7ebf\u4e0b\u91d1\u989d", "\u4f59\u989d\uff1a", "\u9000\u6b3e", "\u8bf7\u5237\u5361",
                "\u8bf7\u62cd\u5361", "\u8bf7\u62cd\u5361\u6216\u5237\u5361", "\u8bf7\u63d2\u5361\u6216\u62cd\u5361",
                "\u8bf7\u63d2\u5361\u6216\u62cd\u5361\u6216\u5237\u5361", "\u4f7f\u7528\u82af\u7247\u53ca\u5bc6\u7801",
                "\u8bf7\u5c1d\u8bd5\u5176\u4ed6\u754c\u9762", "\u8bf7\u7528\u5176\u4ed6\u5361",
                "\u8bf7\u7528\u5176\u4ed6VISA\u5361", "\u8bf7\u7528\u53e6\u5916\u4e00\u79cd\u652f\u4ed8\u65b9\u5f0f",
                "\u65e0\u5361", "\u8bf7\u62cd\u4e00\u5f20\u5361", "\u8bf7\u7528\u56fd\u9645\u5361",
                "\u8bf7\u518d\u6b21\u5237\u5361", "\u6700\u540e\u4e00\u6b21\u5237\u5361",
                "\u8bf7\u518d\u6b21\u63d2\u5361", "\u5361\u88ab\u9501", "\u8bf7\u66f4\u6b63\u5bc6\u7801",
                "\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801", "\u65e0\u6cd5\u8f93\u5165\u5bc6\u7801",
                "\u8bf7\u9009\u62e9\u4e0b\u4e00\u4e2a\u5019\u9009", "\u8bfb\u5361\u6210\u529f \u8bf7\u79fb\u5361",
                "\u53ef\u7528\uff1a", "\u8bf7\u7b49\u5f85", "\u521d\u59cb\u5316\u4e2d \u8bf7\u7b49\u5f85",
                "\u901a\u8fc7\uff0c\u4f59\u989d\uff1a", "\u62d2\u7edd\uff0c\u4f59\u989d\uff1a",
                "\u9700\u8981\u5bc6\u7801", "\u4e0d\u63a5\u53d7\u6b64\u652f\u4ed8\u65b9\u5f0f"};
        // CRC-16 table for polynomial 0x1021
        crc16Table = new short[256];
        // Builds each entry by placing byte i in the top eight bits and running eight shift steps.
        // When bit 15 of crc XOR value is set, the shifted crc is XORed with the polynomial;
        // otherwise it is only shifted. For i = 1 the single set bit reaches 0x8000 on the eighth
        // step, so crc becomes 0x1021 (4129), matching crcTable[1].
        for (int i = 0; i < 256; i++) {
            // For i below 256 both masks leave i << 8 unchanged, so value is simply i * 256; for
            // example, 0x35 becomes 0x3500.
            int value = i << 8 & ~0xff & 0xffff;
            int crc = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (((crc ^ value) & 0x8000) != 0) {
                    // This branch does not mask to 16 bits, so crc can carry bits above bit 15.
                    // Those bits never move back down, the 0x8000 test ignores them, and the
                    // (short) cast when storing drops them.
                    crc = crc << 1 & ~1 ^ 0x1021;
                } else {
                    crc = crc << 1 & ~1 & 0xffff;
                }
                // The (short) cast can make value negative once bit 15 is set; for example, 0x8000
                // becomes -32768. Sign extension only fills bits above 15, which the 0x8000 test
                // and the 0xffff mask on the next step ignore.
                value = (short) (value << 1 & ~1 & 0xffff);
            }
            crc16Table[i] = (short) crc;
        }
    }

    /**
     * Writes each source value into target under the same tag as uppercase hex from bytesToHex, in
     * source's iteration order. A null value becomes an empty string, and any existing target
     * entry for that tag is replaced.
     */
    public static void toHexMap(Map<String, byte[]> source, Map<String, String> target) {
        for (String tag : source.keySet()) {
            target.put(tag, bytesToHex(source.get(tag)));
        }
    }

    /**
     * Parses cmd with hexStringToBytes and XORs all its bytes into one, returned as two uppercase
     * hex digits; for example, "0102" gives 01 ^ 02 = "03". An empty or one-character cmd yields
     * no bytes, so reading buffer[0] throws ArrayIndexOutOfBoundsException. A null cmd throws
     * IllegalArgumentException from the parser.
     */
    public static String xorChecksum(String cmd) {
        byte[] buffer = hexStringToBytes(cmd);
        byte[] output = new byte[1];
        output[0] = buffer[0];
        for (int i = 1; i < buffer.length; i++) {
            output[0] = (byte) (output[0] ^ buffer[i]);
        }
        return bytesToHex(output);
    }

    /**
     * Adds all bytes of cmd and keeps the low eight bits, returned as two uppercase hex digits;
     * for example, "0102FF" sums to 258, which wraps to 0x02 and returns "02". Empty input throws
     * the same way as in xorChecksum. buildCommandFrame places this byte after the XOR byte in its
     * framed layout.
     */
    public static String sumChecksum(String cmd) {
        byte[] buffer = hexStringToBytes(cmd);
        byte[] output = new byte[]{buffer[0]};
        for (int i = 1; i < buffer.length; i++) {
            output[0] = (byte) (output[0] + buffer[i]);
        }
        return bytesToHex(output);
    }

    /**
     * Returns a 14-byte header, then the payload, then a two-byte CRC. Header bytes 0..8 are a
     * fixed constant, byte 9 stays 0, byte 10 is cmdLevel, byte 11 is cmdCode, and bytes 12..13
     * hold the payload length big-endian. cmdData must not be null, since its length is read; an
     * empty array gives a 16-byte frame. Payload lengths above 65535 keep only their low 16 bits
     * in the header. Also sets frameSent as a side effect.
     */
    public static byte[] buildViVoFrame(byte cmdLevel, byte cmdCode, byte[] cmdData) {
        frameSent = true;
        byte[] devId = new byte[14];
        devId[0] = 86;
        devId[1] = 105;
        devId[2] = 86;
        devId[3] = 79;
        devId[4] = 116;
        devId[5] = 101;
        devId[6] = 99;
        devId[7] = 104;
        devId[8] = 50;
        devId[10] = cmdLevel;
        devId[11] = cmdCode;
        // Length high byte then low byte; for example, a 300-byte payload gives 0x01, 0x2C.
        devId[12] = (byte) ((cmdData.length & 65280) >> 8);
        devId[13] = (byte) (cmdData.length & 255);
        byte[] fullCmd = new byte[devId.length + cmdData.length];
        System.arraycopy(devId, 0, fullCmd, 0, devId.length);
        // The guard only skips the copy when cmdData is empty; the CRC below still covers the
        // header.
        if (cmdData.length > 0) {
            System.arraycopy(cmdData, 0, fullCmd, devId.length, cmdData.length);
        }
        // The CRC starts at 0xFFFF. Using char (unsigned 16 bits) makes the left shift wrap at 16
        // bits with no extra mask.
        char crc = 65535;
        int len = fullCmd.length;
        int idx = 0;
        char[] crc16 = new char[2];
        // Processes one byte per pass over header and payload together, so the CRC covers
        // everything except its own two bytes.
        while (len > 0) {
            // Because & binds tighter than ^, the data byte is first masked to 0..255 and then
            // XORed with the CRC's high byte, giving a table index in 0..255. The (char) cast on
            // crc << 8 drops the old high byte before the table entry is XORed in.
            crc = (char) ((char) (crc << 8) ^ (char) crcTable[(char) (crc >> 8) ^ (char) fullCmd[idx] & 255]);
            ++idx;
            --len;
        }
        // The CRC is appended low byte first: a final value of 0x1234 ends the frame with 0x34,
        // 0x12.
        crc16[0] = (char) (crc & 255);
        crc16[1] = (char) ((65280 & crc) >> 8);
        byte[] frame = new byte[fullCmd.length + 2];
        System.arraycopy(fullCmd, 0, frame, 0, fullCmd.length);
        frame[fullCmd.length] = (byte) crc16[0];
        frame[1 + fullCmd.length] = (byte) crc16[1];
        return frame;
    }

    /**
     * Builds a 7-byte frame: 02, 83, 65, 01, settings, 03, check. settings is a baud code plus a
     * parity value. A rate of 2400 gives 3, 4800 gives 4, and any other rate gives 5. Parity 0, 8,
     * 32 or 48 is added as is, and any other parity is replaced by 48. For 4800 with parity 8 the
     * settings byte is 12.
     */
    public static byte[] buildSetupFrame(AudioConfig audioSettings) {
        byte bits;
        int parity = audioSettings.parity;
        byte dataBits = parity == 0 || parity == 8 || parity == 32 || parity == 48 ? (byte) parity : 48;
        int baudRate = audioSettings.baudRate;
        if (baudRate == 2400) {
            bits = 3;
        } else if (baudRate == 4800) {
            bits = 4;
        } else {
            bits = 5;
        }
        byte[] frame = new byte[7];
        frame[0] = 2;
        frame[1] = 83;
        frame[2] = 65;
        frame[3] = 1;
        frame[4] = (byte) (bits + dataBits);
        frame[5] = 3;
        // frame[6] is still 0 during this loop, so the check byte is the XOR of bytes 0..5 alone;
        // it is then stored into the last slot.
        byte crc = 0;
        for (byte element : frame) {
            crc = (byte) (crc ^ element);
        }
        frame[frame.length - 1] = crc;
        return frame;
    }

    /**
     * Same 7-byte layout, XOR check and baud codes as buildSetupFrame, but parity is translated
     * rather than added as is. Parity 0 adds 64, 8 adds 0, 32 adds 48, and any other value adds
     * 16. Baud 9600 with parity 0 gives a settings byte of 5 + 64 = 69.
     */
    public static byte[] buildSerialSetupFrame(AudioConfig audioSettings) {
        int baudRate = audioSettings.baudRate;
        byte parity = audioSettings.parity;
        // Nested ternary: 2400 maps to 3, 4800 to 4, and every other rate, including zero, to 5.
        int bits = baudRate != 2400 ? baudRate != 4800 ? 5 : 4 : 3;
        int dataBits = 16;
        if (parity == 0) {
            dataBits = 64;
        } else if (parity == 8) {
            dataBits = 0;
        } else if (parity == 32) {
            dataBits = 48;
        }
        byte settings = (byte) (bits + dataBits);
        byte[] frame = new byte[7];
        frame[0] = 2;
        frame[1] = 83;
        frame[2] = 65;
        frame[3] = 1;
        frame[4] = settings;
        frame[5] = 3;
        byte crc = 0;
        for (byte element : frame) {
            crc = (byte) (crc ^ element);
        }
        frame[frame.length - 1] = crc;
        return frame;
    }

    /**
     * Chooses one of three layouts by currentDevice. The first device group gets one length byte
     * before cmd, and the second group gets cmd unchanged. Every other device, including a null
     * currentDevice, gets 02, a two-byte little-endian length, cmd, the XOR byte, the sum byte and
     * 03; for cmd "0102" that is 02 02 00 01 02 03 03 03. A null cmd returns null. Both checksums
     * are computed before the layout is chosen, so an empty cmd throws even for the layouts that
     * do not use them.
     */
    public static byte[] buildCommandFrame(String cmd) {
        if (cmd == null) {
            return null;
        }
        // Here crc holds the additive sum and checksum holds the XOR; the framed layout puts the
        // XOR byte first.
        String crc = sumChecksum(cmd);
        String checksum = xorChecksum(cmd);
        // Length counts hex pairs, so a trailing odd digit is not counted, and hexStringToBytes
        // drops it as well.
        short len = (short) (cmd.length() / 2);
        byte[] lenbuf = new byte[2];
        byte[] lowLen = new byte[1];
        // lenbuf is little-endian. lowLen keeps only the low byte, so in the one-byte layout a
        // 300-byte command is announced as 44.
        lenbuf[0] = (byte) (len & 255);
        lenbuf[1] = (byte) (0xFF & len >> 8);
        lowLen[0] = lenbuf[0];
        String fmt = currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && currentDevice != DeviceModel.DEVICE_KIOSK_III && currentDevice != DeviceModel.DEVICE_VENDI && currentDevice != DeviceModel.DEVICE_VP3300_USB && currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && currentDevice != DeviceModel.DEVICE_VP2000 && currentDevice != DeviceModel.DEVICE_NEO2_USB && currentDevice != DeviceModel.DEVICE_VP3300_COM ? (currentDevice != DeviceModel.DEVICE_BTMAG && currentDevice != DeviceModel.DEVICE_VP3300_BT && currentDevice != DeviceModel.DEVICE_NEO2_BT && currentDevice != DeviceModel.DEVICE_VP8800 && currentDevice != DeviceModel.DEVICE_VP8800_BT && currentDevice != DeviceModel.DEVICE_SECUREMAG && currentDevice != DeviceModel.DEVICE_SECUREMAG_KB ? "02" + bytesToHex(lenbuf) + cmd + checksum + crc + "03" : cmd) : bytesToHex(lowLen) + cmd;
        return hexStringToBytes(fmt);
    }

    /**
     * Wraps cmd in the same 02/length/XOR/sum/03 framing as buildCommandFrame and appends five
     * 0x55 pairs. It then surrounds the frame with line symbols: 10 'p', a run of '0', 's', 52
     * 'p', the frame, 's', then 800 'p'. parseHexPairs turns every character, not every pair, into
     * one byte, so the result has one byte per symbol. cmd must be non-empty hex, since buffer[0]
     * is read.
     */
    public static byte[] buildAudioCommand(String cmd, int leaderLength) {
        byte[] buffer = hexStringToBytes(cmd);
        byte[] sum = new byte[]{buffer[0]};
        byte[] xor = new byte[]{buffer[0]};
        // One pass computes the same values sumChecksum and xorChecksum would return. Compound
        // assignment on a byte wraps silently, so sum is taken modulo 256.
        for (int i = 1; i < buffer.length; i++) {
            xor[0] ^= buffer[i];
            sum[0] += buffer[i];
        }
        String checksum = bytesToHex(xor);
        String crc = bytesToHex(sum);
        short len = (short) (cmd.length() / 2);
        String lenHex = bytesToHex(new byte[]{(byte) (len & 255), (byte) (len >> 8 & 255)});
        String framed = "02" + lenHex + cmd + checksum + crc + "03" + "5555555555";
        // The zero run is at least 200 symbols long; a leaderLength above 200 gets 100 added. For
        // example, 150 gives 200 and 300 gives 400.
        int zeroCount = leaderLength > 200 ? leaderLength + 100 : 200;
        String lead = "";
        for (int i = 0; i < 10; i++) {
            lead = lead + "p";
        }
        String zeros = "";
        for (int i = 0; i < zeroCount; i++) {
            zeros = zeros + "0";
        }
        String gap = "";
        for (int i = 0; i < 52; i++) {
            gap = gap + "p";
        }
        String trail = "";
        // Each pass appends two symbols, so the trail is 800 'p' characters and therefore 800
        // bytes after parsing.
        for (int i = 0; i < 400; i++) {
            trail = trail + "pp";
        }
        // In the output, 'p' becomes 0x7F, 's' becomes 0x6F, and each hex digit becomes its own
        // value 0..15.
        String symbols = new StringBuilder(lead).append(zeros).append("s").append(gap).append(framed).append("s").append(trail).toString();
        // Logs only the framed command, without the padding or line symbols.
        Logger.logInfo("~~~COMMAND~~~", "COMMAND=02" + lenHex + cmd + checksum + crc + "03");
        return parseHexPairs(symbols);
    }

    /**
     * Encodes a map of hex tag to hex value as a type byte followed by tag bytes, length and value
     * for each entry, in the map's iteration order. tlvType 0 becomes 5, and keys equal to "ERROR"
     * in any case are skipped. Lengths up to 127 take one byte, 128..255 are written as 0x81 then
     * the length, and longer ones as 0x82 then two big-endian bytes; for example, 300 bytes gives
     * 82 01 2C. Callers in this class drop the leading type byte to get a bare TLV list.
     */
    public static byte[] buildTlvFromMap(Map<String, String> tlvs, int tlvType) {
        int idx;
        if (tlvType == 0) {
            tlvType = 5;
        }
        List<Byte> database = new ArrayList<Byte>();
        byte[] temp = new byte[]{(byte) tlvType};
        database.add(temp[0]);
        if (tlvs.size() == 0) {
            // An empty map returns only the type byte, so callers that strip the first byte get an
            // empty payload.
            return temp;
        }
        Iterator<String> iterationOrder = tlvs.keySet().iterator();
        while (iterationOrder.hasNext()) {
            byte[] itData;
            String key = iterationOrder.next();
            if (key.equalsIgnoreCase("ERROR")) continue;
            byte[] tagHex = parseHexLoose(key);
            for (idx = 0; idx < tagHex.length; ++idx) {
                database.add(tagHex[idx]);
            }
            // parseHexLoose does no checks. An empty string gives a zero-length value (the tag
            // followed by 00), and a null value throws NullPointerException; callers here map null
            // values to "" before calling.
            itData = parseHexLoose(tlvs.get(key));
            int length = itData.length;
            // Lengths above 65535 lose their upper bits in the two-byte form, since only bits
            // 8..15 and 0..7 are written.
            if (length > 255) {
                database.add((byte) -126);
                database.add((byte) ((length & 65280) >> 8));
                // Keeps only the low byte, so the shared write below emits it after the high byte.
                length = 255 & length;
            } else if (length > 127) {
                database.add((byte) -127);
            }
            database.add((byte) (255 & length));
            idx = 0;
            while (idx < itData.length) {
                database.add(itData[idx]);
                ++idx;
            }
        }
        byte[] buffer = new byte[database.size()];
        idx = 0;
        while (idx < database.size()) {
            buffer[idx] = database.get(idx);
            ++idx;
        }
        return buffer;
    }

    /**
     * Concatenates tag, one length byte and value as hex in the map's iteration order, with no
     * long-form length, so a 256-byte value wraps to length 00. For {"9F02": six bytes} the output
     * is "9F0206" followed by twelve hex digits. Tags are copied as given, without checks or
     * upper-casing, and a null value throws NullPointerException on value.length.
     */
    public static String encodeTlvMap(Map<String, byte[]> tlvs) {
        String data = "";
        for (String tag : tlvs.keySet()) {
            byte[] value = tlvs.get(tag);
            byte[] tempBuffer = new byte[]{(byte) value.length};
            data = data + tag;
            data = data + bytesToHex(tempBuffer);
            data = data + bytesToHex(value);
        }
        return data;
    }

    /**
     * Two paths. For every currentDevice except the two named below, it builds the 7-byte command
     * 7D 53 01 41 02 plus a baud code and a parity code. That command is framed as 02 07 00,
     * command, XOR, sum, 03 with 0x55 padding, then wrapped in audio line symbols. For those two
     * devices it instead returns a CRC frame from buildViVoFrame (level 48, code 3, one settings
     * byte) behind a 0x55 preamble.
     */
    public static byte[] buildBaudCommand(AudioConfig audioSettings, int sampleRate) {
        int bits = 4;
        if (currentDevice != DeviceModel.DEVICE_VP3300_AJ && currentDevice != DeviceModel.DEVICE_UNIPAY_I_V) {
            int baudRate = audioSettings.baudRate;
            byte parity = audioSettings.parity;
            // Parity steps: 0 gives bits 1, 8 keeps 4, 32 gives 2, and anything else gives 3.
            // After the decrement, parityCode is 2^bits, so parities 0, 8, 32 and any other value
            // map to 1, 8, 2 and 4.
            if (parity != 0) {
                if (parity != 8) {
                    if (parity != 32) {
                        bits = 3;
                    } else {
                        bits = 2;
                    }
                }
            } else {
                bits = 1;
            }
            bits--;
            int parityCode = (int) Math.pow(2.0, bits);
            String baudText = Integer.toString(baudRate);
            int baudCode;
            // Baud codes: 19200 gives 6, 4800 gives 51, 2400 gives 50, and 9600 or any other rate
            // gives 52. They are formatted below as two lowercase hex digits; for example, 52
            // becomes "34".
            if (baudText.compareTo("19200") == 0) {
                baudCode = 6;
            } else if (baudText.compareTo("9600") != 0) {
                if (baudText.compareTo("4800") == 0) {
                    baudCode = 51;
                } else if (baudText.compareTo("2400") == 0) {
                    baudCode = 50;
                } else {
                    baudCode = 52;
                }
            } else {
                baudCode = 52;
            }
            // parityCode is at most 8, so "0" plus one digit always makes exactly one byte. That
            // keeps the command at the 7 bytes announced by the fixed 0700 length below; 9600 with
            // parity 0 gives 7D53014102 34 01.
            String cmd = new StringBuilder("7D53014102").append(String.format(Locale.US, "%02x", Byte.valueOf((byte) baudCode))).append("0").append(parityCode).toString();
            String crc = sumChecksum(cmd);
            // The 0700 length is written as a constant rather than computed; it matches because
            // the command above is always 7 bytes.
            String framed = "020700" + cmd + xorChecksum(cmd) + crc + "03" + "5555555555";
            int leadCount;
            int zeroCount;
            int gapCount;
            int trailCount;
            // Scaled counts use integer division; at 44100 Hz they are lead 91, zeros 1653, gap
            // 238 and trail 1837. Lead and trail add two 'p' per count, so those runs are 182 and
            // 3674 symbols.
            if (scaleTiming) {
                leadCount = sampleRate * 20 / 9600;
                zeroCount = sampleRate * 360 / 9600;
                gapCount = sampleRate * 52 / 9600;
                trailCount = sampleRate * 400 / 9600;
            } else {
                leadCount = 20;
                zeroCount = 360;
                gapCount = 52;
                trailCount = 400;
            }
            String lead = "";
            for (int i = 0; i < leadCount; i++) {
                lead = lead + "pp";
            }
            String zeros = "";
            for (int i = 0; i < zeroCount; i++) {
                zeros = zeros + "0";
            }
            String gap = "";
            for (int i = 0; i < gapCount; i++) {
                gap = gap + "p";
            }
            String trail = "";
            for (int i = 0; i < trailCount; i++) {
                trail = trail + "pp";
            }
            return parseHexPairs(lead + zeros + "s" + gap + framed + "s" + trail);
        }
        // This path picks the baud code from sampleRate, not audioSettings.baudRate: 2400 gives 3,
        // 4800 keeps the initial 4, and anything else gives 5. Parity is added as in
        // buildSetupFrame, so 4800 with parity 8 gives settings 12.
        byte parity = audioSettings.parity;
        if (sampleRate != 2400) {
            if (sampleRate != 4800) {
                bits = 5;
            }
        } else {
            bits = 3;
        }
        byte settings = (byte) (bits + (parity != 0 && parity != 8 && parity != 32 && parity != 48 ? (byte) 48 : parity));
        // The frame is turned back into hex text so withPreamble can prefix forty '5' digits.
        // parseHexPairsOrNull then turns the pairs into bytes, giving twenty 0x55 bytes ahead of
        // the frame.
        String strCmd = bytesToHex(buildViVoFrame((byte) 48, (byte) 3, new byte[]{settings}));
        Logger.logError("Universal SDK", "UniPayIII command: " + strCmd);
        return parseHexPairsOrNull(withPreamble(strCmd));
    }

    /**
     * Splits tag-length-value data into three maps keyed by uppercase hex tag: plain under "tags",
     * masked under "masked" and encrypted under "encrypted". Null input returns null; any other
     * input returns all three maps, possibly empty. Zero bytes between items are skipped. A tag
     * whose value runs past the end stops parsing, dropping that tag and everything after it. A
     * repeated tag keeps its last value.
     */
    public static Map<String, Map<String, byte[]>> parseTlvTags(byte[] rawData) {
        int i;
        if (rawData == null) {
            return null;
        }
        Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
        Map<String, byte[]> maskedTags = new HashMap<String, byte[]>();
        Map<String, byte[]> encryptedTags = new HashMap<String, byte[]>();
        ArrayList<byte[]> c2Values = new ArrayList<byte[]>();
        HashMap<String, Map<String, byte[]>> rtrn = new HashMap<String, Map<String, byte[]>>();
        int length = rawData.length;
        ArrayList<Byte> bytesa = new ArrayList<Byte>();
        ArrayList<Byte> bytesv = new ArrayList<Byte>();
        int cnt = 0;
        while (cnt < length) {
            // Low five bits all set starts a multi-byte tag. For FF EE 13: FF is taken, EE has its
            // top bit set so reading goes on, and 13 has it clear, so the tag is FFEE13. DF EE 23
            // likewise gives DFEE23, while FF E0 stops after two bytes as tag FFE0.
            if ((rawData[cnt] & 31) == 31) {
                // multi-byte tag: read on while the continuation bit is set, stop at FF E0..EA / FF F0..FF
                int next = cnt + 1;
                bytesa.add(rawData[cnt]);
                while (true) {
                    // Running out of bytes inside a tag moves cnt to the end, so the outer check
                    // discards the unfinished tag.
                    if (next >= length) {
                        cnt = length;
                        break;
                    }
                    cnt = next + 1;
                    bytesa.add(rawData[next]);
                    if (rawData[cnt - 2] == -1) {
                        byte lastTagByte = rawData[cnt - 1];
                        if (lastTagByte == -32 || lastTagByte == -31 || lastTagByte == -30 || lastTagByte == -29 || lastTagByte == -28 || lastTagByte == -27 || lastTagByte == -26
                                || lastTagByte == -25 || lastTagByte == -24 || lastTagByte == -23 || lastTagByte == -22 || lastTagByte == -16 || lastTagByte == -15
                                || lastTagByte == -14 || lastTagByte == -13 || lastTagByte == -12 || lastTagByte == -11 || lastTagByte == -10 || lastTagByte == -9 || lastTagByte == -8
                                || lastTagByte == -7 || lastTagByte == -6 || lastTagByte == -5 || lastTagByte == -4 || lastTagByte == -3 || lastTagByte == -2 || lastTagByte == -1) {
                            break;
                        }
                    }
                    if (cnt >= length || (rawData[cnt - 1] & 128) != 128) {
                        break;
                    }
                    next = cnt;
                }
            } else {
                // Every other first byte is a complete one-byte tag, such as 57 or 82.
                if (rawData[cnt] == 0) {
                    // skip padding bytes
                    while (rawData[cnt] == 0 && cnt < length && ++cnt < length) {
                    }
                    if (cnt >= length) break;
                    continue;
                }
                if (cnt >= length) break;
                bytesa.add(rawData[cnt]);
                cnt++;
            }
            if (cnt >= length) break;
            // The byte after the tag does double duty. Bits 0xA0 mark the value as masked, bits
            // 0xC0 mark it as encrypted, and when its top bit is set, its low two bits say how
            // many length bytes follow. Masked is tested first, so a byte carrying both patterns,
            // such as 0xE1, files the value as masked. Standard 0x81 and 0x82 match neither
            // pattern and select one and two length bytes.
            byte tagByte = rawData[cnt];
            boolean isTagMasked = (tagByte & 160) == 160;
            boolean isTagEncrypted = (tagByte & 192) == 192;
            int valueLength;
            // With the top bit clear, the byte itself is the length, 0..127.
            if ((rawData[cnt] & 128) != 128) {
                valueLength = rawData[cnt];
                cnt++;
            } else switch (rawData[cnt] & 3) {
                case 3:
                    // Three length bytes, big-endian. If they would run past the end, the length
                    // is taken as 0 while cnt still advances, and the loop then ends.
                    valueLength = (i = cnt + 3) < rawData.length ? (rawData[cnt + 1] & 255) * 65536 + (rawData[cnt + 2] & 255) * 256 + (rawData[i] & 255) : 0;
                    cnt += 4;
                    break;
                case 2:
                    valueLength = (i = cnt + 2) < rawData.length ? (rawData[cnt + 1] & 255) * 256 + (rawData[i] & 255) : 0;
                    cnt += 3;
                    break;
                case 1:
                    valueLength = (i = cnt + 1) < rawData.length ? rawData[i] & 255 : 0;
                    cnt += 2;
                    break;
                default:
                    valueLength = rawData[cnt] & 255;
                    cnt++;
            }
            // A value longer than the remaining bytes ends parsing here; tags already read stay in
            // the maps.
            if (cnt + valueLength > length) break;
            byte[] tagBytes = new byte[bytesa.size()];
            for (i = 0; i < bytesa.size(); ++i) {
                tagBytes[i] = bytesa.get(i);
            }
            String tagID = bytesToHex(tagBytes).toUpperCase(Locale.US);
            // For tags whose hex starts with E, the value is not consumed. cnt stays at the
            // value's first byte, so its inner tags are parsed as if they were top-level, and the
            // container tag itself is never stored.
            if (!tagID.startsWith("E")) {
                for (i = 0; i < valueLength; ++i) {
                    bytesv.add(rawData[cnt++]);
                }
                byte[] v = new byte[bytesv.size()];
                for (i = 0; i < bytesv.size(); ++i) {
                    v[i] = bytesv.get(i);
                }
                if (tagID.length() > 0) {
                    // C2 values stay out of all three returned maps, as do tag 00 and zero-length
                    // values.
                    if (tagID.equals("C2")) {
                        c2Values.add(v);
                    } else if (!tagID.equals("00") && v.length > 0) {
                        if (isTagMasked) {
                            maskedTags.put(tagID, v);
                        } else if (isTagEncrypted) {
                            encryptedTags.put(tagID, v);
                        } else {
                            plainTags.put(tagID, v);
                        }
                    }
                }
            }
            // Both accumulators are cleared after each item, so each tag and value starts empty.
            bytesa.clear();
            bytesv.clear();
        }
        rtrn.put("tags", plainTags);
        rtrn.put("masked", maskedTags);
        rtrn.put("encrypted", encryptedTags);
        return rtrn;
    }

    /**
     * Returns the first offset where pattern occurs in data, or -1. An empty pattern matches at 0,
     * and a pattern longer than data makes the outer loop run zero times. For pattern 02 03 in 01
     * 02 03 the result is 1.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i < data.length - pattern.length + 1; i++) {
            boolean found = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps the application code byte to CtlsApplication. 0, 16 and every code not listed give
     * CTLS_APPLICATION_NONE, so NONE cannot tell an explicit 0 from an unknown code.
     */
    public static CtlsApplication toCtlsApplication(byte application) {
        switch (application) {
            case 17:
                return CtlsApplication.CTLS_APPLICATION_RBS;
            case 20:
                return CtlsApplication.CTLS_APPLICATION_VIVO_COMM;
            case 0:
                return CtlsApplication.CTLS_APPLICATION_NONE;
            case 1:
                return CtlsApplication.CTLS_APPLICATION_MASTERCARD;
            case 2:
                return CtlsApplication.CTLS_APPLICATION_VISA;
            case 3:
                return CtlsApplication.CTLS_APPLICATION_AMEX;
            case 4:
                return CtlsApplication.CTLS_APPLICATION_DISCOVER;
            case 5:
                return CtlsApplication.CTLS_APPLICATION_SPEEDPASS;
            case 6:
                return CtlsApplication.CTLS_APPLICATION_GIFT_CARD;
            case 7:
                return CtlsApplication.CTLS_APPLICATION_DINERS_CLUB;
            case 8:
                return CtlsApplication.CTLS_APPLICATION_EN_ROUTE;
            case 9:
                return CtlsApplication.CTLS_APPLICATION_JCB;
            case 10:
                return CtlsApplication.CTLS_APPLICATION_VIVO_DIAGNOSTIC;
            case 11:
                return CtlsApplication.CTLS_APPLICATION_HID;
            case 12:
                return CtlsApplication.CTLS_APPLICATION_MSR_SWIPE;
            case 13:
                return CtlsApplication.CTLS_APPLICATION_RESERVED;
            case 14:
                return CtlsApplication.CTLS_APPLICATION_DES_FIRE_TRACK_DATA;
            case 15:
                return CtlsApplication.CTLS_APPLICATION_DES_FIRE_RAW_DATA;
            default:
                return CtlsApplication.CTLS_APPLICATION_NONE;
        }
    }

    /**
     * Reads length bytes of data as entries and returns one line per entry, each ended by CR LF.
     * An inline entry gives its line number, ". " and its text; for example, 02 48 49 1C gives "2.
     * HI". An indexed entry takes three bytes (control, message code and one more byte) and yields
     * the prompt for that code from the table chosen by language; 81 03 00 in English gives
     * "APPROVED". Indexed entries do not print the line number.
     */
    public static String decodeMessages(byte language, int length, byte[] data) {
        int pos = 0;
        int entryStart = 0;
        String text = "";
        while (pos < length) {
            // high bit set: entry is an index into the message table, else inline text ended by 0x1C
            boolean isIndexed = (data[entryStart] & 128) == 128;
            // lineNo is the control byte without its top bit, 0..127.
            int lineNo = data[entryStart] & 127;
            pos++;
            String line;
            if (!isIndexed) {
                line = lineNo + ". ";
                // Bytes are cast straight to char, so a byte above 0x7F sign-extends into
                // U+FF80..U+FFFF rather than a Latin-1 character. A missing 0x1C lets the text run
                // on to length.
                for (; pos < length && data[pos] != 28; pos++) {
                    line = line + (char) data[pos];
                }
                pos++;
            } else {
                // Codes 1..111 are looked up. A code of 0, or a byte of 0x80 or above (negative as
                // a Java byte), gives an empty line.
                if (pos < length && data[pos] > 0 && data[pos] <= 111) {
                    if (language == 82) {
                        line = messagesFr[data[pos]];
                    } else if (language == 83) {
                        line = messagesEs[data[pos]];
                    } else if (language == 72) {
                        line = messagesZh[data[pos]];
                    } else {
                        line = messagesEn[data[pos]];
                    }
                } else {
                    line = "";
                }
                // Skips the code byte and the byte after it, so an indexed entry always spans
                // three bytes, even when it produced an empty line.
                pos += 2;
            }
            text = new StringBuilder(text).append(line).append("\r\n").toString();
            entryStart = pos;
        }
        return text;
    }

    /**
     * Produces uppercase hex, two characters per byte; for example, {0x0A, 0xFF} gives "0AFF".
     * Null and empty arrays both give "". The arithmetic shift on a negative byte is masked with
     * 15, so 0xFF still yields 'F' for the high nibble.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] buff = new char[bytes.length * 2];
        char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (int j = 0; j < bytes.length; ++j) {
            buff[2 * j] = hexChars[bytes[j] >> 4 & 15];
            buff[2 * j + 1] = hexChars[bytes[j] & 15];
        }
        return String.copyValueOf(buff);
    }

    public static String toHexString(byte[] arg) {
        return bytesToHex(arg);
    }

    /**
     * Produces the same text as bytesToHex using the shared hexDigits table. Masking to 0..255
     * first makes >>> 4 give 0..15 for negative bytes.
     */
    public static String encodeHex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 255;
            out[i * 2] = hexDigits[value >>> 4];
            out[i * 2 + 1] = hexDigits[value & 15];
        }
        return new String(out);
    }

    /**
     * Converts pairs with no validation and no null check. An invalid digit counts as -1, so "zz"
     * gives (-1 << 4) + -1 = -17, that is 0xEF. An odd-length string throws
     * StringIndexOutOfBoundsException when the last pair's second character is read.
     */
    public static byte[] parseHexLoose(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Null throws IllegalArgumentException, and an odd trailing digit is ignored. Invalid
     * characters count as 15 after the & 15 mask, so "zz" becomes 0xFF, while "0a1B" becomes 0A
     * 1B.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        String lowerHex = hexString.toLowerCase(Locale.US);
        byte[] bytes = new byte[lowerHex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            byte b1 = (byte) (Character.digit(lowerHex.charAt(i * 2), 16) & 15);
            byte b2 = (byte) (Character.digit(lowerHex.charAt(i * 2 + 1), 16) & 15);
            bytes[i] = (byte) (b2 & 15 | b1 << 4 & 240);
        }
        return bytes;
    }

    /**
     * Stricter than hexStringToBytes: an odd length, or any pair Integer.parseInt rejects, returns
     * null rather than a partial array. A null argument throws NullPointerException on the length
     * call.
     */
    public static byte[] parseHexPairsOrNull(String hexString) {
        if (1 == hexString.length() % 2) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            try {
                bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
            } catch (Exception e) {
                return null;
            }
        }
        return bytes;
    }

    /**
     * Extracts the display text from a reader reply and fills resp. For the first device group,
     * the command id is bytes 10..11 compared with 97 01, and data starts at 14. Otherwise it is
     * bytes 0..2 compared with 73 114 01, and data starts at 5. resp.status is filled before any
     * message check, so resp must not be null once data passes the early length checks. A reply
     * whose data byte is 16, or one shorter than 16 bytes, returns "" after status is set.
     */
    public static String parseResponse(byte[] data, ResponseInfo resp) {
        byte[] cmdOut;
        String parsedResponse = "";
        if (data == null) {
            return parsedResponse;
        }
        if (data.length < 6) {
            return parsedResponse;
        }
        int index = 5;
        byte[] response = new byte[]{73, 114, 1};
        byte[] cmdID = new byte[3];
        System.arraycopy(data, 0, cmdID, 0, 3);
        byte tagID = 78;
        if (currentDevice == DeviceModel.DEVICE_VP3300_AJ_USB || currentDevice == DeviceModel.DEVICE_UNIPAY_I_V_USB || currentDevice == DeviceModel.DEVICE_VP3300_AJ || currentDevice == DeviceModel.DEVICE_UNIPAY_I_V || currentDevice == DeviceModel.DEVICE_VENDI || currentDevice == DeviceModel.DEVICE_VP3300_USB || currentDevice == DeviceModel.DEVICE_VP3300_BT || currentDevice == DeviceModel.DEVICE_VP3300_BT_USB || currentDevice == DeviceModel.DEVICE_NEO2_USB || currentDevice == DeviceModel.DEVICE_NEO2_BT || currentDevice == DeviceModel.DEVICE_VP8800 || currentDevice == DeviceModel.DEVICE_VP8800_BT || currentDevice == DeviceModel.DEVICE_VP3300_COM) {
            if (data.length < 14) {
                return parsedResponse;
            }
            response = new byte[]{97, 1};
            index = 14;
            cmdID = new byte[2];
            System.arraycopy(data, 10, cmdID, 0, 2);
            // The language byte sits at 22 when byte 14 is 1, and at 20 otherwise; shorter replies
            // keep the default 78.
            if (data.length > 22) {
                tagID = data[14] == 1 ? data[22] : data[20];
            }
        } else {
            if (data.length > 13) {
                // In the other layout, the language byte is byte 11 when byte 5 is 3, and byte 13
                // otherwise.
                tagID = data[5] == 3 ? data[11] : data[13];
            }
        }
        resp.status = new byte[2];
        resp.status[1] = tagID;
        // status[0] is 70 for language 82, 90 for 72, and 69 for 83 and every other value,
        // including the default 78.
        if (tagID == 82) {
            resp.status[0] = 70;
        } else if (tagID == 83) {
            resp.status[0] = 69;
        } else if (tagID == 72) {
            resp.status[0] = 90;
        } else {
            resp.status[0] = 69;
        }
        // Reset before parsing, so a reply with no message leaves messageCode at 0.
        resp.messageCode = 0;
        if (Arrays.equals(cmdID, response) && data.length > index && data[index] == 16) {
            return parsedResponse;
        }
        if (data.length < 16) {
            return parsedResponse;
        }
        // Data type 3: the message length is little-endian at index+7..8, and entries start at
        // index+9. In the other layout, bytes 12 and 13 of 03 00 mean three bytes from 14 are
        // decoded. Lengths under 2 return "", because messageCode reads the second byte.
        if (Arrays.equals(cmdID, response) && data[index] == 3) {
            if (data.length < index + 9) {
                return parsedResponse;
            }
            int tag3Len = data[index + 7] & 255 | (data[index + 8] & 255) << 8;
            if (tag3Len < 2 || data.length < index + 9 + tag3Len) {
                return parsedResponse;
            }
            cmdOut = new byte[tag3Len];
            index += 9;
            System.arraycopy(data, index, cmdOut, 0, tag3Len);
            resp.messageCode = cmdOut[1];
            parsedResponse = "" + decodeMessages(tagID, tag3Len, cmdOut);
        } else if (Arrays.equals(cmdID, response) && data[index] == 1) {
            if (data.length < index + 11) {
                return parsedResponse;
            }
            int tag4F_len = data[index + 9] & 255 | (data[index + 10] & 255) << 8;
            if (tag4F_len < 2 || data.length < index + 11 + tag4F_len) {
                return parsedResponse;
            }
            cmdOut = new byte[tag4F_len];
            System.arraycopy(data, index + 11, cmdOut, 0, tag4F_len);
            resp.messageCode = cmdOut[1];
            parsedResponse = "" + decodeMessages(tagID, tag4F_len, cmdOut);
        }
        return parsedResponse;
    }

    /**
     * Sets partnerDevice to true only when manufacturer, model and OS release all match one fixed
     * set of strings, ignoring case. Any mismatch sets it to false, so each call refreshes the
     * flag.
     */
    public static void checkPartnerDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        if (manufacturer.equalsIgnoreCase("Partner") && model.equalsIgnoreCase("PAT-110") && version.equalsIgnoreCase("4.4.4")) {
            partnerDevice = true;
            return;
        }
        partnerDevice = false;
    }

    /**
     * Must run before the build and parse methods here, which all read currentDevice without a
     * lock; passing null returns them to their default branches.
     */
    public static void setCurrentDevice(DeviceModel device) {
        currentDevice = device;
    }

    public static DeviceModel getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Card data a reader sends unasked (a ViVO frame): parseReaderData, with the frame status (byte
     * 11) as statusCode: 0, or 0xEE00 plus the status.
     */
    public static void parseMsrData(byte[] data, ReaderResult result) {
        // result is filled first; the status check below runs whether or not parseReaderData
        // returned early.
        parseReaderData(data, result);
        if (data != null && data.length > 11 && data[11] != 0) {
            // A status byte of 0x05 gives 0xEE05; a zero status byte leaves statusCode as it was
            // before the call.
            result.statusCode = 0xEE00 | (data[11] & 255);
        }
    }

    /**
     * Extracts card data from a framed reader message into result. Frames of 14 bytes or less, or
     * with a zero payload length, are ignored. The payload is the whole frame for the model
     * checked first, and the declared payload from byte 14 for all others. The first device group
     * is then parsed by its leading byte (EMV tag set, DFEE23 block, plain TLV or fixed track
     * layout), and the second group by flag bits in the first byte. EMV handling depends on
     * CardReader.emvEnabled and on result.state, which it resets.
     */
    public static void parseReaderData(byte[] data, ReaderResult result) {
        if (data == null || data.length == 0) {
            return;
        }
        int length = data.length;
        MsrEvent eventType = MsrEvent.EVENT_MSR_CARD_DATA;
        // 14 bytes is the header size, so a frame must carry at least one payload byte beyond it.
        if (length <= 14) {
            return;
        }
        if (currentDevice == DeviceModel.DEVICE_AUGUSTA) {
            result.rawData = new byte[data.length];
            System.arraycopy(data, 0, result.rawData, 0, data.length);
        } else {
            // Big-endian payload length: bytes 01 2C give 300.
            int payloadLength = (data[12] & 255) << 8 | data[13] & 255;
            if (payloadLength == 0) {
                return;
            }
            result.rawData = new byte[payloadLength];
            // If the frame is shorter than declared, rawData keeps the declared size but stays all
            // zero.
            if (payloadLength + 14 <= data.length) {
                System.arraycopy(data, 14, result.rawData, 0, payloadLength);
            }
        }
        byte[] rawData = result.rawData;
        // Devices not listed here take this branch; listed devices go on to the flag-byte parsing
        // after the block.
        if (currentDevice != DeviceModel.DEVICE_VP3300_AJ && currentDevice != DeviceModel.DEVICE_VP3300_AJ_USB && currentDevice != DeviceModel.DEVICE_UNIPAY_I_V
                && currentDevice != DeviceModel.DEVICE_UNIPAY_I_V_USB && currentDevice != DeviceModel.DEVICE_KIOSK_III
                && currentDevice != DeviceModel.DEVICE_VP3300_USB && currentDevice != DeviceModel.DEVICE_VENDI && currentDevice != DeviceModel.DEVICE_VP3300_BT
                && currentDevice != DeviceModel.DEVICE_VP3300_BT_USB && currentDevice != DeviceModel.DEVICE_VP2000 && currentDevice != DeviceModel.DEVICE_NEO2_BT
                && !(currentDevice == DeviceModel.DEVICE_NEO2_USB | getCurrentDevice() == DeviceModel.DEVICE_VP8800)
                && getCurrentDevice() != DeviceModel.DEVICE_VP8800_BT && currentDevice != DeviceModel.DEVICE_VP3300_COM) {
            emvBlock:
            {
                // EMV summary path for one model. It runs only when EMV is on in CardReader and
                // the state is 7 or 17, and it skips a 6-byte prefix of rawData before the TLV
                // data.
                if (currentDevice == DeviceModel.DEVICE_AUGUSTA && CardReader.emvEnabled) {
                    // the top bit of the state marks a transaction already in progress
                    boolean middleTransaction = (result.state & 0x80000000) != 0;
                    // For example, state 0x80000007 gives middleTransaction true and state 7. The
                    // bit is cleared even when neither EMV layout applies.
                    result.state &= 0x7fffffff;
                    int state = result.state;
                    int tlvLength;
                    // States other than 7 and 17 leave this block and fall through to the
                    // leading-byte dispatch.
                    if (state != 7) {
                        if (state != 17) {
                            break emvBlock;
                        }
                        byte[] tlvData = new byte[rawData.length - 6];
                        System.arraycopy(rawData, 6, tlvData, 0, rawData.length - 6);
                        Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(tlvData);
                        Map<String, byte[]> plainTags = tlvDataList.get("tags");
                        result.encryptedTags = tlvDataList.get("encrypted");
                        result.maskedTags = tlvDataList.get("masked");
                        // State 17 keeps only DF4A, DF4C, DF4B and DF34, in that order. DF4A and
                        // DF4C must be non-empty, while DF4B is kept even when empty.
                        Map<String, byte[]> emvTags = new LinkedHashMap<String, byte[]>();
                        byte[] DF4A = plainTags.get("DF4A");
                        if (DF4A != null && DF4A.length > 0) {
                            emvTags.put("DF4A", DF4A);
                        }
                        byte[] DF4C = plainTags.get("DF4C");
                        if (DF4C != null && DF4C.length > 0) {
                            emvTags.put("DF4C", DF4C);
                        }
                        byte[] DF4B = plainTags.get("DF4B");
                        if (DF4B != null) {
                            emvTags.put("DF4B", DF4B);
                        }
                        byte[] DF34 = plainTags.get("DF34");
                        // DF34 needs at least 3 bytes. Otherwise the value in CardReader.lastData
                        // is used when that is non-empty; if neither exists, the tag is omitted.
                        if (DF34 != null && DF34.length >= 3) {
                            emvTags.put("DF34", DF34);
                        } else if (CardReader.lastData != null && CardReader.lastData.length > 0) {
                            emvTags.put("DF34", CardReader.lastData);
                        }
                        result.tags = emvTags;
                        Map<String, String> hexTags = new LinkedHashMap<String, String>();
                        for (String tagID : result.tags.keySet()) {
                            byte[] value = result.tags.get(tagID);
                            // Null and empty values become "", which buildTlvFromMap writes as the
                            // tag with length 00, so every key in emvTags appears in the payload.
                            hexTags.put(tagID, value != null && value.length != 0 ? toHexString(value) : "");
                        }
                        // The type byte 30 is written and then dropped by the copy from index 1,
                        // leaving only the TLV items in result.payload.
                        byte[] tlv = buildTlvFromMap(hexTags, 30);
                        result.payload = new byte[tlv.length - 1];
                        System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
                        tlvLength = result.payload.length;
                    } else {
                        byte[] tlvData = new byte[rawData.length - 6];
                        System.arraycopy(rawData, 6, tlvData, 0, rawData.length - 6);
                        Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(tlvData);
                        Map<String, byte[]> plainTags = tlvDataList.get("tags");
                        result.encryptedTags = tlvDataList.get("encrypted");
                        result.maskedTags = tlvDataList.get("masked");
                        Map<String, byte[]> emvTags = new LinkedHashMap<String, byte[]>();
                        // State 7 builds a fixed tag list in a fixed order. Tags missing from the
                        // reply are kept as null and so appear as zero-length items. A few tags
                        // get constant values: 9F53 is one byte 82, DF4D is 05 00 00 50 00, and
                        // 9F15 is two zero bytes.
                        emvTags.put("57", plainTags.get("57"));
                        emvTags.put("DF4A", plainTags.get("DF4A"));
                        byte[] DF4C = plainTags.get("DF4C");
                        String tempHex;
                        // For example, DF4C bytes 41 CC CC 12 become 34 31 2A 2A 2A 2A 31 32, the
                        // text 41****12. Hex letters other than C become 3A..3F.
                        if (DF4C != null && DF4C.length > 0 && (tempHex = bytesToHex(DF4C)).contains("CCCC")) {
                            // masked digits (C) become '*', the others ASCII digits
                            String tempBuffer = "";
                            for (int noccBytes = 0; noccBytes < tempHex.length(); ++noccBytes) {
                                char b = tempHex.charAt(noccBytes);
                                if (b == 'C') {
                                    tempBuffer = tempBuffer + "2A";
                                } else {
                                    tempBuffer = tempBuffer + "3";
                                    tempBuffer = tempBuffer + b;
                                }
                            }
                            emvTags.put("DF4C", parseHexPairsOrNull(tempBuffer));
                        } else {
                            emvTags.put("DF4C", DF4C);
                        }
                        emvTags.put("84", plainTags.get("84"));
                        byte[] cvm = plainTags.get("9F39");
                        if (cvm != null && cvm.length > 0) {
                            // A first byte of 0x00..0x0F maps 9F39 to 05 10. Any higher value, or
                            // a missing or empty 9F39, maps it to 90 10.
                            if ((cvm[0] & ~0xf) == 0) {
                                emvTags.put("9F39", new byte[]{5, 16});
                            } else {
                                emvTags.put("9F39", new byte[]{-112, 16});
                            }
                        } else {
                            emvTags.put("9F39", new byte[]{-112, 16});
                        }
                        emvTags.put("5F34", plainTags.get("5F34"));
                        emvTags.put("9F27", plainTags.get("9F27"));
                        emvTags.put("9F02", plainTags.get("9F02"));
                        emvTags.put("9F03", plainTags.get("9F03"));
                        emvTags.put("9F34", plainTags.get("9F34"));
                        emvTags.put("9F35", plainTags.get("9F35"));
                        emvTags.put("9F1E", plainTags.get("9F1E"));
                        emvTags.put("9F53", new byte[]{82});
                        emvTags.put("9F09", plainTags.get("9F09"));
                        emvTags.put("9F41", plainTags.get("9F41"));
                        byte[] DF4D = new byte[5];
                        DF4D[0] = 5;
                        DF4D[3] = 80;
                        emvTags.put("DF4D", DF4D);
                        emvTags.put("9F26", plainTags.get("9F26"));
                        emvTags.put("9F10", plainTags.get("9F10"));
                        emvTags.put("82", plainTags.get("82"));
                        emvTags.put("9F36", plainTags.get("9F36"));
                        emvTags.put("9F37", plainTags.get("9F37"));
                        emvTags.put("9F37", plainTags.get("9F37"));
                        emvTags.put("95", plainTags.get("95"));
                        emvTags.put("9A", plainTags.get("9A"));
                        emvTags.put("9C", plainTags.get("9C"));
                        emvTags.put("9F33", plainTags.get("9F33"));
                        emvTags.put("9F15", new byte[2]);
                        emvTags.put("DF21", plainTags.get("DF21"));
                        // DF4F is 00 mid-transaction and 03 otherwise, and DF4B is only added
                        // outside a transaction.
                        if (middleTransaction) {
                            emvTags.put("DF4F", new byte[1]);
                        } else {
                            emvTags.put("DF4F", new byte[]{3});
                        }
                        emvTags.put("9F07", plainTags.get("9F07"));
                        emvTags.put("5F25", plainTags.get("5F25"));
                        emvTags.put("5F24", plainTags.get("5F24"));
                        emvTags.put("5F28", plainTags.get("5F28"));
                        emvTags.put("5F28", plainTags.get("5F28"));
                        if (!middleTransaction) {
                            emvTags.put("DF4B", plainTags.get("DF4B"));
                        }
                        byte[] DF34 = plainTags.get("DF34");
                        if (DF34 != null && DF34.length >= 3) {
                            emvTags.put("DF34", DF34);
                        } else if (CardReader.lastData != null && CardReader.lastData.length > 0) {
                            emvTags.put("DF34", CardReader.lastData);
                        }
                        result.tags = emvTags;
                        Map<String, String> hexTags = new LinkedHashMap<String, String>();
                        for (String tagID : result.tags.keySet()) {
                            byte[] value = result.tags.get(tagID);
                            hexTags.put(tagID, value != null && value.length != 0 ? toHexString(value) : "");
                        }
                        byte[] tlv = buildTlvFromMap(hexTags, 30);
                        result.payload = new byte[tlv.length - 1];
                        System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
                        tlvLength = result.payload.length;
                    }
                    // Both EMV layouts end here. The payload length is recorded, the result is
                    // marked AES and not secure, and state is reset to 0. The EMV set is built
                    // again only if a caller sets state 7 or 17 anew.
                    result.payloadLength = tlvLength;
                    result.isSecureFlag = false;
                    result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
                    result.state = 0;
                    return;
                }
            }
            // Leading 00 is only handled when bytes 5 and 6 are 00 and 17. The tags are then
            // parsed from rawData without its first byte, and nothing more happens unless DFEE23
            // is present.
            if (rawData[0] == 0) {
                if (rawData.length > 6 && rawData[5] == 0 && rawData[6] == 17) {
                    byte[] payload = new byte[rawData.length - 1];
                    System.arraycopy(rawData, 1, payload, 0, rawData.length - 1);
                    Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(payload);
                    result.tags = tlvDataList.get("tags");
                    // Without DFEE23, the plain tags stay in result.tags, but the other two maps
                    // and the payload are left as they were.
                    byte[] DFEE23 = result.tags.get("DFEE23");
                    if (DFEE23 == null) {
                        return;
                    }
                    result.encryptedTags = tlvDataList.get("encrypted");
                    result.maskedTags = tlvDataList.get("masked");
                    result.dfee23Data = new byte[DFEE23.length];
                    System.arraycopy(DFEE23, 0, result.dfee23Data, 0, DFEE23.length);
                    // parseDFEE23 fills tracks, encryption type and key fields from the DFEE23
                    // block; its raw bytes are also kept in dfee23Data.
                    parseDFEE23(DFEE23, result);
                    // The payload is rebuilt from every plain tag except DFEE23. A HashMap gives
                    // no fixed tag order in the payload.
                    HashMap<String, String> tags = new HashMap<String, String>();
                    for (String tagID : result.tags.keySet()) {
                        if (tagID.equalsIgnoreCase("DFEE23")) continue;
                        tags.put(tagID, toHexString(result.tags.get(tagID)));
                    }
                    byte[] tlv = buildTlvFromMap(tags, 30);
                    result.payload = new byte[tlv.length - 1];
                    System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
                    result.payloadLength = result.payload.length;
                    return;
                }
                return;
            }
            // Leading 01: plain TLV after the first byte. Only the three tag maps are set; no
            // payload is built.
            if (rawData[0] == 1) {
                byte[] payload = new byte[rawData.length - 1];
                System.arraycopy(rawData, 1, payload, 0, rawData.length - 1);
                Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(payload);
                result.tags = tlvDataList.get("tags");
                result.encryptedTags = tlvDataList.get("encrypted");
                result.maskedTags = tlvDataList.get("masked");
                return;
            }
            // Leading 02: the whole rawData is a DFEE23-style block, so parseDFEE23 reads its
            // header at the same offsets, from byte 3 (encode type) through byte 9 (flags).
            if (rawData[0] == 2) {
                parseDFEE23(rawData, result);
                return;
            }
            // Leading 0x60 is a fixed layout: encode type at byte 3, track lengths at 5..7, flag
            // bytes at 8 and 9, and track data from 10. Any other leading byte is ignored.
            if (rawData[0] != 96) {
                return;
            }
            if (rawData.length < 10) {
                return;
            }
            result.encodeType = toEncodeType(rawData[3]);
            result.track1Len = rawData[5] & 255;
            result.track2Len = rawData[6] & 255;
            result.track3Len = rawData[7] & 255;
            byte EncTrack = rawData[8];
            byte TrackKSN = rawData[9];
            int parseLen;
            if ((EncTrack & 1) == 1) {
                // Arrays.copyOfRange pads with zero bytes if the track runs past the end, and
                // bytesToAscii keeps those zeros since their top bit is clear.
                result.track1 = bytesToAscii(Arrays.copyOfRange(rawData, 10, result.track1Len + 10));
                parseLen = result.track1Len + 10;
            } else {
                parseLen = 10;
            }
            // One byte after track 1 (or after byte 10 when track 1 is absent) is skipped before
            // track 2.
            int pos = parseLen + 1;
            if ((EncTrack & 2) == 2) {
                int track2Len = result.track2Len;
                if (pos + track2Len > rawData.length) {
                    return;
                }
                System.arraycopy(rawData, pos, new byte[track2Len], 0, track2Len);
                result.track2 = bytesToAscii(Arrays.copyOfRange(rawData, pos, result.track2Len + pos));
                pos += result.track2Len;
            }
            if ((EncTrack & 4) == 4) {
                if (pos > rawData.length) {
                    return;
                }
                result.track3 = bytesToAscii(Arrays.copyOfRange(rawData, pos, result.track3Len + pos));
                pos += result.track3Len;
            }
            boolean tdesEncrypt;
            // Bit 0x10 selects AES with 16-byte padding; when it is clear, TDES with 8-byte
            // padding applies to the encrypted tracks below.
            if ((EncTrack & 16) == 16) {
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
                tdesEncrypt = false;
            } else {
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_TDES;
                tdesEncrypt = true;
            }
            // Encrypted track sizes are the clear lengths rounded up: a 37-byte track 1 takes 40
            // bytes with TDES and 48 with AES.
            if ((TrackKSN & 1) == 1) {
                int dataCount = padLength(tdesEncrypt, result.track1Len);
                if (pos + dataCount > rawData.length) {
                    return;
                }
                result.encTrack1 = new byte[dataCount];
                System.arraycopy(rawData, pos, result.encTrack1, 0, dataCount);
                pos += dataCount;
            }
            if ((TrackKSN & 2) == 2) {
                int dataCount = padLength(tdesEncrypt, result.track2Len);
                if (pos + dataCount > rawData.length) {
                    return;
                }
                result.encTrack2 = new byte[dataCount];
                System.arraycopy(rawData, pos, result.encTrack2, 0, dataCount);
                pos += dataCount;
            }
            if ((TrackKSN & 4) == 4) {
                int dataCount = padLength(tdesEncrypt, result.track3Len);
                if (pos + dataCount > rawData.length) {
                    return;
                }
                result.encTrack3 = new byte[dataCount];
                System.arraycopy(rawData, pos, result.encTrack3, 0, dataCount);
                pos += dataCount;
            }
            // These blocks are skipped, not stored: 8 bytes for bit 0x40, and 20 bytes each for
            // bits 0x08, 0x10 and 0x20.
            if ((TrackKSN & 64) == 64) {
                pos += 8;
            }
            if ((TrackKSN & 8) == 8) {
                pos += 20;
            }
            if ((TrackKSN & 16) == 16) {
                pos += 20;
            }
            if ((TrackKSN & 32) == 32) {
                pos += 20;
            }
            // keySerial is empty unless bit 0x80 of the first flag byte is set. It then holds the
            // next 10 bytes, stored the same way whether or not they are all zero.
            result.keySerial = new byte[0];
            if ((EncTrack & 128) == 128) {
                byte[] serial = new byte[10];
                if (pos + 10 > rawData.length) {
                    return;
                }
                System.arraycopy(rawData, pos, serial, 0, 10);
                if (Arrays.equals(serial, new byte[10])) {
                    result.keySerial = serial;
                    pos += 10;
                } else {
                    int end = pos + 10;
                    result.keySerial = Arrays.copyOfRange(rawData, pos, end);
                    pos = end;
                }
            }
            // Bit 0x80 of the second flag byte adds a 10-byte keyInfo right after the serial. pos
            // is not advanced, since nothing else is read.
            if ((TrackKSN & 128) == 128) {
                if (pos + 10 > rawData.length) {
                    return;
                }
                result.keyInfo = new byte[10];
                System.arraycopy(rawData, pos, result.keyInfo, 0, 10);
            }
            return;
        }
        // Second device group: bit 0 of the first payload byte marks encrypted TLV data, and the
        // rest of the payload is TLV.
        boolean encrypted = (rawData[0] & 1) == 1;
        result.isEncrypted = encrypted;
        int TLV_Format = rawData[0] & 6;
        int Ksn_Flag = rawData[0] & 8;
        int ID_Mode = rawData[0] & ~0x7f;
        // For this model the data is always treated as encrypted, and the whole rawData, first
        // byte included, is parsed as TLV.
        if (currentDevice == DeviceModel.DEVICE_VP2000) {
            result.isEncrypted = true;
            encrypted = true;
        }
        if (encrypted) {
            byte[] payload;
            if (currentDevice == DeviceModel.DEVICE_VP2000) {
                payload = new byte[rawData.length];
                System.arraycopy(rawData, 0, payload, 0, rawData.length);
            } else {
                payload = new byte[rawData.length - 1];
                System.arraycopy(rawData, 1, payload, 0, rawData.length - 1);
            }
            Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(payload);
            result.tags = tlvDataList.get("tags");
            result.encryptedTags = tlvDataList.get("encrypted");
            result.maskedTags = tlvDataList.get("masked");
            // Encrypted FFEE13 and FFEE14 values become encTrack1 and encTrack2. They land in the
            // encrypted map only when their length byte carries the encrypted flag in
            // parseTlvTags.
            byte[] FFEE13 = result.encryptedTags.get("FFEE13");
            if (FFEE13 != null && FFEE13.length > 0) {
                result.encTrack1 = new byte[FFEE13.length];
                System.arraycopy(FFEE13, 0, result.encTrack1, 0, FFEE13.length);
            }
            byte[] FFEE14 = result.encryptedTags.get("FFEE14");
            if (FFEE14 != null && FFEE14.length > 0) {
                result.encTrack2 = new byte[FFEE14.length];
                System.arraycopy(FFEE14, 0, result.encTrack2, 0, FFEE14.length);
            }
            boolean decodeFlag;
            // Clear track text comes from the plain tag or, failing that, from the masked one.
            // decodeFlag records whether any track text was found.
            byte[] track1Data = result.tags.get("FFEE13");
            if (track1Data != null && track1Data.length > 0) {
                result.track1 = bytesToString(track1Data);
                result.track1Len = result.track1.length();
                decodeFlag = true;
            } else {
                byte[] maskedTrack1 = result.maskedTags.get("FFEE13");
                if (maskedTrack1 == null || maskedTrack1.length <= 0) {
                    decodeFlag = false;
                } else {
                    result.track1 = bytesToString(maskedTrack1);
                    result.track1Len = result.track1.length();
                    decodeFlag = true;
                }
            }
            byte[] track2Data = result.tags.get("FFEE14");
            if (track2Data != null && track2Data.length > 0) {
                result.track2 = bytesToString(track2Data);
                result.track2Len = result.track2.length();
                decodeFlag = true;
            } else {
                byte[] maskedTrack2 = result.maskedTags.get("FFEE14");
                if (maskedTrack2 != null && maskedTrack2.length > 0) {
                    result.track2 = bytesToString(maskedTrack2);
                    result.track2Len = result.track2.length();
                    decodeFlag = true;
                }
            }
            // Key data is read only when some track text was found; DFEE12 replaces FFEE12 when
            // both are present.
            if (decodeFlag) {
                byte[] keyData = result.tags.get("FFEE12");
                if (keyData != null && keyData.length > 0) {
                    result.keyInfo = new byte[keyData.length];
                    System.arraycopy(keyData, 0, result.keyInfo, 0, keyData.length);
                }
                keyData = result.tags.get("DFEE12");
                if (keyData != null && keyData.length > 0) {
                    result.keyInfo = new byte[keyData.length];
                    System.arraycopy(keyData, 0, result.keyInfo, 0, keyData.length);
                    return;
                }
            }
            return;
        }
        emvBlock:
        {
            // Same EMV summary as in the first group, but the TLV starts after one flag byte, tag
            // 57 is taken from the encrypted map, and the result is marked secure.
            if (CardReader.emvEnabled) {
                boolean middleTransaction = (result.state & 0x80000000) != 0;
                result.state &= 0x7fffffff;
                int state = result.state;
                int tlvLength;
                if (state != 7) {
                    if (state != 17) {
                        break emvBlock;
                    }
                    byte[] tlvData = new byte[rawData.length - 1];
                    System.arraycopy(rawData, 1, tlvData, 0, rawData.length - 1);
                    Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(tlvData);
                    Map<String, byte[]> plainTags = tlvDataList.get("tags");
                    result.encryptedTags = tlvDataList.get("encrypted");
                    result.maskedTags = tlvDataList.get("masked");
                    Map<String, byte[]> emvTags = new LinkedHashMap<String, byte[]>();
                    byte[] DF4A = plainTags.get("DF4A");
                    if (DF4A != null && DF4A.length > 0) {
                        emvTags.put("DF4A", DF4A);
                    }
                    byte[] DF4C = plainTags.get("DF4C");
                    if (DF4C != null && DF4C.length > 0) {
                        emvTags.put("DF4C", DF4C);
                    }
                    byte[] DF4B = plainTags.get("DF4B");
                    if (DF4B != null) {
                        emvTags.put("DF4B", DF4B);
                    }
                    byte[] DF34 = plainTags.get("DF34");
                    if (DF34 != null && DF34.length >= 3) {
                        emvTags.put("DF34", DF34);
                    } else if (CardReader.lastData != null && CardReader.lastData.length > 0) {
                        emvTags.put("DF34", CardReader.lastData);
                    }
                    result.tags = emvTags;
                    Map<String, String> hexTags = new LinkedHashMap<String, String>();
                    for (String tagID : result.tags.keySet()) {
                        byte[] value = result.tags.get(tagID);
                        hexTags.put(tagID, value != null && value.length != 0 ? toHexString(value) : "");
                    }
                    byte[] tlv = buildTlvFromMap(hexTags, 30);
                    result.payload = new byte[tlv.length - 1];
                    System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
                    tlvLength = result.payload.length;
                } else {
                    byte[] tlvData = new byte[rawData.length - 1];
                    System.arraycopy(rawData, 1, tlvData, 0, rawData.length - 1);
                    Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(tlvData);
                    Map<String, byte[]> plainTags = tlvDataList.get("tags");
                    result.encryptedTags = tlvDataList.get("encrypted");
                    result.maskedTags = tlvDataList.get("masked");
                    Map<String, byte[]> emvTags = new LinkedHashMap<String, byte[]>();
                    // Here 57 comes from encryptedTags, so a clear 57 in the reply is not used.
                    emvTags.put("57", result.encryptedTags.get("57"));
                    emvTags.put("DF4A", plainTags.get("DF4A"));
                    byte[] DF4C = plainTags.get("DF4C");
                    String tempHex;
                    if (DF4C != null && DF4C.length > 0 && (tempHex = bytesToHex(DF4C)).contains("CCCC")) {
                        // masked digits (C) become '*', the others ASCII digits
                        String tempBuffer = "";
                        for (int noccBytes = 0; noccBytes < tempHex.length(); ++noccBytes) {
                            char b = tempHex.charAt(noccBytes);
                            if (b == 'C') {
                                tempBuffer = tempBuffer + "2A";
                            } else {
                                tempBuffer = tempBuffer + "3";
                                tempBuffer = tempBuffer + b;
                            }
                        }
                        emvTags.put("DF4C", parseHexPairsOrNull(tempBuffer));
                    } else {
                        emvTags.put("DF4C", DF4C);
                    }
                    emvTags.put("84", plainTags.get("84"));
                    byte[] cvm = plainTags.get("9F39");
                    if (cvm != null && cvm.length > 0) {
                        if ((cvm[0] & ~0xf) == 0) {
                            emvTags.put("9F39", new byte[]{5, 16});
                        } else {
                            emvTags.put("9F39", new byte[]{-112, 16});
                        }
                    } else {
                        emvTags.put("9F39", new byte[]{-112, 16});
                    }
                    emvTags.put("5F34", plainTags.get("5F34"));
                    emvTags.put("9F27", plainTags.get("9F27"));
                    emvTags.put("9F02", plainTags.get("9F02"));
                    emvTags.put("9F03", plainTags.get("9F03"));
                    emvTags.put("9F34", plainTags.get("9F34"));
                    emvTags.put("9F35", plainTags.get("9F35"));
                    emvTags.put("9F1E", plainTags.get("9F1E"));
                    emvTags.put("9F53", new byte[]{82});
                    emvTags.put("9F09", plainTags.get("9F09"));
                    emvTags.put("9F41", plainTags.get("9F41"));
                    byte[] DF4D = new byte[5];
                    DF4D[0] = 5;
                    DF4D[3] = 80;
                    emvTags.put("DF4D", DF4D);
                    emvTags.put("9F26", plainTags.get("9F26"));
                    emvTags.put("9F10", plainTags.get("9F10"));
                    emvTags.put("82", plainTags.get("82"));
                    emvTags.put("9F36", plainTags.get("9F36"));
                    emvTags.put("9F37", plainTags.get("9F37"));
                    emvTags.put("9F37", plainTags.get("9F37"));
                    emvTags.put("95", plainTags.get("95"));
                    emvTags.put("9A", plainTags.get("9A"));
                    emvTags.put("9C", plainTags.get("9C"));
                    emvTags.put("9F33", plainTags.get("9F33"));
                    emvTags.put("9F15", new byte[2]);
                    emvTags.put("DF21", plainTags.get("DF21"));
                    if (middleTransaction) {
                        emvTags.put("DF4F", new byte[1]);
                    } else {
                        emvTags.put("DF4F", new byte[]{3});
                    }
                    emvTags.put("9F07", plainTags.get("9F07"));
                    emvTags.put("5F25", plainTags.get("5F25"));
                    emvTags.put("5F24", plainTags.get("5F24"));
                    emvTags.put("5F28", plainTags.get("5F28"));
                    emvTags.put("5F28", plainTags.get("5F28"));
                    if (!middleTransaction) {
                        emvTags.put("DF4B", plainTags.get("DF4B"));
                    }
                    byte[] DF34 = plainTags.get("DF34");
                    if (DF34 != null && DF34.length >= 3) {
                        emvTags.put("DF34", DF34);
                    } else if (CardReader.lastData != null && CardReader.lastData.length > 0) {
                        emvTags.put("DF34", CardReader.lastData);
                    }
                    result.tags = emvTags;
                    Map<String, String> hexTags = new LinkedHashMap<String, String>();
                    for (String tagID : result.tags.keySet()) {
                        byte[] value = result.tags.get(tagID);
                        hexTags.put(tagID, value != null && value.length != 0 ? toHexString(value) : "");
                    }
                    byte[] tlv = buildTlvFromMap(hexTags, 30);
                    result.payload = new byte[tlv.length - 1];
                    System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
                    tlvLength = result.payload.length;
                }
                result.payloadLength = tlvLength;
                // Unlike the first-group version, this path marks the result secure.
                result.isSecureFlag = true;
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
                result.state = 0;
                return;
            }
        }
        // Unencrypted, non-EMV data gets the same DFEE23 handling as the leading-00 case of the
        // first group, plus a state reset when state was 7 or 17.
        byte[] payload = new byte[rawData.length - 1];
        System.arraycopy(rawData, 1, payload, 0, rawData.length - 1);
        Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(payload);
        result.tags = tlvDataList.get("tags");
        byte[] DFEE23 = result.tags.get("DFEE23");
        if (DFEE23 == null) {
            return;
        }
        result.encryptedTags = tlvDataList.get("encrypted");
        result.maskedTags = tlvDataList.get("masked");
        result.dfee23Data = new byte[DFEE23.length];
        System.arraycopy(DFEE23, 0, result.dfee23Data, 0, DFEE23.length);
        parseDFEE23(DFEE23, result);
        HashMap<String, String> tags = new HashMap<String, String>();
        for (String tagID : result.tags.keySet()) {
            if (tagID.equalsIgnoreCase("DFEE23")) continue;
            tags.put(tagID, toHexString(result.tags.get(tagID)));
        }
        byte[] tlv = buildTlvFromMap(tags, 30);
        if (tlv == null) {
            return;
        }
        result.payload = new byte[tlv.length - 1];
        System.arraycopy(tlv, 1, result.payload, 0, tlv.length - 1);
        result.payloadLength = result.payload.length;
        // States 7 and 17 are cleared here too, so an EMV state set before this read does not
        // carry over.
        if (result.state != 7 && result.state != 17) {
            return;
        }
        result.state = 0;
    }

    /**
     * Checks that a 16-bit mono record stream and an 8-bit stereo playback stream can be opened at
     * the given rates by asking for their minimum buffer sizes. Only ERROR_BAD_VALUE counts as
     * unsupported; any other result, including other negative codes, returns true.
     */
    public static boolean isAudioRecordAndTrackSupported(int recordSampleRate, int trackSampleRate) {
        int recordBufferSize = AudioRecord.getMinBufferSize(recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (AudioRecord.ERROR_BAD_VALUE == recordBufferSize) {
            return false;
        }
        int trackBufferSize = AudioTrack.getMinBufferSize(trackSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        if (AudioTrack.ERROR_BAD_VALUE == trackBufferSize) {
            return false;
        }
        return true;
    }

    /**
     * XOR of all bytes. Null gives 0, and an empty array throws ArrayIndexOutOfBoundsException.
     * For example, {0x02, 0x53} gives 0x51.
     */
    public static byte xorBytes(byte[] newCmd) {
        if (newCmd == null) {
            return 0;
        }
        byte by = newCmd[0];
        for (int i = 1; i < newCmd.length; i++) {
            by = (byte) (by ^ newCmd[i]);
        }
        return by;
    }

    /**
     * Rounds up to the next multiple of 8 when padFormat is true and of 16 otherwise; exact
     * multiples and 0 are unchanged. 37 gives 40 or 48.
     */
    public static int padLength(boolean padFormat, int lenToPad) {
        if (padFormat) {
            if (lenToPad % 8 == 0) {
                return lenToPad;
            }
            return (lenToPad / 8 + 1) * 8;
        }
        if (lenToPad % 16 == 0) {
            return lenToPad;
        }
        return (lenToPad / 16 + 1) * 16;
    }

    /**
     * Null gives false. Otherwise the result is File.exists, which is true for directories as well
     * as files.
     */
    public static boolean fileExists(String str) {
        if (str == null) {
            return false;
        }
        File file = new File(str);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Searches data for the characters of str, each cut to its low 8 bits. Returns true for an
     * empty str and false when str is longer than data. ReaderType uses it to find marker strings
     * anywhere in a reply.
     */
    public static boolean containsBytes(byte[] data, String str) {
        char[] chars = str.toCharArray();
        byte[] id = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            id[i] = (byte) (chars[i] & 255);
        }
        int i = 0;
        while (i < (data.length - id.length) + 1) {
            int j = 0;
            while (j < id.length && data[i + j] == id[j]) {
                j++;
            }
            if (j >= id.length) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Each character becomes one byte, not each pair. Hex digits 0..9 and a..f (in either case)
     * become 0..15, and other characters get a high nibble set.
     */
    public static byte[] parseHexPairs(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }
        String lowerHex = hexString.toLowerCase(Locale.US);
        byte[] b = new byte[lowerHex.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (Character.digit(lowerHex.charAt(i), 16) & 15);
            if ((lowerHex.charAt(i) < '0' || lowerHex.charAt(i) > '9') && (lowerHex.charAt(i) < 'a' || lowerHex.charAt(i) > 'f')) {
                // 'p' and 's' are line symbols, anything else is marked invalid
                if (lowerHex.charAt(i) == 'p') {
                    // 'p' has no hex value, so digit gives -1, masked to 15. 'p' therefore becomes
                    // 0x7F, 's' becomes 0x6F, and anything else becomes 0xFF.
                    b[i] |= 0x70;
                } else if (lowerHex.charAt(i) == 's') {
                    b[i] |= 0x60;
                } else {
                    b[i] |= 0xf0;
                }
            }
        }
        return b;
    }

    /**
     * Prefixes forty '5' characters. Parsed as pairs that is twenty 0x55 bytes; parsed per
     * character it is forty 0x05 bytes.
     */
    public static String withPreamble(String cmd) {
        return "5555555555555555555555555555555555555555" + cmd;
    }

    /**
     * Same test as isAudioRecordAndTrackSupported, but with one rate for both streams, and using
     * CHANNEL_CONFIGURATION_MONO for recording.
     */
    public static boolean isAudioSupported(int sampleRate) {
        int recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (AudioRecord.ERROR_BAD_VALUE == recordBufferSize) {
            return false;
        }
        int trackBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
        if (AudioTrack.ERROR_BAD_VALUE == trackBufferSize) {
            return false;
        }
        return true;
    }

    /**
     * Recognises three contactless layouts and returns true when one matches. Any input of at
     * least 6 bytes is first copied to rawData, even if false is returned. Byte 2 is always the
     * application code. The first layout is TLV, the second is ';'-separated track text, and the
     * third is length-prefixed tracks with optional extra data and a payload.
     */
    public static boolean parseCtlsData(byte[] data, ReaderResult result) {
        if (data == null || data.length < 6) {
            return false;
        }
        int pos = 6;
        result.rawData = new byte[data.length];
        System.arraycopy(data, 0, result.rawData, 0, data.length);
        // Bytes 4..6 of FF EE 12 mean the TLV starts with tag FFEE12. In byte 3, bit 0 marks
        // encrypted data and bit 1 selects AES over the default TDES.
        if (data[0] == 1 && data[1] == 0 && data[4] == -1 && data[5] == -18 && data.length > 6 && data[6] == 18) {
            result.ctlsApplication = toCtlsApplication(data[2]);
            result.isEncrypted = (data[3] & 1) == 1;
            result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_TDES;
            if ((data[3] & 2) == 2) {
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
            }
            // The TLV runs from byte 4 and stops two bytes short of the end.
            byte[] tlvData = new byte[data.length - 6];
            System.arraycopy(data, 4, tlvData, 0, tlvData.length);
            Map<String, Map<String, byte[]>> tlvDataList = parseTlvTags(tlvData);
            result.tags = tlvDataList.get("tags");
            result.encryptedTags = tlvDataList.get("encrypted");
            result.maskedTags = tlvDataList.get("masked");
            byte[] FFEE13 = result.encryptedTags.get("FFEE13");
            if (FFEE13 != null && FFEE13.length > 0) {
                result.encTrack1 = new byte[FFEE13.length];
                System.arraycopy(FFEE13, 0, result.encTrack1, 0, FFEE13.length);
            }
            byte[] FFEE14 = result.encryptedTags.get("FFEE14");
            if (FFEE14 != null && FFEE14.length > 0) {
                result.encTrack2 = new byte[FFEE14.length];
                System.arraycopy(FFEE14, 0, result.encTrack2, 0, FFEE14.length);
            }
            MsrEvent eventType = MsrEvent.EVENT_MSR_CARD_DATA;
            return true;
        }
        // A byte 3 above 31 is taken as the start of track text, which runs from byte 3 to two
        // bytes before the end.
        if (data[0] == 1 && data[1] == 0 && data[3] > 31) {
            result.ctlsApplication = toCtlsApplication(data[2]);
            result.isEncrypted = result.ctlsApplication != CtlsApplication.CTLS_APPLICATION_MSR_SWIPE;
            byte[] trackData = new byte[data.length - 5];
            System.arraycopy(data, 3, trackData, 0, trackData.length);
            // Split on ';': text before the first ';' is track 1, the next piece gets ';' put back
            // as track 2, and the one after as track 3. "A;B=C;D" gives "A", ";B=C" and ";D".
            String[] tracks = bytesToString(trackData).split(";");
            if (tracks.length > 0) {
                result.track1 = tracks[0];
                result.track1Len = result.track1.length();
            }
            if (tracks.length > 1) {
                result.track2 = ";" + tracks[1];
                result.track2Len = result.track2.length();
                if (result.track2Len > 0) {
                    String[] parts = result.track2.split("=");
                    if (parts.length > 1) {
                        String rest = parts[1];
                        // The character at offset 4 after the first '=' decides isSecureFlag.
                        // "=1234201" has '2' there, so the flag is true; a shorter part gives the
                        // NUL character and false.
                        char serviceCode = rest.length() > 4 ? rest.charAt(4) : '\0';
                        result.isSecureFlag = serviceCode == '2' || serviceCode == '6';
                    }
                }
            }
            if (tracks.length > 2) {
                result.track3 = ";" + tracks[2];
                result.track3Len = result.track3.length();
            }
            MsrEvent eventType = MsrEvent.EVENT_MSR_CARD_DATA;
            return true;
        }
        // Third layout: the track 1 length is byte 5 and must exceed 31. Track 1 follows, then a
        // track 2 length byte and track 2, then an extra-data flag. Lengths are signed bytes, so
        // values of 128 and above read as negative and the track is skipped.
        if (data[0] == 3 && data[1] == 0 && data[5] > 31) {
            result.ctlsApplication = toCtlsApplication(data[2]);
            result.isEncrypted = result.ctlsApplication != CtlsApplication.CTLS_APPLICATION_MSR_SWIPE;
            result.track1Len = data[5];
            int track1Len = result.track1Len;
            if (track1Len > 0) {
                if (6 + track1Len > data.length) {
                    return false;
                }
                byte[] track1Data = new byte[track1Len];
                System.arraycopy(data, 6, track1Data, 0, track1Data.length);
                result.track1 = bytesToString(track1Data);
                pos = 6 + result.track1Len;
            }
            if (pos >= data.length) {
                return false;
            }
            int next = pos + 1;
            result.track2Len = data[pos];
            int track2Len = result.track2Len;
            if (track2Len > 0) {
                if (next + track2Len > data.length) {
                    return false;
                }
                byte[] track2Data = new byte[track2Len];
                System.arraycopy(data, next, track2Data, 0, track2Data.length);
                result.track2 = bytesToString(track2Data);
                next += result.track2Len;
            }
            if (result.track2Len > 0) {
                String[] parts = result.track2.split("=");
                if (parts.length > 1 && parts[1].length() > 4) {
                    char serviceCode = parts[1].charAt(4);
                    result.isSecureFlag = serviceCode == '2' || serviceCode == '6';
                }
            }
            if (next >= data.length) {
                return false;
            }
            int dataStart = next + 1;
            result.extraDataFlag = data[next];
            // With flag 1, one byte is skipped, the next byte is the extra-data length, and the
            // extra data follows it.
            if (result.extraDataFlag == 1) {
                dataStart++;
                int extraStart = dataStart + 1;
                if (dataStart >= data.length) {
                    return false;
                }
                result.extraDataLength = data[dataStart];
                int extraLength = result.extraDataLength;
                if (extraLength < 0 || extraStart + extraLength > data.length) {
                    return false;
                }
                if (extraLength > 0) {
                    result.extraData = new byte[extraLength];
                    System.arraycopy(data, extraStart, result.extraData, 0, extraLength);
                }
                dataStart = result.extraDataLength + extraStart;
            }
            // The payload is everything after the extra data except the last two bytes; 100 bytes
            // with data starting at 90 leave 8. A result of 0 or less leaves payload unset.
            result.payloadLength = data.length - (dataStart + 2);
            int payloadLength = result.payloadLength;
            if (payloadLength > 0) {
                result.payload = new byte[payloadLength];
                System.arraycopy(data, dataStart, result.payload, 0, payloadLength);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the external storage root when mounted and null otherwise, so callers must handle
     * null.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory().toString() : null;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Strict hex parse that accepts both cases: null, odd length or any non-hex character returns
     * null. "0aFF" gives 0A FF. The high nibble shifted into a byte may go negative (0xF0 is -16),
     * but adding the low nibble still gives the right bits.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex != null) {
            int len = hex.length();
            if ((len % 2) != 0) {
                return null;
            }
            char buffer[] = hex.toCharArray();

            byte out[] = new byte[hex.length() / 2];

            for (int i = 0; i < out.length; i++) {
                byte c0;
                if (('0' <= buffer[i * 2]) &&
                        (buffer[i * 2] <= '9')) {
                    c0 = (byte) (buffer[i * 2] - '0');
                } else if (('A' <= buffer[i * 2]) &&
                        (buffer[i * 2] <= 'F')) {
                    c0 = (byte) (buffer[i * 2] - 'A' + 10);
                } else if (('a' <= buffer[i * 2]) &&
                        (buffer[i * 2] <= 'f')) {
                    c0 = (byte) (buffer[i * 2] - 'a' + 10);
                } else {
                    return null;
                }
                c0 = (byte) (c0 << 4);

                byte c1;
                if (('0' <= buffer[i * 2 + 1]) &&
                        (buffer[i * 2 + 1] <= '9')) {
                    c1 = (byte) (buffer[i * 2 + 1] - '0');
                } else if (('A' <= buffer[i * 2 + 1]) &&
                        (buffer[i * 2 + 1] <= 'F')) {
                    c1 = (byte) (buffer[i * 2 + 1] - 'A' + 10);
                } else if (('a' <= buffer[i * 2 + 1]) &&
                        (buffer[i * 2 + 1] <= 'f')) {
                    c1 = (byte) (buffer[i * 2 + 1] - 'a' + 10);
                } else {
                    return null;
                }
                out[i] = (byte) (c0 + c1);
            }
            return out;
        } else {
            return null;
        }
    }

    /**
     * Casts each byte to char, so values 0x80 and up become U+FF80..U+FFFF. Null and empty arrays
     * return null, not "".
     */
    public static String bytesToString(byte[] b) {
        int i;
        if (b == null) {
            return null;
        }
        if (b.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (i = 0; i < b.length; i++) {
                buf.append((char) b[i]);
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * Drops every byte with the top bit set instead of failing, so 41 C1 42 gives "AB". Null and
     * empty arrays return "".
     */
    public static String bytesToAscii(byte[] data) {
        if (data != null && data.length != 0) {
            String text = "";
            for (int i = 0; i < data.length; i++) {
                if ((data[i] & 128) == 0) {
                    text = text + String.format(Locale.US, "%c", Byte.valueOf(data[i]));
                }
            }
            return text;
        }
        return "";
    }

    /**
     * Short log text: the length, the first two bytes, "..." when there are four or more bytes,
     * and the last byte when there are three or more. 01 02 03 gives "3 bytes: [010203]", and 0A
     * 0B 0C 0D gives "4 bytes: [0A0B...0D]".
     */
    public static String describeBytes(byte[] data) {
        if (data == null) {
            return "(null)";
        }
        int n = data.length;
        Object[] args = new Object[5];
        args[0] = Integer.valueOf(n);
        String str = "";
        args[1] = n >= 1 ? String.format(Locale.US, "%02X", Byte.valueOf(data[0])) : str;
        args[2] = n >= 2 ? String.format(Locale.US, "%02X", Byte.valueOf(data[1])) : str;
        args[3] = n >= 4 ? "..." : str;
        if (n >= 3) {
            str = String.format(Locale.US, "%02X", Byte.valueOf(data[n - 1]));
        }
        args[4] = str;
        return String.format(Locale.US, "%d bytes: [%s%s%s%s]", args);
    }

    /**
     * Rebuilds the files directory path from its parent and name, giving the same path as
     * getFilesDir.
     */
    public static String getAppDataPath(Context con) {
        File dir = con.getFilesDir();
        return dir.getParent() + File.separator + dir.getName();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Case labels are signed bytes: -128 is 0x80, -64 is 0xC0, and -112..-105 are 0x90..0x97.
     * Anything else maps to UNKNOWN.
     */
    public static EncodeType toEncodeType(byte encodeType) {
        switch (encodeType) {
            case -128:
                return EncodeType.CAPTURE_ENCODE_TYPE_ISOABA;
            case -127:
                return EncodeType.CAPTURE_ENCODE_TYPE_AAMVA;
            case -64:
                return EncodeType.CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode;
            case -125:
                return EncodeType.CAPTURE_ENCODE_TYPE_Other;
            case -124:
                return EncodeType.CAPTURE_ENCODE_TYPE_Raw;
            case -123:
                return EncodeType.CAPTURE_ENCODE_TYPE_Jis_II;
            case -122:
                return EncodeType.CAPTURE_ENCODE_TYPE_Jis_I;
            case -121:
                return EncodeType.CAPTURE_ENCODE_TYPE_Jis_II_Security;
            case -112:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_Others;
            case -111:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1;
            case -110:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_MasterCard;
            case -109:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3;
            case -108:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress;
            case -107:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_JCB;
            case -106:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_Discover;
            case -105:
                return EncodeType.CAPTURE_ENCODE_TYPE_Contactless_UnionPay;
            default:
                return EncodeType.CAPTURE_ENCODE_TYPE_UNKNOWN;
        }
    }

    /**
     * Decodes a card data block into result. Bytes 3..9 are encode type, attributes, three track
     * lengths and two flag bytes. Attribute bit 0x40 adds an encryption header whose length is
     * byte 10. After the header come the clear tracks flagged in byte 8, the encrypted tracks
     * flagged in byte 9, skipped blocks, then key serial and key info. Inputs under 10 bytes are
     * ignored; if a length check fails partway, the method returns with only the fields read so
     * far set.
     */
    public static void parseDFEE23(byte[] data, ReaderResult result) {
        byte EncTrack;
        byte TrackKSN;
        int headerLength;
        int hashLength;
        int parseLen;
        if (data.length < 10) {
            return;
        }
        if (currentDevice == DeviceModel.DEVICE_AUGUSTA) {
            result.encodeType = toEncodeType(data[3]);
            byte attributes = data[4];
            result.track1Len = data[5] & 255;
            result.track2Len = data[6] & 255;
            result.track3Len = data[7] & 255;
            EncTrack = data[8];
            TrackKSN = data[9];
            // Bit 0 of the header's first byte picks 32-byte skip blocks instead of 20 for the
            // flags handled after the encrypted tracks.
            if ((attributes & 0x40) == 64) {
                if (data.length < 11) {
                    return;
                }
                headerLength = data[10] & 255;
                if (headerLength == 0 || 11 + headerLength > data.length) {
                    return;
                }
                result.encryptionHeader = new byte[headerLength];
                System.arraycopy(data, 11, result.encryptionHeader, 0, headerLength);
                parseLen = 11 + headerLength;
                if ((result.encryptionHeader[0] & 1) == 1) {
                    hashLength = 32;
                } else {
                    hashLength = 20;
                }
            } else {
                headerLength = 0;
                parseLen = 10;
                hashLength = 20;
            }
            int track1Flag = EncTrack & 1;
            int track2Start;
            if (track1Flag == 1) {
                result.track1 = bytesToAscii(Arrays.copyOfRange(data, parseLen, result.track1Len + parseLen));
                parseLen = result.track1Len + parseLen;
                // For this model, a separator byte follows track 1 unless the encode type is 0x80
                // (-128).
                track2Start = data[3] == -128 ? parseLen : parseLen + 1;
            } else {
                track2Start = parseLen;
            }
            int track2Flag = EncTrack & 2;
            if (track2Flag == 2) {
                int track2Len = result.track2Len;
                if (track2Start + track2Len > data.length) {
                    return;
                }
                byte[] track2Data = new byte[track2Len];
                System.arraycopy(data, track2Start, track2Data, 0, track2Len);
                result.track2 = bytesToAscii(track2Data);
                parseLen = result.track2Len + track2Start;
            }
            int track3Start;
            // With neither track 1 nor track 2 present, track 3 starts at offset 10 regardless of
            // any header.
            if (track1Flag == 0 && track2Flag == 0) {
                track3Start = 10;
            } else if (data[3] == -128) {
                track3Start = parseLen;
            } else {
                track3Start = parseLen + 1;
            }
            if ((EncTrack & 4) == 4) {
                if (track3Start > data.length) {
                    return;
                }
                result.track3 = bytesToAscii(Arrays.copyOfRange(data, track3Start, result.track3Len + track3Start));
                parseLen = result.track3Len + track3Start;
            }
        } else {
            result.encodeType = toEncodeType(data[3]);
            byte attributes = data[4];
            result.track1Len = data[5] & 255;
            result.track2Len = data[6] & 255;
            result.track3Len = data[7] & 255;
            EncTrack = data[8];
            TrackKSN = data[9];
            if ((attributes & 0x40) == 64) {
                if (data.length < 11) {
                    return;
                }
                headerLength = data[10] & 255;
                if (headerLength == 0 || 11 + headerLength > data.length) {
                    return;
                }
                result.encryptionHeader = new byte[headerLength];
                System.arraycopy(data, 11, result.encryptionHeader, 0, headerLength);
                parseLen = 11 + headerLength;
                if ((result.encryptionHeader[0] & 1) == 1) {
                    hashLength = 32;
                } else {
                    hashLength = 20;
                }
            } else {
                headerLength = 0;
                parseLen = 10;
                hashLength = 20;
            }
            if ((EncTrack & 1) == 1) {
                result.track1 = bytesToAscii(Arrays.copyOfRange(data, parseLen, result.track1Len + parseLen));
                parseLen += result.track1Len;
            }
            if ((EncTrack & 2) == 2) {
                int track2Len = result.track2Len;
                if (parseLen + track2Len > data.length) {
                    return;
                }
                byte[] track2Data = new byte[track2Len];
                System.arraycopy(data, parseLen, track2Data, 0, track2Len);
                result.track2 = bytesToAscii(track2Data);
                parseLen = result.track2Len + parseLen;
            }
            if ((EncTrack & 4) == 4) {
                if (parseLen > data.length) {
                    return;
                }
                result.track3 = bytesToAscii(Arrays.copyOfRange(data, parseLen, result.track3Len + parseLen));
                parseLen += result.track3Len;
            }
        }
        boolean tdesEncrypt;
        // When the header's first byte has bit 1 set, bits 2..4 choose among four encrypt types
        // (0..3); values 4..7 leave encryptType as it was. All of these pad like TDES. A first
        // byte of 0x06 gives scheme 1.
        if (headerLength > 0) {
            byte[] header = result.encryptionHeader;
            if ((header[0] & 2) == 2) {
                int scheme = (header[0] & 0x1c) >> 2;
                if (scheme == 0) {
                    result.encryptType = EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR;
                } else if (scheme == 1) {
                    result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_VOLTAGE;
                } else if (scheme == 2) {
                    result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_VISA_FPE;
                } else if (scheme == 3) {
                    result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_VERIFONE_FPE;
                }
                tdesEncrypt = true;
            } else if ((EncTrack & 0x10) != 16) {
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_TDES;
                tdesEncrypt = true;
            } else {
                result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
                tdesEncrypt = false;
            }
        } else if ((EncTrack & 0x10) != 16) {
            result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_TDES;
            tdesEncrypt = true;
        } else {
            result.encryptType = EncryptType.CAPTURE_ENCRYPT_TYPE_AES;
            tdesEncrypt = false;
        }
        // Bit 0x20 of byte 8 sets isSecureFlag.
        result.isSecureFlag = (EncTrack & 0x20) == 32;
        // TransArmor tracks use a fixed 344-byte block
        int track3EncLength = 344;
        if ((TrackKSN & 1) == 1) {
            if (headerLength > 0 && (result.encryptionHeader[0] & 0x40) == 64) {
                padLength(tdesEncrypt, result.track1Len + 2);
            }
            int encLength;
            // The scheme-0 type uses a fixed encrypted size; the others pad the clear length, so
            // 19 bytes becomes 24 for TDES and 32 for AES.
            if (result.encryptType == EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR) {
                encLength = 344;
            } else {
                encLength = padLength(tdesEncrypt, result.track1Len);
            }
            if (encLength > 0) {
                // A block running past the end stops parsing, with earlier fields already set.
                if (parseLen + encLength > data.length) {
                    return;
                }
                result.encTrack1 = new byte[encLength];
                System.arraycopy(data, parseLen, result.encTrack1, 0, encLength);
                parseLen += encLength;
            }
        }
        if ((TrackKSN & 2) == 2) {
            if (headerLength > 0 && (result.encryptionHeader[0] & 0x40) == 64) {
                padLength(tdesEncrypt, result.track2Len + 2);
            }
            int encLength;
            if (result.encryptType == EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR) {
                encLength = 344;
            } else {
                encLength = padLength(tdesEncrypt, result.track2Len);
            }
            if (encLength > 0) {
                if (parseLen + encLength > data.length) {
                    return;
                }
                result.encTrack2 = new byte[encLength];
                System.arraycopy(data, parseLen, result.encTrack2, 0, encLength);
                parseLen += encLength;
            }
        }
        if ((TrackKSN & 4) == 4) {
            if (headerLength > 0 && (result.encryptionHeader[0] & 0x40) == 64) {
                padLength(tdesEncrypt, result.track3Len + 2);
            }
            if (result.encryptType != EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR) {
                track3EncLength = padLength(tdesEncrypt, result.track3Len);
            }
            if (track3EncLength > 0) {
                if (parseLen + track3EncLength > data.length) {
                    return;
                }
                result.encTrack3 = new byte[track3EncLength];
                System.arraycopy(data, parseLen, result.encTrack3, 0, track3EncLength);
                parseLen += track3EncLength;
            }
        }
        // 8 bytes are skipped for the scheme-0 type or for flag 0x40, then hashLength bytes (20 or
        // 32) for each of flags 0x08, 0x10 and 0x20.
        if (result.encryptType == EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR || (TrackKSN & 0x40) == 64) {
            parseLen += 8;
        }
        if ((TrackKSN & 8) == 8) {
            parseLen += hashLength;
        }
        if ((TrackKSN & 0x10) == 16) {
            parseLen += hashLength;
        }
        if ((TrackKSN & 0x20) == 32) {
            parseLen += hashLength;
        }
        int ksnLength = 10;
        if ((EncTrack & 0x80) == 128) {
            if (parseLen + 10 > data.length) {
                return;
            }
            result.keySerial = new byte[10];
            System.arraycopy(data, parseLen, result.keySerial, 0, 10);
            parseLen += 10;
        }
        // keyInfo is 10 bytes by default, 11 for the scheme-0 type, and 8 when header bit 0x40 is
        // set; it is the last field read.
        if ((TrackKSN & 0x80) == 128) {
            if (result.encryptType == EncryptType.CAPTURE_ENCRYPT_TRANS_ARMOR) {
                ksnLength = 11;
            } else if (headerLength > 0 && (result.encryptionHeader[0] & 0x40) == 64) {
                ksnLength = 8;
            }
            if (parseLen + ksnLength > data.length) {
                return;
            }
            result.keyInfo = new byte[ksnLength];
            System.arraycopy(data, parseLen, result.keyInfo, 0, ksnLength);
        }
    }

    /**
     * Builds one period of a tone as 8-bit stereo frames of two bytes each: a centre frame,
     * toneHalf1 high frames, another centre frame, then period low frames. Together they fill
     * exactly count = round(sampleRate / toneFreq) frames; at 48000 Hz and 2400 Hz count is 20,
     * split as 1 + 9 + 1 + 9. A non-zero phase swaps the high and low frames. A count below 2
     * makes the second centre frame write past the array.
     */
    public static byte[] buildToneSamples(int sampleRate, int toneFreq, int phase) {
        if (sampleRate <= 0) {
            throw new IllegalArgumentException();
        }
        if (toneFreq <= 0) {
            throw new IllegalArgumentException();
        }
        int count = (int) Math.round(((double) sampleRate) / toneFreq);
        int period = (count / 2) - 1;
        // An odd count puts its extra frame in the first half, so count 9 gives 4 high frames and
        // 3 low frames.
        int toneHalf1 = (count & 1) + period;
        // 0x80 is the centre of unsigned 8-bit PCM. A high frame drives the left channel to 0xFF
        // and the right to 0x01, and a low frame does the reverse.
        byte[] mid = new byte[]{-128, -128};
        byte[] high = new byte[]{-1, 1};
        byte[] low = new byte[]{1, -1};
        if (phase != 0) {
            byte[] swap = low;
            low = high;
            high = swap;
        }
        byte[] samples = new byte[(count * 2)];
        System.arraycopy(mid, 0, samples, 0, 2);
        int i = 0 + 2;
        for (int len = 0; len < toneHalf1; len++) {
            System.arraycopy(high, 0, samples, i, 2);
            i += 2;
        }
        System.arraycopy(mid, 0, samples, i, 2);
        i += 2;
        for (int len = 0; len < period; len++) {
            System.arraycopy(low, 0, samples, i, 2);
            i += 2;
        }
        return samples;
    }

    public enum EmvPhase {
        EMV_BEFORE_TRANSACTION,
        EMV_MIDDLE_TRANSACTION,
        EMV_AFTER_TRANSACTION
    }

    /**
     * Reader kinds recognised from a reply. Each carries supportsCmd, a short label, the
     * DeviceModel it implies (null for the kinds with no device) and a numeric stateListVal.
     */
    public enum ReaderType {
        INVALID(false, "invalid", null, 0),
        BLM(true, "blm", null, 0),
        BAUD(true, "chan", null, 0),
        MSR1xx(false, "1", DeviceModel.DEVICE_UNIMAG_PRO, 1),
        MSR2xx(true, "2", DeviceModel.DEVICE_UNIMAG, 2),
        MSR3xx(true, "3", DeviceModel.DEVICE_UNIMAG, 4),
        UniPay(true, "4", DeviceModel.DEVICE_UNIPAY, 10);

        public final boolean supportsCmd;
        public final String name;
        public final DeviceModel readerType;
        public final int stateListVal;

        private ReaderType(boolean supportsCmd, String name, DeviceModel readerType, int stateListVal) {
            this.supportsCmd = supportsCmd;
            this.name = name;
            this.readerType = readerType;
            this.stateListVal = stateListVal;
        }

        /**
         * Classifies one reply, checking in this order: marker text, a 15-byte reply starting 06
         * 56, a lone 06, then a 02 ... 03 frame. For marker text, the two longer markers are
         * tested before the shorter one, which both contain. A frame qualifies when its
         * little-endian length at bytes 1..2 plus 6 equals its size. In such a frame, a one-byte
         * body of 06 or 21 means BAUD; otherwise the ASCII between byte 4 and the last three bytes
         * must contain the model text, or the result is INVALID.
         */
        public static ReaderType parse(byte[] buf) {
            if (buf == null || buf.length == 0) {
                return INVALID;
            }
            if (containsBytes(buf, "SPPMSR1")) {
                return INVALID;
            }
            if (containsBytes(buf, "SPPMSR2")) {
                return MSR2xx;
            }
            if (containsBytes(buf, "SPPMSR")) {
                return INVALID;
            }
            if (15 == buf.length && 6 == buf[0] && 86 == buf[1]) {
                return BLM;
            }
            if (1 == buf.length && 6 == buf[0]) {
                return BAUD;
            }
            if (2 != buf[0] || 3 != buf[buf.length - 1] || buf.length <= 6) {
                return INVALID;
            }
            // Total size is the start byte, two length bytes, the body and three trailing bytes,
            // as in buildCommandFrame's framed layout, so a 1-byte body gives 7 bytes.
            short len = (short) ((buf[1] & 255) | ((buf[2] << 8) & 65280));
            if (buf.length != len + 6) {
                return INVALID;
            }
            if (len == 1 && (buf[3] == 6 || buf[3] == 21)) {
                return BAUD;
            }
            String data = new String();
            try {
                // Byte 3 is skipped as well, and bytesToAscii drops bytes with the top bit set
                // before the text search.
                data = ReaderUtils.bytesToAscii(Arrays.copyOfRange(buf, 4, buf.length - 3));
            } catch (Exception e) {
                return INVALID;
            }
            return data.contains("UniPay V") ? UniPay : INVALID;
        }

        /**
         * Returns the first non-INVALID result across the replies; an empty list gives INVALID.
         */
        public static ReaderType parse(List<byte[]> bufs) {
            for (byte[] buf : bufs) {
                ReaderType rtn = parse(buf);
                if (rtn != INVALID) {
                    return rtn;
                }
            }
            return INVALID;
        }

        /**
         * Like parse, but the model text is searched across the whole frame instead of the body
         * slice. A reply starting 37 and ending 13 gets the same constant as a model-text match,
         * with no further checks. A 02 ... 03 frame with a wrong length is INVALID.
         */
        public static ReaderType parseCard(byte[] buf) {
            if (buf == null || buf.length == 0) {
                return INVALID;
            }
            if (containsBytes(buf, "SPPMSR1")) {
                return INVALID;
            }
            if (containsBytes(buf, "SPPMSR2")) {
                return MSR2xx;
            }
            if (containsBytes(buf, "SPPMSR")) {
                return INVALID;
            }
            if (15 == buf.length && 6 == buf[0] && 86 == buf[1]) {
                return BLM;
            }
            if (1 == buf.length && 6 == buf[0]) {
                return BAUD;
            }
            if (2 == buf[0] && 3 == buf[buf.length - 1]) {
                if (buf.length > 6) {
                    short len = (short) ((buf[1] & 255) | ((buf[2] << 8) & 65280));
                    if (buf.length == len + 6) {
                        if (len == 1 && (buf[3] == 6 || buf[3] == 21)) {
                            return BAUD;
                        }
                        return containsBytes(buf, "UniPay V") ? UniPay : INVALID;
                    }
                }
            } else if (37 == buf[0] && 13 == buf[buf.length - 1]) {
                return UniPay;
            }
            return INVALID;
        }
    }
}

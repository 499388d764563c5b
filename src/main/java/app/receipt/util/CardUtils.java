/*
 * Helper for payment card numbers: toHex turns bytes into uppercase hexadecimal text,
 * detectCardType sorts a digit string into a CardType by prefix and length, cardLogo turns that
 * CardType into a Bitmap decoded from app resources, and maskNumber hides all but the final four
 * characters. The methods share no state besides the constant digit table, so they can be called
 * in any order.
 */
package app.receipt.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.ui.main.AppLogger;

import com.brirato.brirato.R;

import java.util.regex.Pattern;

public class CardUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static final CardUtils INSTANCE = new CardUtils();

    /**
     * Each byte yields two characters, high nibble first; masking with 255 drops sign extension,
     * so byte -1 becomes 255 and prints as "FF", and 0x0A prints as "0A".
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            int index = i * 2;
            chars[index] = HEX_DIGITS[value >>> 4];
            chars[index + 1] = HEX_DIGITS[value & 15];
        }
        return new String(chars);
    }

    /**
     * Patterns are tried in order and each must match the whole string of digits: 4 plus 12 or 15
     * digits gives VI, 51 to 55 plus 14 digits gives MC, 34 or 37 plus 13 digits gives AM, 6011 or
     * 65 and two digits plus 12 digits gives DI; anything else, including input with spaces or
     * dashes, gives other.
     */
    public AppLogger.CardType detectCardType(String number) {
        if (Pattern.compile("^4[0-9]{12}(?:[0-9]{3})?$", Pattern.CASE_INSENSITIVE).matcher(number).matches()) {
            return AppLogger.CardType.VI;
        }
        if (Pattern.compile("^5[1-5][0-9]{14}$", Pattern.CASE_INSENSITIVE).matcher(number).matches()) {
            return AppLogger.CardType.MC;
        }
        if (Pattern.compile("^3[47][0-9]{13}$", Pattern.CASE_INSENSITIVE).matcher(number).matches()) {
            return AppLogger.CardType.AM;
        }
        if (Pattern.compile("^6(?:011|5[0-9]{2})[0-9]{12}$", Pattern.CASE_INSENSITIVE).matcher(number).matches()) {
            return AppLogger.CardType.DI;
        }
        return AppLogger.CardType.other;
    }

    /**
     * Compares the constant's string form with the four names; other yields null, so callers must
     * handle a missing logo.
     */
    public Bitmap cardLogo(AppLogger.CardType cardType, Resources resources) {
        if (cardType.toString().equals("VI")) {
            return BitmapFactory.decodeResource(resources, R.drawable.cc_visa);
        }
        if (cardType.toString().equals("MC")) {
            return BitmapFactory.decodeResource(resources, R.drawable.cc_mastercard);
        }
        if (cardType.toString().equals("AM")) {
            return BitmapFactory.decodeResource(resources, R.drawable.cc_american_express);
        }
        if (cardType.toString().equals("DI")) {
            return BitmapFactory.decodeResource(resources, R.drawable.cc_discover);
        }
        return null;
    }

    // Replaces all but the last four characters with X; returns an empty string when skip is set.
    public String maskNumber(String number, Boolean skip) {
        String masked = "";
        // skip must not be null, because unboxing it would throw; when it is false, number needs
        // at least four characters or substring throws, and "123456" becomes "XX3456".
        if (!skip) {
            for (int i = 0; i < number.length() - 4; i++) {
                masked = masked + "X";
            }
            StringBuilder builder = new StringBuilder(masked);
            builder.append(number.substring(number.length() - 4));
            masked = builder.toString();
        }
        return masked;
    }
}

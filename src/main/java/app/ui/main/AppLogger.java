/*
 * Holds app-wide constants and helpers: enums of transaction and card values, country and US state
 * tables whose codes and names pair by position, a debug log wrapper and a card-logo lookup. The
 * country tables are built once in the static block from the JVM's ISO country list. The public
 * picker arrays are clones of the finished tables, so sorting or editing them leaves the COUNTRY_*
 * and STATE_* arrays untouched.
 */
package app.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.receipt.util.CardUtils;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Logging, the values sent to the backend and the gateway, and the country and state tables.
 * Each NAMES array is sorted and its CODES array lines up with it by position.
 */
public class AppLogger {

    public enum TransactionType {
        cc_sale, cc_void, cc_refund;

        public boolean isVoid() {
            return this == cc_void;
        }

        public boolean isRefund() {
            return this == cc_refund;
        }
    }

    public enum CardType { VI, MC, AM, DI, other }

    public enum EntryMethod { keyed, swiped }

    public enum ResultStatus { success, failure, unknown }

    public enum TransactionStatus { success, failure, unknown }

    public enum TransType { sale }

    public enum TransactionOperation { void_transaction, refund }

    public static final String[] COUNTRY_CODES;
    public static final String[] COUNTRY_NAMES;
    /**
     * STATE_CODES and STATE_NAMES pair by index with 51 entries each, DC included; for example
     * index 8 is "DC" in one and "District of Columbia" in the other.
     */
    public static final String[] STATE_CODES = {"AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID",
            "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM",
            "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY"};
    public static final String[] STATE_NAMES = {"Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado",
            "Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana",
            "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan", "Minnesota",
            "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey", "New Mexico", "New York",
            "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina",
            "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin",
            "Wyoming"};

    static {
        // The map is keyed by English display name, so the TreeMap sorts countries by name in
        // case-sensitive String order; values() walks in that same key order, so COUNTRY_CODES[i]
        // belongs to COUNTRY_NAMES[i], e.g. "US" is stored under "United States". If two codes
        // shared a display name, only the later one would stay.
        TreeMap<String, String> countries = new TreeMap<>();
        for (String code : Locale.getISOCountries()) {
            countries.put(new Locale("", code).getDisplayCountry(Locale.US), code);
        }
        COUNTRY_NAMES = countries.keySet().toArray(new String[0]);
        COUNTRY_CODES = countries.values().toArray(new String[0]);
    }

    // Picker copies: countryNames and stateNames are sorted in place by the picker, and
    // countryCodes and stateCodes hold the codes at the same positions.
    public static String[] countryNames = COUNTRY_NAMES.clone();
    /**
     * These copies must stay below the static block: Java runs static initializers in text order,
     * and above it COUNTRY_NAMES would still be null when cloned.
     */
    public static String[] countryCodes = COUNTRY_CODES.clone();
    public static String[] stateNames = STATE_NAMES.clone();
    public static String[] stateCodes = STATE_CODES.clone();

    public static void log(String message) {
        Log.d("APP_LOG", message);
    }

    /**
     * The logo of a card type sent by the backend ("VI", "MC", ...), or null for other values.
     */
    public static Bitmap getCardTypeBitmap(String ccType, Context context) {
        try {
            // valueOf needs the exact constant name, so "vi" or an unknown code throws
            // IllegalArgumentException and a null ccType throws NullPointerException; both end in
            // a null return instead of reaching the caller.
            return CardUtils.INSTANCE.cardLogo(CardType.valueOf(ccType), context.getResources());
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}

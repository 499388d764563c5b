/*
 * Holds the signed-in user's profile, session id, permissions and payment gateway login, filled
 * from a server reply by fromJson. Every field is null until fromJson runs, and the logo Bitmap is
 * never set there, so it stays null unless other code assigns it.
 */
package app.network;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user information
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue", "unused"})
public class UserInfo {
    public String appUserId;
    public String sessionId;
    public String companyName;
    public String logoUrl;
    public String address;
    public String city;
    public String state;
    public String country;
    public String zip;
    public String phone;
    public String website;
    public Boolean canRefund;
    public Boolean canVoid;
    public String adsMode;
    public String bridgepayUserName;
    public String bridgepayPassword;
    public Bitmap logo;

    public UserInfo() { }

    /**
     * This method  consumes a JSONObject which is used to fill the UserInfo object with values.
     * @param object the JSON object holding the user details
     * @throws JSONException if a required value is missing or has the wrong type
     */
    public void fromJson(JSONObject object) throws JSONException {
        // The user id and session id are required: getString throws JSONException when either key
        // is absent, and the remaining fields are then left unchanged.
        appUserId = object.getString("app_user_id");
        sessionId = object.getString("session_id");
        // Optional text fields become "" when the key is missing or null, so after a successful
        // fromJson these fields and the two getters return non-null strings.
        companyName = object.isNull("app_user_company_name") ? "" : object.getString("app_user_company_name");
        logoUrl = object.isNull("app_customer_logo") ? "" : object.getString("app_customer_logo");
        address = object.isNull("app_user_address") ? "" : object.getString("app_user_address");
        city = object.isNull("app_user_city") ? "" : object.getString("app_user_city");
        state = object.isNull("app_user_state") ? "" : object.getString("app_user_state");
        country = object.isNull("app_user_country") ? "" : object.getString("app_user_country");
        zip = object.isNull("app_user_zip") ? "" : object.getString("app_user_zip");
        phone = object.isNull("app_user_phone") ? "" : object.getString("app_user_phone");
        website = object.isNull("app_user_website") ? "" : object.getString("app_user_website");
        // Both permission flags are required and throw JSONException if absent or not a boolean;
        // before fromJson they are null, so unboxing them earlier throws.
        canRefund = object.getBoolean("app_user_can_refund");
        canVoid = object.getBoolean("app_user_can_void");
        adsMode = object.isNull("app_user_ads_mode") ? "" : object.getString("app_user_ads_mode");
        bridgepayUserName = object.isNull("bridgepay_user_name") ? "" : object.getString("bridgepay_user_name");
        bridgepayPassword = object.isNull("bridgepay_password") ? "" : object.getString("bridgepay_password");
    }

    public String getCompanyName() { return companyName; }
    public String getLogoUrl() { return logoUrl; }
}

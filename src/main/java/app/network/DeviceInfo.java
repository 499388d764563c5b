package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.InstallationId;

/**
 * This class represents the device information
 */
public class DeviceInfo {
    /**
     * Starts as an empty string rather than null; the constructor then sets it from
     * InstallationId.
     */
    public String deviceId = "";
    public String deviceType;
    public String appVersion;
    public String osVersion;
    public String buildNumber;

    //This constructor initialize all the device details
    public DeviceInfo(Context context) {
        deviceId = InstallationId.getInstallationId(context);
        deviceType = "Android";
        // Holds the API level, not the release name, e.g. "Android 30".
        osVersion = "Android " + android.os.Build.VERSION.SDK_INT;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is sent as decimal text, e.g. 42 becomes "42".
            buildNumber = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            buildNumber = "";
            e.printStackTrace();
        }
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
            e.printStackTrace();
        }
        Calendar cal = new GregorianCalendar();
        TimeZone tz = cal.getTimeZone();
        @SuppressWarnings("UnusedAssignment") int timeOffset = tz.getRawOffset() / 1000;
    }

    /**
     * This method writes the device details into the given JSONObject.
     *
     * @param object the JSON object that receives the device details
     * @throws JSONException if a value cannot be put
     */
    public void toJson(JSONObject object) throws JSONException {
        // Adds the fields to the given object under the server's key names, replacing any values
        // already stored under those keys.
        object.put("device_id", deviceId);
        object.put("device_type", deviceType);
        object.put("app_version", appVersion);
        object.put("device_os", osVersion);
        object.put("app_build_no", buildNumber);
    }
}

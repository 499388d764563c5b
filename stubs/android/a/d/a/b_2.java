// Stand-in for the obfuscated ActivityCompat (a.d.a.b_2): hands on to the framework Activity.
package a.d.a;

import android.app.Activity;

public class b_2 {

    /** shouldShowRequestPermissionRationale(Activity, String) */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions(Activity, String[], int) */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

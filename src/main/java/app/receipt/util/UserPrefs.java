/*
 * Stores the username in the app-private shared preferences file under the key CPUsername; apply
 * writes to disk in the background, so the call returns before the write completes.
 */
package app.receipt.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {
    public static final UserPrefs INSTANCE = new UserPrefs();

    public static UserPrefs getInstance() {
        return INSTANCE;
    }

    public void saveUsername(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences("Cash Practice Mobile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CPUsername", username);
        editor.apply();
    }
}

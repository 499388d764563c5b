// Stand-in for the obfuscated ContextCompat (a.d.b.a_2): hands on to the framework Context.
package a.d.b;

import android.content.Context;

public class a_2 {

    /** checkSelfPermission(Context, String) */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** getColor(Context, int) */
    public static int a(Context context, int colorRes) {
        return context.getColor(colorRes);
    }
}

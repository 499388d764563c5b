// Stand-in for the obfuscated support AppCompatActivity (a.a.a.m): a plain android.app.Activity whose
// j() (getSupportActionBar) wraps the framework action bar of the window decor.
package a.a.a;

import android.app.ActionBar;
import android.app.Activity;

public class m extends Activity {

    /** The window's action bar, or null when the theme gives none. */
    public a_2 j() {
        // getActionBar installs the window decor first, so the bar and its custom view are in
        // the view tree that findViewById searches even before setContentView.
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }
}

// Stand-in for the obfuscated support ActionBar (a.a.a.a_2) and its LayoutParams (a_3): hands every
// call to the framework android.app.ActionBar.
package a.a.a;

import android.app.ActionBar;
import android.view.View;

public class a_2 {
    public final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** setCustomView(View, LayoutParams) */
    public void a(View view, a_3 layoutParams) {
        bar.setCustomView(view, layoutParams);
    }

    /** setDisplayOptions(int) */
    public void a(int options) {
        bar.setDisplayOptions(options);
    }

    /** setTitle(CharSequence) */
    public void a(String title) {
        bar.setTitle(title);
    }

    /** hide() */
    public void d() {
        bar.hide();
    }

    /** ActionBar.LayoutParams(int width, int height) */
    public static class a_3 extends ActionBar.LayoutParams {
        public a_3(int width, int height) {
            super(width, height);
        }
    }
}

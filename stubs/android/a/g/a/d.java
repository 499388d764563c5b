// Stand-in for the obfuscated support DialogFragment (a.g.a.d): the framework android.app.DialogFragment
// with g(Bundle) = onCreateDialog(Bundle) and e() = getActivity(); shown with show(FragmentManager, String).
package a.g.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class d extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return g(savedInstanceState);
    }

    /** onCreateDialog(Bundle); subclasses override it. */
    public Dialog g(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** getActivity() */
    public Activity e() {
        return getActivity();
    }
}

/*
 * Hides the soft keyboard on any touch, using the window token of the view that has focus. The
 * focused view and its token are both checked first, because with nothing focused there is no
 * window to hide the keyboard from.
 */
package app.creditcard.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class KeyboardDismissTouchListener implements View.OnTouchListener {
	public final AppCreditCardInfoActivity activity;
	
	public KeyboardDismissTouchListener(AppCreditCardInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// hide the keyboard
		if (activity.getCurrentFocus() != null &&
				activity.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
		// Returning false leaves the touch unconsumed, so the touched view still handles it as
		// usual.
		return false;
	}
}

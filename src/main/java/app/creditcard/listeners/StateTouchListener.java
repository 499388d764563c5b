/*
 * Records the x and y of each touch in the activity's static scrollX and scrollY, then asks the
 * activity to scroll to the selection. Returning false lets the list still handle the touch.
 */
package app.creditcard.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.brirato.brirato.activities.creditcard.AppSelectStateActivity;

public class StateTouchListener implements View.OnTouchListener {
	public final AppSelectStateActivity activity;
	
	public StateTouchListener(AppSelectStateActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motion) {
		AppSelectStateActivity.scrollX = motion.getX();
		AppSelectStateActivity.scrollY = motion.getY();
		activity.scrollToSelection();
		return false;
	}
}

/*
 * Changes only which field the picker writes to; the click handling is StartDateClickListener's.
 */
package app.history.listeners;

import android.widget.TextView;

import com.brirato.brirato.activities.History.AppSelectRangeActivity;

/**
 * Opens the date picker, which writes the chosen date into the end date field.
 */
public class EndDateClickListener extends StartDateClickListener {

	public EndDateClickListener(AppSelectRangeActivity activity) {
		super(activity);
	}

	/**
	 * Looked up on each click through the activity's static accessor.
	 */
	@Override
	public TextView dateText() {
		return AppSelectRangeActivity.getEndDateText(activity);
	}
}

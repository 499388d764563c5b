/*
 * Each click builds a new picker fragment for the field from dateText and shows it under the tag
 * datePicker.
 */
package app.history.listeners;

import android.view.View;
import android.widget.TextView;

import com.brirato.brirato.activities.History.AppSelectRangeActivity;

/**
 * Opens the date picker, which writes the chosen date into the start date field.
 */
public class StartDateClickListener implements View.OnClickListener {
	/**
	 * Held for both the field lookup and the fragment manager.
	 */
	public final AppSelectRangeActivity activity;

	public StartDateClickListener(AppSelectRangeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Subclasses override this to target another field.
	 */
	public TextView dateText() {
		return AppSelectRangeActivity.getStartDateText(activity);
	}

	@Override
	public void onClick(View view) {
		new AppSelectRangeActivity.DatePickerFragment(0, null, dateText()).show(activity.getSupportFragmentManager(), "datePicker");
	}
}

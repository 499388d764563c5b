/*
 * Handles a tap in the state or country list. The item's display name and code are read from
 * parallel lists at the tapped position. The adapter is told the new selection so it redraws, and
 * the pair is returned to the caller as the activity result before the screen closes.
 */
package app.creditcard.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.brirato.brirato.activities.creditcard.AppSelectStateActivity;

public class StateSelectionListener implements AdapterView.OnItemClickListener {
	public final AppSelectStateActivity activity;
	
	public StateSelectionListener(AppSelectStateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
		// Country mode pairs countryNames with countryCodes; otherwise stateNames with
		// stateCodes. Each pair must line up by position.
		if (AppSelectStateActivity.isCountry(activity)) {
			AppSelectStateActivity.setValue(activity, (String) AppSelectStateActivity.getCountryNames(activity).get(position));
			AppSelectStateActivity.setSelectedValue(activity, (String) AppSelectStateActivity.getCountryCodes(activity).get(position));
		} else {
			AppSelectStateActivity.setValue(activity, (String) AppSelectStateActivity.getStateNames(activity).get(position));
			AppSelectStateActivity.setSelectedValue(activity, (String) AppSelectStateActivity.getStateCodes(activity).get(position));
		}
		// The adapter stores the display name, not the code, as its selected entry, and
		// notifyDataSetChanged redraws the rows so the mark moves.
		AppSelectStateActivity.getStateAdapter(activity).selectedState = AppSelectStateActivity.getValue(activity);
		AppSelectStateActivity.getStateAdapter(activity).notifyDataSetChanged();

		Intent result_intent = new Intent();
		// The name goes under "result" and the code under "result_code". RESULT_OK followed by
		// finish hands both back to the activity that started this one for a result.
		result_intent.putExtra("result", AppSelectStateActivity.getValue(activity));
		result_intent.putExtra("result_code", AppSelectStateActivity.getSelectedValue(activity));
		activity.setResult(Activity.RESULT_OK, result_intent);
		activity.finish();
	}

}

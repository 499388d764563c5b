package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CreditCardPickerListener implements View.OnClickListener {
	public final AppCreditCardInfoActivity activity;
	
	public CreditCardPickerListener(AppCreditCardInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// State and country share one picker; the boolean selects country lists, and each field
		// passes its own request code.
		if (view.getId() == R.id.id_credit_sale_info_state_text)
			AppCreditCardInfoActivity.showPicker(activity, activity.stateName, false, AppCreditCardInfoActivity.CODE_STATE_ACTIVITY);
		else if (view.getId() == R.id.id_credit_sale_info_country_text)
			AppCreditCardInfoActivity.showPicker(activity, activity.countryName, true, AppCreditCardInfoActivity.CODE_COUNTRY_ACTIVITY);
	}
}

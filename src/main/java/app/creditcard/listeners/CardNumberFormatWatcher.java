/*
 * Formats the card-number field as the user types by adding a space after each four-digit group.
 * afterTextChanged detaches the activity's swipe watcher, rewrites the field, moves the cursor to
 * the end and then reattaches the watcher. previousText is kept so growing text can be told apart
 * from deleted text.
 */
package app.creditcard.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CardNumberFormatWatcher implements TextWatcher {
	public final AppCreditCardInfoActivity activity;
	public String previousText;

	public CardNumberFormatWatcher(AppCreditCardInfoActivity activity) {
		this.activity = activity;
		previousText = "";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Detaching first stops setText below from calling the watcher again and recursing.
		AppCreditCardInfoActivity.getSwipeText(activity).removeTextChangedListener(AppCreditCardInfoActivity.getSwipeTextWatcher(activity));
        String text = s.toString();
		// insert a space after each group of four digits while typing
		if (text.length() > previousText.length() && (text.length() == 4 || text.length() == 9 || text.length() == 14))
			text = text + " ";
		// This is saved after the space is added, so the next comparison sees the padded text.
		// Example: typing the fourth digit gives "1234" (length 4 > 3), which becomes "1234 ".
		// Deleting back to four characters makes the text shorter, so no space is added again.
		previousText = text;
		AppCreditCardInfoActivity.getSwipeText(activity).setText(text);
		AppCreditCardInfoActivity.getSwipeText(activity).setSelection(text.length());
		AppCreditCardInfoActivity.getSwipeText(activity).addTextChangedListener(AppCreditCardInfoActivity.getSwipeTextWatcher(activity));
	}
}

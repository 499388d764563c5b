/*
 * Void button listener on the search results screen that requires a selected transaction before
 * asking for confirmation.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

/**
 * If we have a transaction to process, then process it.
 */
public class SearchResultsVoidListener implements View.OnClickListener{

    public final AppSearchResultsActivity activity;

    public SearchResultsVoidListener(AppSearchResultsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        // Tapping a result row sets this data. While it is null, the button shows an error asking
        // the user to pick a transaction to void.
        if (AppSearchResultsActivity.getTransactionData(this.activity) != null) {
            AppSearchResultsActivity.confirmTransaction(this.activity);
            return;
        }
        this.activity.showErrorDialog(this.activity.getString(R.string.select_transaction_to_void));
    }
}

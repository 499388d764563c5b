/*
 * Item click listener for search results that stores the chosen row's map as the current
 * transaction, highlights the row and opens refund editing for refunds.
 */
package app.creditcard.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

import java.util.HashMap;

/**
 * Keep track of which item is selected
 */
public class SearchResultItemClickListener implements AdapterView.OnItemClickListener{

    public final AppSearchResultsActivity activity;

    public SearchResultItemClickListener(AppSearchResultsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AppSearchResultsActivity.setTransactionData(this.activity, (HashMap) AppSearchResultsActivity.getResultsAdapter(this.activity).getItem(position));
        // Setting selectedPosition and then calling notifyDataSetChanged makes the adapter redraw
        // its rows with the new selection. For non-refund types, the click only records and
        // highlights the row.
        AppSearchResultsActivity.getResultsAdapter(this.activity).selectedPosition = position;
        AppSearchResultsActivity.getResultsAdapter(this.activity).notifyDataSetChanged();
        if (AppSearchResultsActivity.getTransactionType(this.activity).isRefund()) {
            AppSearchResultsActivity.launchRefundEdit(this.activity);
        }
    }
}

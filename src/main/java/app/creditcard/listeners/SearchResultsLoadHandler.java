/*
 * Observes the search result and, after hiding progress, fills the results list from its payload.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

import java.util.ArrayList;

/**
 * Display the list of matching transactions
 */
public class SearchResultsLoadHandler implements Observer {
    public final AppSearchResultsActivity activity;

    public SearchResultsLoadHandler(AppSearchResultsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        this.activity.hideProgress();
        // A null result, a failure or a null payload all go to handleError. Otherwise, the payload
        // is passed to updateResults as an ArrayList.
        if (result == null || !result.isSuccess() || result.payload == null) {
            this.activity.handleError(result);
        } else {
            this.activity.updateResults((ArrayList) result.payload);
        }
    }
}

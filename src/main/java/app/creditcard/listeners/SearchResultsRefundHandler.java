/*
 * Observes the result that yields the void request on the search results screen. It stamps the
 * request with the screen's transaction type, stores it on the swiper context and sends the void.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

public class SearchResultsRefundHandler implements Observer {

    public final AppSearchResultsActivity activity;

    public SearchResultsRefundHandler(AppSearchResultsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        if (result != null && result.isSuccess() && result.payload != null && (result.payload instanceof ApiRequest)) {
            ApiRequest request = (ApiRequest) result.payload;
            // The type is set and the request stored before sendVoidTransaction, which receives
            // only the activity. Any other result hides progress and goes to handleError.
            request.transactionType = AppSearchResultsActivity.getTransactionType(this.activity);
            activity.swiperContext.setTransaction(request);
            // Sends the void with the request just stored.
            AppSearchResultsActivity.sendVoidTransaction(this.activity);
            return;
        }
        this.activity.hideProgress();
        this.activity.handleError(result);
    }
}

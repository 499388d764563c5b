/*
 * Posts the caller's params to the transaction_summary endpoint and returns a LiveData that the
 * JsonArrayHandler, given it here, is left to fill with the parsed reply.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.card.json.JsonArrayHandler;
import app.card.json.JsonArrayParser;
import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;
import app.ui.main.LogoutViewModel;

import org.json.JSONObject;

public class TransactionSummaryViewModel extends LogoutViewModel {

    public TransactionSummaryViewModel(Application application) {
        super(application);
    }

    /** Posts to "transaction_summary"; the payload is one HashMap a transaction. */
    public MutableLiveData<ApiResult> requestSummary(JSONObject params) {
        // Each call gets its own LiveData, so observers of one request see only that request's
        // reply.
        MutableLiveData<ApiResult> result = new MutableLiveData<>();
        new HttpClient().postRequest(ApiConfig.INSTANCE.getBaseUrl() + "transaction_summary", params,
                new JsonArrayHandler(new JsonArrayParser(), result));
        return result;
    }
}

/*
 * Both calls return a LiveData at once and hand it to the response handler, so its value arrives
 * later and observers must wait for it.
 */
package app.core.main.viewmodel.history;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.card.json.JsonMessageParser;
import app.card.json.JsonObjectHandler;
import app.card.json.JsonResponseHandler;
import app.card.json.JsonTransactionParser;
import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;
import app.ui.main.LogoutViewModel;

import org.json.JSONObject;

public class HistoryViewModel extends LogoutViewModel {

    public HistoryViewModel(Application application) {
        super(application);
    }

    /** Posts to "sales_history"; the payload is the TransactionTotals of the range. */
    public MutableLiveData<ApiResult> getSalesSummary(JSONObject params) {
        // A new LiveData is created per call, so each request has its own observer target.
        MutableLiveData<ApiResult> result = new MutableLiveData<>();
        // The summary reply goes through a response handler with the transaction parser; the email
        // reply goes through an object handler with the message parser.
        new HttpClient().postRequest(ApiConfig.INSTANCE.getBaseUrl() + "sales_history", params,
                new JsonResponseHandler(new JsonTransactionParser(), result));
        return result;
    }

    /** Posts to "email_sales_history"; the payload is the server's message. */
    public MutableLiveData<ApiResult> emailSalesSummary(JSONObject params) {
        MutableLiveData<ApiResult> result = new MutableLiveData<>();
        new HttpClient().postRequest(ApiConfig.INSTANCE.getBaseUrl() + "email_sales_history", params,
                new JsonObjectHandler(new JsonMessageParser(), result));
        return result;
    }
}

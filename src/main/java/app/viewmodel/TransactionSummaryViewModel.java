package app.viewmodel;

import a.i.p;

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
    public p<ApiResult> requestSummary(JSONObject params) {
        p<ApiResult> result = new p<>();
        new HttpClient().postRequest(ApiConfig.INSTANCE.getBaseUrl() + "transaction_summary", params,
                new JsonArrayHandler(new JsonArrayParser(), result));
        return result;
    }
}

/*
 * View model for transaction search, with the same gateway, insert and update pass-throughs as the
 * other transaction screens. Those three build a fresh helper per call and return its
 * MutableLiveData; searchTransactions posts filter parameters to search_transactions and returns
 * an empty MutableLiveData that ListResponseCallback fills once ListResultParser has read the
 * reply.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.transaction.InsertTransactionRequest;
import app.network.transaction.ListResponseCallback;
import app.network.transaction.ListResultParser;
import app.network.transaction.UpdateTransactionRequest;
import app.card.transaction.XmlTransactionParser;
import app.ui.main.LogoutViewModel;
import app.network.ApiRequest;
import app.network.HttpClient;

import org.json.JSONObject;

public class SearchViewModel extends LogoutViewModel {

    public SearchViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<ApiResult> sendToGateway(String form, ApiRequest request) {
        XmlTransactionParser parser = new XmlTransactionParser();
        return parser.sendTransaction(form, request);
    }

    public MutableLiveData<ApiResult> insertTransaction(JSONObject json) {
        InsertTransactionRequest req = new InsertTransactionRequest();
        return req.send(json);
    }

    public MutableLiveData<ApiResult> updateTransaction(JSONObject json){
        UpdateTransactionRequest req = new UpdateTransactionRequest();
        return req.send(json);
    }


    public MutableLiveData<ApiResult> searchTransactions(JSONObject params) {
        ListResultParser searchResultParser = new ListResultParser();
        MutableLiveData<ApiResult> response = new MutableLiveData<>();

        String endpoint = ApiConfig.INSTANCE.getBaseUrl() + "search_transactions";
        HttpClient httpClient = new HttpClient();
        httpClient.postRequest(endpoint, params, new ListResponseCallback(searchResultParser, response));

        return response;
    }

    @Override
    public void onCleared() {

    }
}

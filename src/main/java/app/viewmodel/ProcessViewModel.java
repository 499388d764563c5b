/*
 * View model that forwards card transactions: sendToGateway sends a form through
 * XmlTransactionParser, while insertTransaction and updateTransaction send JSON records through
 * their request classes. Each call builds a fresh parser or request and returns that object's
 * MutableLiveData unchanged, so the view model keeps no state between calls.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.core.ApiResult;
import app.network.transaction.InsertTransactionRequest;
import app.network.transaction.UpdateTransactionRequest;
import app.card.transaction.XmlTransactionParser;
import app.ui.main.LogoutViewModel;
import app.network.ApiRequest;

import org.json.JSONObject;

public class ProcessViewModel extends LogoutViewModel {

    public ProcessViewModel(Application application) {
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

    public MutableLiveData<ApiResult> updateTransaction(JSONObject json) {
        UpdateTransactionRequest req = new UpdateTransactionRequest();
        return req.send(json);
    }
}
